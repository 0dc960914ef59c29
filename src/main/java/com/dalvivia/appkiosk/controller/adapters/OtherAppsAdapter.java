/*
 * Lists apps from the other-apps manager, one row each, with an icon, a name, a description and an
 * install button. Each bind reads the app at that position from the manager. A press of the button
 * passes the app's URL to the handler, which may be null.
 */
package com.dalvivia.appkiosk.controller.adapters;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.OtherAppObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OtherAppsManager;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;

public class OtherAppsAdapter extends RecyclerView.Adapter<OtherAppsAdapter.ViewHolder> {

    /**
     * Context kept for Glide loads inside the holders.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private CompletionBlock<String> openAppSelectionHandler;

    public OtherAppsAdapter(Context context, @Nullable CompletionBlock<String> openAppSelectionHandler) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.openAppSelectionHandler = openAppSelectionHandler;
    }

    @Override
    public OtherAppsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mLayoutInflater.inflate(R.layout.item_other_app, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Looks the app up by position on each bind, so this relies on getOtherAppsCount matching
        // the size of the list.
        holder.setup(OtherAppsManager.getInstance().getOtherApps().get(position));
    }

    @Override
    public int getItemCount() {
        return (int) OtherAppsManager.getInstance().getOtherAppsCount();
    }

    class ViewHolder extends  RecyclerView.ViewHolder {

        private ImageView mImageView;
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private View mSetupButton;

        public ViewHolder(View itemView) {
            super(itemView);

            mImageView = (ImageView) itemView.findViewById(R.id.app_icon);
            mTitleTextView = (TextView) itemView.findViewById(R.id.app_name);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.app_description);
            mSetupButton = itemView.findViewById(R.id.install_button);
        }

        public void setup(OtherAppObject object) {
            mTitleTextView.setText(object.getName());
            mSubtitleTextView.setText(object.getDescription());

            Glide.with(mContext).load(object.getImageUrl()).into(mImageView);

            // The app URL is stored in the button's tag and read back from the clicked view, so
            // the click handler returns the URL of the app that was last bound to this row.
            mSetupButton.setTag(object.getAppUrl());
            mSetupButton.setOnClickListener((v) -> {
                // With a null handler, button presses are ignored.
                if (openAppSelectionHandler != null) {
                    openAppSelectionHandler.onComplete((String) v.getTag());
                }
            });
        }
    }
}
