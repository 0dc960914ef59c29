/*
 * Base receiver for feed-update broadcasts: it reads a PushMethodPojo from the intent extra and
 * passes its category ids to the subclass.
 */
package com.dalvivia.appkiosk.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvivia.appkiosk.model.network.pojo.PushMethodPojo;

import java.util.List;

public abstract class UpdFeedReceiver extends BroadcastReceiver {

    /**
     * Action used by NotificFirebaseMessService when it broadcasts category ids to refresh.
     */
    public static final String UPD_FEED_RECEIVER_ACTION = "com.dalvivia.appkios.feedbackbroadcast";
    public static final String UPD_FEED_RECEIVER_EXTRA = "upd_feed_extra";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra must hold a Serializable PushMethodPojo, as put by the sender with the same
        // key.
        PushMethodPojo pojo = (PushMethodPojo) intent.getSerializableExtra(UPD_FEED_RECEIVER_EXTRA);
        onUpdIds(pojo.getCategories());
    }

    public abstract void onUpdIds(List<String> catIds);
}
