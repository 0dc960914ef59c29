/*
 * Spinning refresh indicator. start sets a loading flag and runs a chain of one-turn rotations on
 * the inner image, each turn scheduling the next through its end action, until stop clears the
 * flag.
 */
package com.dalvivia.appkiosk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvivia.appkiosk.R;

public class ViewFeedUpdIndicator extends RelativeLayout implements Runnable{
    private ImageView ivUpdateIndicator;

    /**
     * Checked by run before each turn; the chain ends at the first turn that would begin after
     * this turns false.
     */
    private boolean onLoading = false;

    public ViewFeedUpdIndicator(Context context) {
        super(context);
    }

    public ViewFeedUpdIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewFeedUpdIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {

        if(!isInEditMode()) {
            ivUpdateIndicator = (ImageView) findViewById(R.id.image_view_upd_indicator);
        }
        super.onFinishInflate();
    }

    /**
     * Ignored while already loading, so repeated calls do not start a second chain. The image is
     * reset to 0 degrees before spinning. onFinishInflate must have bound the image first.
     */
    public void start()
    {
        if(!onLoading) {
            onLoading = true;
            ivUpdateIndicator.setRotation(0);

            run();
        }
    }

    public void stop()
    {
        // The turn in progress still finishes; only the next turn is skipped.
        onLoading = false;
    }

    public boolean isLoading()
    {
        return onLoading;
    }

    // Spins the indicator one turn and reschedules itself while loading
    @Override
    public void run() {
        if(isLoading()) {
            ivUpdateIndicator.animate()
                    .rotationBy(360)
                    .setDuration(500)
                    .withEndAction(this)
                    .setInterpolator(new LinearInterpolator())
                    .start();

        }
    }
}
