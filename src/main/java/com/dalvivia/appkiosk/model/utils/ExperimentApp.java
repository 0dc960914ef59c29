/*
 * Chooses two experiment variants: whether the first screen is shown and which menu color is used.
 * Each choice follows a fixed default from ConfigManager, unless the manager reports that test as
 * on, in which case it is drawn at random. The color draw is cached in the private "Kiosk"
 * preferences, so a device keeps its variant, and the chosen variants are reported through
 * Analytics.
 */
package com.dalvivia.appkiosk.model.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class ExperimentApp {
    public static final int COLOR_WHITE = 0;
    public static final int COLOR_ORANGE = 1;

    private static final String FIRST_CALL_COLOR = "single_color";
    private static final String CACHED_COLOR = "cached_color";

    private final SharedPreferences preferences;
    private final ConfigManager configManager;

    private ExperimentApp(Context context) {
        this.configManager = ConfigManager.instance(context);
        this.preferences = context.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
    }

    public static ExperimentApp create(Context context) {
        return new ExperimentApp(context);
    }

    private boolean onTestFirstScreen() {
        return configManager.onTestFirstScreen();
    }

    private boolean onTestColor() {
        return configManager.onTestColor();
    }

    private double getColorDef() {
        return configManager.getColorDef();
    }

    private double getFirstScreenDef() {
        return configManager.getFirstScreenDef();
    }

    private boolean generateBool() {
        return new Random().nextBoolean();
    }

    /**
     * Only the first call ever draws: the flag defaults to true and is cleared in the same apply
     * that stores the result, and a white (0) or orange (1) event is sent once. Later calls read
     * the cache, falling back to COLOR_ORANGE.
     */
    private int generateSingleInt() {
        int result;
        if (preferences.getBoolean(FIRST_CALL_COLOR, true)) {
            result = new Random().nextInt(2);
            preferences
                    .edit()
                    .putBoolean(FIRST_CALL_COLOR, false)
                    .putInt(CACHED_COLOR, result)
                    .apply();
            if (result == 0) {
                Analytics.getInstance().sendEvent(Analytics.Screens.MAIN_SCREEN,
                        Analytics.Action.WHITE_MENU);
            } else {
                Analytics.getInstance().sendEvent(Analytics.Screens.MAIN_SCREEN,
                        Analytics.Action.ORANGE_MENU);
            }
        } else {
            result = preferences.getInt(CACHED_COLOR, COLOR_ORANGE);
        }
        return result;
    }

    /**
     * This draw is not cached, so each call during a test may differ, and every call sends an ON
     * or OFF event; outside a test only a default of exactly 1.0 gives true.
     */
    public boolean showFisrsScreen() {
        boolean result;
        if (onTestFirstScreen()) {
            result = generateBool();
        } else {
            result = getFirstScreenDef() == 1.0;
        }
        Analytics.getInstance().sendEvent(Analytics.Screens.SPLASH_SCREEN,
                result ? "ON" : "OFF",
                Analytics.Action.FIRST_SCREEN);
        return result;
    }

    public int colorExperiment() {
        return onTestColor() ? generateSingleInt() : (int) getColorDef();
    }
}
