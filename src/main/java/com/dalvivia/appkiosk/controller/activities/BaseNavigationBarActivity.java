package com.dalvivia.appkiosk.controller.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.MyLog;

import java.lang.reflect.Method;

/**
 * Base of the screens with a toolbar (R.id.toolbar in their layout): Up navigation, the
 * network-state notice and the share-app action.
 */
public class BaseNavigationBarActivity extends AppCompatActivity {

    private static final String TAG = "BaseNavigationBar";
    private static final String STORE_URL = "http://play.google.com/store/apps/details?id=";

    private Toolbar mToolbar;
    private BroadcastReceiver mNetworkReceiver;
    private Snackbar mNetworkSnackbar;

    /**
     * Toolbar as action bar, with Up closing the screen.
     */
    protected void setupNavigationBar() {
        setupNavigationBarWOBackKey();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Toolbar as action bar, without the Up arrow.
     */
    protected void setupNavigationBarWOBackKey() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    protected void setupToolbarElevation() {
        if (mToolbar != null) {
            ViewCompat.setElevation(mToolbar, 4 * getResources().getDisplayMetrics().density);
        }
    }

    public View getToolbar() {
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a snackbar on the given view while the network is away. Callers register in onStart,
     * so a receiver from an earlier start is replaced.
     */
    protected void registerBroadcast(View view) {
        View anchor = view != null ? view : findViewById(android.R.id.content);
        unregisterBroadcast();
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (HelperUtils.isNetworkConnected()) {
                    if (mNetworkSnackbar != null) {
                        mNetworkSnackbar.dismiss();
                        mNetworkSnackbar = null;
                    }
                } else if (mNetworkSnackbar == null && anchor != null) {
                    mNetworkSnackbar = Snackbar.make(anchor, R.string.message_title_gag_no_connect, Snackbar.LENGTH_INDEFINITE);
                    mNetworkSnackbar.show();
                }
            }
        };
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterBroadcast() {
        if (mNetworkReceiver != null) {
            try {
                unregisterReceiver(mNetworkReceiver);
            } catch (IllegalArgumentException e) {
                MyLog.e(TAG, e);
            }
            mNetworkReceiver = null;
        }
    }

    /**
     * Overflow menus hide item icons; MenuBuilder.setOptionalIconsVisible shows them.
     */
    protected void forceMenuToShowIcons(Menu menu) {
        if (menu != null && menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                method.setAccessible(true);
                method.invoke(menu, true);
            } catch (Exception e) {
                MyLog.e(TAG, e);
            }
        }
    }

    protected void shareAppInfo() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_mail_theme)
                + String.format("\"%s\"", getString(R.string.app_name)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s%s",
                getString(R.string.app_name), STORE_URL, getPackageName()));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
    }

    @Override
    protected void onDestroy() {
        unregisterBroadcast();
        super.onDestroy();
    }
}
