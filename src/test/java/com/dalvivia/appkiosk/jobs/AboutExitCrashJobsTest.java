/*
 * Robolectric tests that drive the app from its main screen's menu: the about screen, the
 * other-apps list, the privacy page online and offline, sharing, the exit question and the crash
 * handler. Four of the five tests launch the main activity, click a menu entry, take the activity
 * it started and check its views, the intents it starts and the toasts it shows. Started intents
 * are read from the shadows' queues, so each getNextStartedActivity call checks the next intent in
 * the order the clicks started them. The crash test needs setUpHost to put a recording handler in
 * place before the app's own, and a security manager that turns System.exit into an exception.
 */
package com.dalvivia.appkiosk.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivia.appkiosk.AppTestCase;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.AboutActivity;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.OtherAppsActivity;
import com.dalvivia.appkiosk.controller.activities.PrivacyActivity;
import com.dalvivia.appkiosk.controller.activities.SplashActivity;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OtherAppsManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutExitCrashJobsTest extends AppTestCase {

    /**
     * Store page of this app itself. The about screen's comment button must open it.
     */
    private static final String STORE_PAGE = "market://details?id=com.dalvivia.appkiosk";

    /** Crashes that reach the handler in place before the app's own (the system's, on a device). */
    private final List<Throwable> passedOn = new ArrayList<>();

    @Override
    @Before
    public void setUpHost() {
        // Set before the host's setup, so any handler installed later, such as the app's handler
        // read in the crash test, finds this recorder as the previous default and hands it the
        // crashes it does not restart from.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        super.setUpHost();
    }

    @Test
    public void aboutShowsItsTextsAndOpensMailSiteStoreShareAndTheUserId() {
        MainActivity main = launchUntil(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_about_app);
        AboutActivity about = (AboutActivity) follow(main);
        assertEquals("products@dalvivia.example", text(about, R.id.tv_mail));

        about.findViewById(R.id.tv_mail).performClick();
        // chosen fails unless a chooser was started, then unwraps the mail intent from it.
        Intent mail = chosen(about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:products@dalvivia.example", mail.getDataString());
        about.findViewById(R.id.tv_url).performClick();
        // getNextStartedActivity takes intents off the queue one at a time, so these checks must
        // follow the order of the clicks.
        assertEquals(AboutActivity.HTTP_DALVIVIA, shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.btn_leave_comment).performClick();
        assertEquals(STORE_PAGE, shadowOf(about).getNextStartedActivity().getDataString());

        View logo = about.findViewById(R.id.easterEggs);
        // The toast count is taken before the taps so toasts from earlier steps don't matter. Four
        // taps on the logo add no toast, and the fifth shows the user's id.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 4; i++) logo.performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        logo.performClick();
        assertEquals(String.valueOf(UserDataManager.getInstance().getUser().getUserId()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherAppsAreFetchedStoredShownAndInstallOpensTheStore() {
        MainActivity main = launchUntil(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_other_apps);
        OtherAppsActivity apps = (OtherAppsActivity) follow(main);
        RecyclerView list = apps.findViewById(R.id.oa_recycler_view);
        // Rows appear only after the list arrives, so the test waits for exactly two children. The
        // manager's count then shows the list was also stored.
        waitFor("the other apps", () -> list.getChildCount() == 2);
        assertEquals(2, OtherAppsManager.getInstance().getOtherAppsCount());
        View weather = list.getChildAt(0);
        assertEquals("Kiosk Weather", ((TextView) weather.findViewById(R.id.app_name)).getText().toString());
        assertEquals("Forecasts for your city, updated every hour.",
                ((TextView) weather.findViewById(R.id.app_description)).getText().toString());
        // The icon can arrive after the row is shown, so it gets its own wait.
        waitFor("the app's icon", () -> ((ImageView) weather.findViewById(R.id.app_icon)).getDrawable() != null);

        list.getChildAt(1).findViewById(R.id.install_button).performClick();
        // The second row's install button opens that app's store page, not this app's page.
        assertEquals("market://details?id=com.example.kiosk.radio", shadowOf(apps).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyPolicyLoadsOnlineAndShowsTheStaticTextOffline() {
        MainActivity main = launchUntil(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_privacy_policy);
        PrivacyActivity online = (PrivacyActivity) follow(main);
        WebView page = online.findViewById(R.id.webview);
        // With a network, the policy URL is loaded in the WebView and the scroll view with the
        // static text is hidden.
        assertEquals("https://privacy-host.example/privacy", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.isShown());
        assertEquals(View.GONE, online.findViewById(R.id.scrollView).getVisibility());

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next privacy screen takes the offline path: the WebView
        // loads nothing and the static text shows.
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.item_privacy_policy);
        PrivacyActivity offline = (PrivacyActivity) follow(main);
        assertNull(shadowOf((WebView) offline.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(offline.findViewById(R.id.scrollView).isShown());
    }

    @Test
    public void shareTheAppAndExitAskingFirst() {
        MainActivity main = launchUntil(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.item_share);
        // The chooser's wrapped intent carries the share text, which must end with this app's
        // store link.
        assertTrue(chosen(main).getStringExtra(Intent.EXTRA_TEXT).endsWith("play.google.com/store/apps/details?id=com.dalvivia.appkiosk"));

        shadowOf(main).clickMenuItem(R.id.item_exit_app);
        AlertDialog ask = shownDialog();
        assertEquals("Close the app?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Cancelling closes the question and leaves the main activity running.
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitFor("the question to close", () -> !ask.isShowing());
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.item_exit_app);
        // The positive button finishes main. isFinishing is waited for rather than read at once.
        shownDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("the app to close", main::isFinishing);
    }

    @Test
    public void aCrashRestartsTheAppUnlessItIsTheThirdWithinAMinute() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
        // Read after setup, so this is the app's handler. Crashes it does not restart from go on
        // to the recorder.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();

        // The first two crashes each restart the app, leaving a count of 2 in the preferences with
        // nothing passed on. The third within the minute goes to the recorder instead, with no
        // exit and no restart.
        assertTrue(crashRestarts(appHandler));
        assertTrue(crashRestarts(appHandler));
        assertEquals(2, prefs.getInt("RESTART_ON_CRASH_COUNT", 0));
        assertTrue(passedOn.isEmpty());
        assertFalse("the third crash within a minute ends the app", crashRestarts(appHandler));
        assertEquals(1, passedOn.size());

        // Over a minute after the last crash the count starts again.
        prefs.edit().putInt("RESTART_ON_CRASH_TIME", prefs.getInt("RESTART_ON_CRASH_TIME", 0) - 61).commit();
        // Moving the stored time back 61 makes the last crash older than a minute. The next crash
        // restarts and leaves the count at 0, and the two after it still restart, so passedOn
        // stays at 1.
        assertTrue(crashRestarts(appHandler));
        assertEquals(0, prefs.getInt("RESTART_ON_CRASH_COUNT", -1));
        assertTrue(crashRestarts(appHandler));
        assertTrue(crashRestarts(appHandler));
        assertEquals(1, passedOn.size());
    }

    /** Crashes the main thread; true when the app restarted at its splash screen and called System.exit (stopped here). */
    private static boolean crashRestarts(Thread.UncaughtExceptionHandler handler) {
        // Stays false when the handler returns without exiting, as it does for a crash passed on.
        boolean exited = false;
        // checkPermission allows everything, so setting and later clearing the manager works. Only
        // checkExit throws, which turns System.exit into the SecurityException caught below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        } catch (SecurityException e) {
            // Only exit status 1 counts as a restart. Any other status reports false, and the next
            // assertion then fails if a restart intent was started.
            exited = e.getMessage().equals("exit 1");
        } finally {
            // Cleared in finally so that a handler that throws something else leaves no manager
            // blocking later exits.
            System.setSecurityManager(null);
        }
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A restart intent must come with the exit and never without it.
        assertEquals(exited, restart != null);
        if (restart != null) {
            assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
            // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from the application
            // context, which has no task of its own.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        return exited;
    }

    private static AlertDialog shownDialog() {
        // Waits until the latest dialog exists and is showing. The cast then requires it to be a
        // support AlertDialog.
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The intent the user is offered apps for (the chooser's). */
    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The assertion above makes any start other than a chooser fail here, before the wrapped
        // intent is read from EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
