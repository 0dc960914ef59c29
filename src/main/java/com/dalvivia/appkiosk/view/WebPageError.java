/*
 * An error panel view that, once inflated from XML, finds its retry and back buttons, title text
 * and image block by id and forwards button taps to one optional listener. The title can be
 * replaced at runtime through setMessage. On a configuration change the image height and the
 * block's top margin are read again from dimension resources, so they follow the values for the
 * new configuration.
 */
package com.dalvivia.appkiosk.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivia.appkiosk.R;

public class WebPageError extends RelativeLayout {

    private ImageView imageViewEggs;
    private TextView textTitle;
    private RelativeLayout rlEggsBlock;
    private EventClickListener eventClickListener;

    public WebPageError(Context context) {
        super(context);
    }

    public WebPageError(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebPageError(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // Lookups and click handlers are set up only at runtime, not in the layout editor preview;
        // in the preview the fields stay null.
        if (!this.isInEditMode()) {
            TextView buttonRetry = (TextView) findViewById(R.id.buttonRetry);
            TextView buttonBack = (TextView) findViewById(R.id.buttonBack);
            textTitle = (TextView) findViewById(R.id.textTitle404);
            imageViewEggs = (ImageView) findViewById(R.id.imageViewEggs);
            rlEggsBlock = (RelativeLayout) findViewById(R.id.eggs_gag_block);

            // The listener field is read at tap time, so a listener set after inflation still
            // receives taps, and taps before one is set do nothing.
            buttonRetry.setOnClickListener((v) -> {
                if (eventClickListener != null) {
                    eventClickListener.onRetry();
                }
            });

            buttonBack.setOnClickListener((v) -> {
                if (eventClickListener != null) {
                    eventClickListener.onBack();
                }
            });
        }
        super.onFinishInflate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // The existing layout params objects are changed in place with sizes resolved for the new
        // configuration.
        MarginLayoutParams mlpIv = (MarginLayoutParams) imageViewEggs.getLayoutParams();
        mlpIv.height = getResources().getDimensionPixelSize(R.dimen.height_eggs);

        MarginLayoutParams mlpEb = (MarginLayoutParams) rlEggsBlock.getLayoutParams();
        mlpEb.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_eggs_block);

        super.onConfigurationChanged(newConfig);
    }

    public void setEventClickListener(EventClickListener eventClickListener) {
        this.eventClickListener = eventClickListener;
    }

    /**
     * Depends on onFinishInflate having found the title view first.
     */
    public void setMessage(String msg) {
        textTitle.setText(msg);
    }

    public interface EventClickListener {

        void onRetry();

        void onBack();
    }
}
