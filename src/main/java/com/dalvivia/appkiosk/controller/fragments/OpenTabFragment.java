/*
 * Shows one open tab as a card, looking up its title, source and logo by the tab id stored in the
 * fragment arguments, and turns clicks on the card into callbacks for a host. The host wires
 * itself in through the two listener setters. Clicks on the title, name or preview go to
 * onClickTab, which reports a category-bound tab through onSelectVkWallTab and any other tab
 * through onSelectTab. The close button first removes the tab through TabHelper and then tells the
 * close listener, so the fragment must be created with instantiate for the id to be present.
 */
package com.dalvivia.appkiosk.controller.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.TabHelper;

public class OpenTabFragment extends Fragment {

    /**
     * Bundle key for the tab id; the arguments bundle survives fragment re-creation, while the
     * plain listener fields below start out null again, which is why each click checks them.
     */
    private static final String OPEN_TAB_ID_EXTRA = "kOpenTabId";

    private BtnCloseListener btnCloseListener;
    private SelectTabListener selectTabListener;

    /**
     * Set in onCreateView; the two fields below stay null when the manager holds no tab for the
     * id.
     */
    private String openTabId;
    private String mCategoryId;
    private String mOriginalFeedId;

    public interface SelectTabListener {
        void onSelectTab(String openTabId);

        void onSelectVkWallTab(String originFeedId, String categoryId);
    }

    public interface BtnCloseListener {
        void onBtnClose(String openTabId);
    }

    /**
     * Stores the tab id in the arguments bundle, which onCreateView and both click handlers read
     * back.
     */
    public static OpenTabFragment instantiate(String openTabId) {
        OpenTabFragment fragment = new OpenTabFragment();

        Bundle args = new Bundle();
        args.putString(OPEN_TAB_ID_EXTRA, openTabId);
        fragment.setArguments(args);

        return fragment;
    }

    public void setBtnCloseListener(BtnCloseListener btnCloseListener) {
        this.btnCloseListener = btnCloseListener;
    }

    public void setSelectTabListener(SelectTabListener selectTabListener) {
        this.selectTabListener = selectTabListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_open_tab, container, false);

        TextView tvName = (TextView) rootView.findViewById(R.id.page_name);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.page_title);
        ImageView btnClose = (ImageView) rootView.findViewById(R.id.tab_close);
        ImageView ivPreview = (ImageView) rootView.findViewById(R.id.page_snapshot);

        // If no tab exists for this id the views keep their layout defaults, and a click still
        // reaches onSelectTab because mCategoryId stays null.
        openTabId = getArguments().getString(OPEN_TAB_ID_EXTRA);
        OpenTabObject tab = OpenTabsManager.getInstance().getOpenTab(openTabId);
        if (tab != null) {
            mOriginalFeedId = tab.getOriginalObjectId();
            mCategoryId = tab.getCategoryId();
            tvTitle.setText(tab.getTitle());
            tvName.setText(tab.getSource());

            String fileLogoPath = tab.getFileLogo();
            if (!TextUtils.isEmpty(fileLogoPath)) {
                // Logos of category-bound tabs are disk-cached as source data; for other tabs both
                // the memory and disk caches are skipped, so the image is loaded from the path
                // each time the card is built.
                if (!TextUtils.isEmpty(tab.getCategoryId())) {
                    Glide.with(rootView.getContext())
                            .load(fileLogoPath)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .animate(R.anim.alpha_in)
                            .into((ImageView) rootView.findViewById(R.id.page_snapshot));
                } else {
                    Glide.with(rootView.getContext())
                            .load(fileLogoPath)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .animate(R.anim.alpha_in)
                            .into((ImageView) rootView.findViewById(R.id.page_snapshot));
                }

            }
        }

        // All three areas of the card share one click handler.
        tvTitle.setOnClickListener(this::onClickTab);
        tvName.setOnClickListener(this::onClickTab);
        ivPreview.setOnClickListener(this::onClickTab);

        btnClose.setOnClickListener(this::onClickBtnClose);

        return rootView;
    }

    private void onClickBtnClose(View view) {
        // Removal happens whether or not a close listener is set.
        TabHelper.removeTabByTabId(openTabId);
        if (btnCloseListener != null) {
            btnCloseListener.onBtnClose(getArguments().getString(OPEN_TAB_ID_EXTRA));
        }
    }

    private void onClickTab(View view) {
        if (selectTabListener != null) {
            // A non-empty category id sends the feed and category ids to onSelectVkWallTab;
            // otherwise the tab id from the arguments goes to onSelectTab.
            if (!TextUtils.isEmpty(mCategoryId)) {
                selectTabListener.onSelectVkWallTab(mOriginalFeedId, mCategoryId);
            } else {
                selectTabListener.onSelectTab(getArguments().getString(OPEN_TAB_ID_EXTRA));
            }
        }
    }
}
