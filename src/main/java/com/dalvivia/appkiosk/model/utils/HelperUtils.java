package com.dalvivia.appkiosk.model.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.view.viewshelper.ViewCustomizator;

import java.util.TimeZone;

/**
 * Small static helpers. Those without a Context parameter read Newsstand.applicationContext.
 */
public class HelperUtils {

    private HelperUtils() {
    }

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet() {
        int size = Newsstand.applicationContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isNetworkConnected() {
        return NetworkUtils.isNetworkConnected();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Newsstand.applicationContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Server time is UTC in seconds. The result is in milliseconds shifted by the local offset,
     * the local wall-clock time that TimeAgo compares with its shifted now.
     */
    public static long convertServerTimeToLocal(int serverTime) {
        long utc = serverTime * 1000L;
        return utc + TimeZone.getDefault().getOffset(utc);
    }

    /**
     * The device's current offset from UTC in whole hours, e.g. 3 for UTC+3.
     */
    public static int currentTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
    }

    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
    }

    /**
     * Shares the url with the title as subject.
     */
    public static void share(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
    }

    public static void sendMail(Context context, String mail) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens the app's own page in the store.
     */
    public static void onLeaveComment(Context context) {
        openInStore(context, "id=" + context.getPackageName());
    }

    /**
     * Opens the store's details page for the query (e.g. "id=pkg"), for this app and the other
     * apps alike.
     */
    public static void openInStore(Context context, String query) {
        try {
            // Tries the store app's market: scheme first. When no installed app handles it,
            // ActivityNotFoundException switches to the web details page with the same query.
            Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
            // The store opens in its own task rather than on top of the caller's task.
            app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(app);
        } catch (ActivityNotFoundException anfe) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?" + query));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }

    /**
     * Side margins of a content view on tablets, as the channel and group screens set their own:
     * the fixed dimension in portrait, 20% of the screen width on each side in landscape.
     */
    public static void configuresViewMargin(Activity activity, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int margin;
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            margin = activity.getResources().getDimensionPixelSize(R.dimen.main_vpager_lr_margin);
        } else {
            margin = (int) (displayMetrics.widthPixels * 0.2);
        }
        ViewCustomizator.create(view)
                .setLeftMargin(margin)
                .setRightMargin(margin);
    }
}
