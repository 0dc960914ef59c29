/*
 * Controls a header layout that slides vertically between its resting position (translationY 0)
 * and an offset read from dimension resources, either at once or over a 500 ms animation. It also
 * forwards clicks on the header to an optional callback. Instances come from create, which casts
 * the given view and registers the delegate as its click listener.
 */
package com.dalvivia.appkiosk.view.viewshelper;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalvivia.appkiosk.R;

public class CloudyNewsDelegate implements View.OnClickListener {
    private static final int DURATION_ANIM = 500;

    private RelativeLayout cloudyNewsTop;

    public IClickCloudyNews clickCloudyNews;

    public interface IClickCloudyNews {
        void clickCloudyNewsTop();
    }

    private CloudyNewsDelegate(RelativeLayout cloudyNewsTop) {
        this.cloudyNewsTop = cloudyNewsTop;
        this.cloudyNewsTop.setOnClickListener(this);
    }

    public static CloudyNewsDelegate create(View cloudyNewsTop) {
        return new CloudyNewsDelegate((RelativeLayout) cloudyNewsTop);
    }

    public void setClickCloudyNews(IClickCloudyNews clickCloudyNews) {
        this.clickCloudyNews = clickCloudyNews;
    }

    public void clouduNewsTopShow() {
        cloudyNewsTop.setTranslationY(0);
    }

    public void clouduNewsTopHide() {
        // Cancels any running animation first, so it cannot keep moving the view after this jump.
        cloudyNewsTop.animate().cancel();
        cloudyNewsTop.setTranslationY(getTranslationYCloudyTop());
    }

    public void clouduNewsTopAnimHide() {
        // Exact float comparison: the hide animation starts only from the fully shown position, so
        // a call while the view is between positions is ignored.
        if (cloudyNewsTop.getTranslationY() == 0) {
            cloudyNewsTop.animate().translationY(getTranslationYCloudyTop()).setDuration(DURATION_ANIM).start();
        }
    }

    public void clouduNewsTopAnimShow() {
        // Starts only when the view sits exactly at the hidden offset.
        if (cloudyNewsTop.getTranslationY() == getTranslationYCloudyTop()) {
            cloudyNewsTop.animate().translationY(0).setDuration(DURATION_ANIM).start();
        }
    }

    private float getTranslationYCloudyTop() {
        return getContext().getResources().getDimension(R.dimen.tranlation_y_cloudy_top);
    }

    private Context getContext() {
        return cloudyNewsTop.getContext();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only a click from the view with this id reaches the callback; a view with any other
            // id is ignored.
            case R.id.root_cloudy_news_top:
                if (clickCloudyNews != null) {
                    clickCloudyNews.clickCloudyNewsTop();
                }
                break;
        }
    }
}
