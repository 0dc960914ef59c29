package com.dalvivia.appkiosk.controller.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.OtherAppsAdapter;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OtherAppsManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.CompletionBlock;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

public class OtherAppsActivity extends BaseNavigationBarActivity implements CompletionBlock<String> {

    /**
     * The screen event is sent when the intent is built, even if the activity is never started.
     */
    public static Intent instantiate(Context context) {
        Analytics.getInstance().sendScreen("Other apps screen");
        return new Intent(context, OtherAppsActivity.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_apps);
        setupNavigationBar();
        setupToolbarElevation();

        RecyclerView mRecyclerView = findViewById(R.id.oa_recycler_view);
        if (mRecyclerView != null) {
            mRecyclerView.setHasFixedSize(true);
            OtherAppsAdapter mAdapter = new OtherAppsAdapter(this, this);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

            // The adapter is refreshed only when the manager reports completion. Until then the
            // list shows whatever the adapter already holds.
            OtherAppsManager.getInstance().requestOtherApps(() -> {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_about_apps, menu);
        forceMenuToShowIcons(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_feetback:
                HelperUtils.onLeaveComment(this);
                break;
            case R.id.item_share:
                shareAppInfo();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onComplete(String appPackageName) {
        // Keeps only the text between the first and second '?', so "a?id=pkg" becomes "id=pkg".
        // The string must contain a '?', or index 1 does not exist.
        appPackageName = appPackageName.split("\\?")[1];
        try {
            // Tries the store app's market: scheme first. When no installed app handles it,
            // ActivityNotFoundException switches to the web details page with the same query.
            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + appPackageName));
            // The store opens in its own task rather than on top of this activity's task.
            app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(app);

        } catch (ActivityNotFoundException anfe) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?" + appPackageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(web);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if(menu!= null){
            Analytics.getInstance().sendEvent("Other apps screen", "Show menu");
        }
        return super.onMenuOpened(featureId, menu);
    }
}
