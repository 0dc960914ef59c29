/*
 * Offers a logging facade with Android-style level names. Every one of these methods has an empty
 * body, so calls have no effect; the private helpers substitute a fixed default tag for an empty
 * tag and fixed text for an empty message.
 */
package com.dalvivia.appkiosk.model.utils;

import android.text.TextUtils;

public class MyLog {
    private MyLog() {
    }

    private static String getTag(final String tag) {
        return TextUtils.isEmpty(tag) ? "Merov" : tag;
    }

    private static String getMessage(final String message) {
        return TextUtils.isEmpty(message) ? "Error message is empty" : message;
    }

    public static void i(final String tag, final String string) {
    }

    public static void e(final String tag, final String string) {
    }

    public static void e(final String tag, final Exception exception) {
    }

    public static void e(final String tag, final String string, final Throwable tr) {
    }

    public static void d(final String tag, final String string) {
    }

    public static void d(final String string) {
    }

    public static void d(final String tag, final String string, final Throwable tr) {
    }

    public static void v(final String tag, final String string) {
    }

    public static void w(final String tag, final String string) {
    }

}
