package com.dalvivia.appkiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalvivia.appkiosk.controller.activities.StartActivity;
import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric: the stand-in server on this machine, the setting that points
 * the app at it, SoLoader's test mode before the application is created, and the launcher activity started as
 * Android would, following each activity the app starts.
 */
@RunWith(FreshProcessRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestCase {

    public static final String SERVER_PROPERTY = "appkiosk.server";
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start();
            System.setProperty(SERVER_PROPERTY, server.url());
        }
    }

    @Before
    public void setUpHost() {
        SoLoader.setInTestMode();
        RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and the app's background work until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            looper.idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that {@code from} asked Android to start, or returns null. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) return null;
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the app from its launcher activity and follows it until an activity of the given type shows. */
    public static <T extends Activity> T launchUntil(Class<T> type) {
        Activity current = start(StartActivity.class, new Intent(Intent.ACTION_MAIN)
                .setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName()));
        return followUntil(current, type);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followUntil(Activity current, Class<T> type) {
        long end = System.currentTimeMillis() + 40000;
        while (!type.isInstance(current)) {
            Activity[] next = new Activity[1];
            Activity from = current;
            waitFor("an activity after " + from.getClass().getSimpleName(),
                    () -> (next[0] = follow(from)) != null || System.currentTimeMillis() > end);
            assertTrue("no activity after " + from.getClass().getSimpleName(), next[0] != null);
            current = next[0];
        }
        return (T) current;
    }
}
