/*
 * Shows the open tabs as cards in a tablet grid, one card per tab from the open-tabs manager. Card
 * heights are sized from the parent width when the holder is created. Each bind sets click
 * handlers: the close icon removes the tab through TabHelper, and tapping the card opens either a
 * wall tab or a web tab, each reported to the host's SelectTabListener.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.support.v7.widget.RecyclerView;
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

public class OpenTabsTabletAdapter extends RecyclerView.Adapter<OpenTabsTabletAdapter.BaseViewHolder> {
    private SelectTabListener tabListener;

    public OpenTabsTabletAdapter setTabListener(SelectTabListener tabListener) {
        this.tabListener = tabListener;
        return this;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab_tablet, parent, false);

        cfgView(parent, rootView);

        return new BaseViewHolder(rootView);
    }

    private void cfgView(ViewGroup parent, View rootView) {

        // Cards are a third of the parent width and 1.2 times as tall: a measured width of 900 px
        // gives w = 300 and a minimum height of 360. If the parent has not been measured yet, both
        // are 0.
        int w = parent.getMeasuredWidth() / 3;
        int minHeight = (int) (w * 1.2);

        rootView.setMinimumHeight(minHeight);

        // The same minimum height is set on the container, the preview and the clickable overlay,
        // so the preview fills the whole card.
        View v = rootView.findViewById(R.id.item_layaut);
        View vLogo = rootView.findViewById(R.id.iv_site_preview);
        View vClicable = rootView.findViewById(R.id.item_layaut_iv);

        v.setMinimumHeight(minHeight);
        vLogo.setMinimumHeight(minHeight);
        vClicable.setMinimumHeight(minHeight);


    }

    @Override
    public int getItemCount() {
        return (int) OpenTabsManager.getInstance().getOpenedTabsCount();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Each bind fetches the tab by position, so this relies on getOpenedTabsCount matching the
        // size of the opened-tabs list.
        OpenTabObject tab = OpenTabsManager.getInstance().getOpenedTabs().get(position);
        holder.bindView(tab);
    }

    class BaseViewHolder extends RecyclerView.ViewHolder {

        TextView textDes;
        View ivClose, itemLayaut, itemLayautIv;
        ImageView ivLogo;

        BaseViewHolder(View itemView) {
            super(itemView);
             textDes = (TextView) itemView.findViewById(R.id.tv_text_desc);
             ivClose = itemView.findViewById(R.id.iv_close);
             itemLayaut = itemView.findViewById(R.id.item_layaut);
             ivLogo = (ImageView) itemView.findViewById(R.id.iv_site_preview);
             itemLayautIv = itemView.findViewById(R.id.item_layaut_iv);
        }


        void bindView(OpenTabObject tab) {

            // Handlers are set on every bind, which replaces those left on a recycled holder and
            // captures this tab.
            ivClose.setOnClickListener(v -> {
                TabHelper.removeTabByTabId(tab.getId());
                if (tabListener != null) {
                    tabListener.onClosedTab(tab);
                }
            });

            itemLayaut.setOnClickListener(v -> {
                if (tabListener != null) {
                    // A non-empty category id marks a wall tab, which is opened by its original
                    // object id and category; any other tab is passed whole as a web tab.
                    if (! TextUtils.isEmpty(tab.getCategoryId())) {
                        tabListener.onSelectVkWallTab(tab.getOriginalObjectId(), tab.getCategoryId());
                    } else {
                        tabListener.onSelectTab(tab);
                    }
                }
            });

            // Falls back to the source when the tab has no title.
            textDes.setText( TextUtils.isEmpty(tab.getTitle()) ? tab.getSource() : tab.getTitle());
            // The overlay forwards its clicks to the container, so both areas share one handler.
            itemLayautIv.setOnClickListener(v -> itemLayaut.performClick() );

            // DiskCacheStrategy.ALL caches both the original logo and the resized one, so
            // rebinding a card does not download it again.
            Glide.with(itemView.getContext()).load(tab.getFileLogo()).diskCacheStrategy(DiskCacheStrategy.ALL).dontAnimate()
                    .into(ivLogo);

        }
    }

    public interface  SelectTabListener {
        void onClosedTab(OpenTabObject tab);
        void onSelectVkWallTab(String tabId, String categoryId);

        void onSelectTab(OpenTabObject tab);
    }

}
