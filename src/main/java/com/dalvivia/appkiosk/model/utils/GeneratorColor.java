/*
 * Defines five color codes, picks one of them at random, and maps a code to its rounded-background
 * drawable resource.
 */
package com.dalvivia.appkiosk.model.utils;

import android.support.annotation.IntDef;

import com.dalvivia.appkiosk.R;

import java.util.Random;

public final class GeneratorColor {
    public static final int RED = 0;
    public static final int GREEN = 1;
    public static final int BLUE = 2;
    public static final int ORANGE = 3;
    public static final int PURPLE = 4;
    private static final int COUNT_COLOR = 5;

    private GeneratorColor() {
    }

    @Color
    public static int generate() {
        final int[] colors = {RED, GREEN, BLUE, ORANGE, PURPLE};
        int randColor = new Random().nextInt(colors.length);
        return colors[randColor];
    }

    /**
     * Codes outside 0..4 are reduced modulo COUNT_COLOR and looked up again, so for a non-negative
     * input such as 7 the code becomes 2 and yields the blue background.
     */
    public static int getBgColor(@Color int colorType) {
        switch (colorType) {
            case RED:
                return R.drawable.bg_radius_site_red;
            case GREEN:
                return R.drawable.bg_radius_site_green;
            case BLUE:
                return R.drawable.bg_radius_site_blue;
            case PURPLE:
                return R.drawable.bg_radius_site_purple;
            case ORANGE:
                return R.drawable.bg_radius_site_orange;
            default:
                return getBgColor(colorType % COUNT_COLOR);
        }
    }

    @IntDef({RED, GREEN, BLUE, ORANGE, PURPLE})
    public @interface Color {
    }
}
