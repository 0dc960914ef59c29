/*
 * Shows a grid of sites the user can pick as favourites and then leaves for MainActivity. The
 * adapter reports selection progress through onStep, which animates a swap between three bottom
 * blocks: skip, a remaining-choices message and forward. Forward stores the adapter's selected
 * sites in the showcase through MagazinesManager, while skip stores nothing. Both paths start
 * MainActivity with the same flag and finish this activity. onStep uses the views bound in
 * onCreate, so adapter callbacks must come after onCreate has run.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.FavoriteSiteAdapter;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

import java.util.List;

public class FavoriteSiteActivity extends AppCompatActivity {

    private FavoriteSiteAdapter mAdapter;

    private View mViewBlockMiss, mViewBlockRemainsChoose, mViewBlockForward;

    private TextView mTextViewRemainsChoose;

    private ViewGroup mTransitionsContainer;

    /**
     * Evaluated when the instance is constructed, before onCreate, and fixed for the activity's
     * lifetime.
     */
    private boolean mIsTablet = HelperUtils.isTablet();

    /**
     * The screen analytics hit is sent whenever an intent is built, even if the activity is never
     * started.
     */
    public static Intent instantiate(Context activity) {
        Analytics.getInstance().sendScreen("Site selection screen");
        return new Intent(activity, FavoriteSiteActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar colour API exists only from Lollipop, so older devices keep the theme
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkFavoriteSite));
        }

        setContentView(R.layout.activity_favorite_site);

        mViewBlockMiss = findViewById(R.id.button_miss);
        mViewBlockRemainsChoose = findViewById(R.id.view_remains_choose);
        mViewBlockForward =  findViewById(R.id.view_forward);

        mTextViewRemainsChoose = (TextView) findViewById(R.id.text_remains_choose);

        mTransitionsContainer = (ViewGroup) findViewById(R.id.relative_layout);

        mViewBlockMiss.setOnClickListener(this::onClickMiss);
        mViewBlockForward.setOnClickListener(this::onClickForward);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view_favorite);

        // Without the recycler view the adapter and grid are never set up, and no open-screen
        // event is sent.
        if (recyclerView != null) {

            int spanCount;

            // Tablets get their own column count plus horizontal-only padding; the top and bottom
            // padding stay zero.
            if (mIsTablet) {
                spanCount = getResources().getInteger(R.integer.span_count_site_grid_favorite_tablet);
                int padding = getResources().getDimensionPixelSize(R.dimen.padding_favorite_rv);
                recyclerView.setPadding(padding, 0, padding, 0);
            } else {
                spanCount = getResources().getInteger(R.integer.span_count_site_grid_favorite);
            }

            GridLayoutManager manager = new GridLayoutManager(this, spanCount);
            // The adapter calls back into onStep to change which bottom block is shown.
            mAdapter = new FavoriteSiteAdapter(this, this::onStep);

            // Each position's width in columns comes from the adapter given the same spanCount the
            // manager uses, so both agree on the row width.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mAdapter.getSpanSize(spanCount, position);
                }
            });

            recyclerView.setLayoutManager(manager);
            recyclerView.setAdapter(mAdapter);
            Analytics.getInstance().sendEvent("Site selection screen", "Open screen", "Open screen site selection");
        }
    }

    private void onClickMiss(View view) {
        Analytics.getInstance().sendEvent("Site selection screen", "SITE_SELECTION_SCREEN_SKIP");
        startActivity(MainActivity.instantiate(this, true));
        finish();
    }

    private void onClickForward(View view) {
        // The selection's size goes into the analytics label, for example "site selection count
        // 3", before the same list is written to the showcase.
        List<String> list = mAdapter.getSelectedSite();
        Analytics.getInstance()
                .sendEvent("Site selection screen",
                String.format("site selection count %s", list.size()),
                "Button pressed ok site selection screen");
        MagazinesManager.getInstance().insertInShowcase(true,  list);
        startActivity(MainActivity.instantiate(this, true));
        finish();
    }

    public void onStep(Integer result) {

        // Visibility changes made after this call inside the container are animated from KitKat
        // on; on earlier versions they apply instantly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(mTransitionsContainer);
        }

        // A step value that matches no case leaves every block as it was.
        switch (result) {
            case FavoriteSiteAdapter.StepFavorite.STEP_MISS:
                blockMissStep();
                break;
            case FavoriteSiteAdapter.StepFavorite.STEP_FORWARD:
                blockForwardStep();
                break;
            case FavoriteSiteAdapter.StepFavorite.STEP_REMAINS_CHOOSE_1:
                blockRemainsChooseStep1();
                break;
            case FavoriteSiteAdapter.StepFavorite.STEP_REMAINS_CHOOSE_2:
                blockRemainsChooseStep2();
                break;
        }
    }

    /**
     * Each block method shows exactly one of the three blocks and hides the other two with GONE,
     * so the hidden blocks take no layout space.
     */
    private void blockMissStep() {
        mViewBlockMiss.setVisibility(View.VISIBLE);
        mViewBlockRemainsChoose.setVisibility(View.GONE);
        mViewBlockForward.setVisibility(View.GONE);
    }

    private void blockForwardStep() {
        mViewBlockMiss.setVisibility(View.GONE);
        mViewBlockRemainsChoose.setVisibility(View.GONE);
        mViewBlockForward.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as the next step; only the message text differs, here the two_source string.
     */
    private void blockRemainsChooseStep1() {
        mViewBlockMiss.setVisibility(View.GONE);
        mViewBlockRemainsChoose.setVisibility(View.VISIBLE);
        mViewBlockForward.setVisibility(View.GONE);

        mTextViewRemainsChoose.setText(getString(R.string.two_source));
    }

    /**
     * Shows the one_source string in the same remaining-choices block.
     */
    private void blockRemainsChooseStep2() {
        mViewBlockMiss.setVisibility(View.GONE);
        mViewBlockRemainsChoose.setVisibility(View.VISIBLE);
        mViewBlockForward.setVisibility(View.GONE);

        mTextViewRemainsChoose.setText(getString(R.string.one_source));
    }
}
