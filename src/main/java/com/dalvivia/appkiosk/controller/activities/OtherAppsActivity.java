/*
 * Shows a list of other apps and opens the store page for the one the user picks. onCreate
 * attaches an OtherAppsAdapter that gets this activity as its CompletionBlock, and asks
 * OtherAppsManager for the app list, refreshing the adapter when the request completes. A pick
 * comes back through onComplete as a string whose query part is handed to HelperUtils.openInStore.
 * The options menu offers feedback and sharing, and onStart registers the broadcast receiver
 * against the container view.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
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

        RecyclerView recyclerView = findViewById(R.id.oa_recycler_view);
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            OtherAppsAdapter adapter = new OtherAppsAdapter(this, this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // The callback only calls notifyDataSetChanged, so the adapter must read its rows from
            // OtherAppsManager rather than from a list captured here.
            OtherAppsManager.getInstance().requestOtherApps(() -> {
                recyclerView.getAdapter().notifyDataSetChanged();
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
        appPackageName = appPackageName.split("\\?")[1];
        HelperUtils.openInStore(this, appPackageName);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if(menu!= null){
            Analytics.getInstance().sendEvent("Other apps screen", "Show menu");
        }
        return super.onMenuOpened(featureId, menu);
    }
}
