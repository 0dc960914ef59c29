/*
 * Turns a timestamp into a short localized phrase such as just now, minutes or hours ago, or
 * yesterday, and into a day-and-month date once it is 48 hours or older. Phrases come from string
 * resources loaded into static fields when the singleton is built. getInstance rebuilds it
 * whenever the current_lang resource differs from the cached language, so a language change
 * refreshes the phrases. Minute and hour counts use plural resources except in English, where the
 * number is joined to a fixed phrase.
 */
package com.dalvivia.appkiosk.model.utils;

import android.text.TextUtils;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeAgo {
    private static final int MINUTE_MILLIS = 1 * 60 * 1000; // 1 minute

    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;

    private static final int SECOND_MILLIS = 1 * 1000; // 1 second

    private static String oneHourAgo;
    private static String minutesAgo;
    private static String oneMinuteAgo;
    private static String hoursAgo;
    private static String yesterday;
    private String justNow;
    private static String current_lang;
    private static String[] months_ru = {"Января", "Февраля", "Марта", "Апреля", "Мая",
            "Июня", "Июля", "Августа", "Сентября", "Октября", "Ноября", "Декабря"};
    private static String[] months_ua = {"Січня", "Лютого", "Березня", "Квітня", "Травня",
            "Червня", "Липня", "Серпня", "Вересня", "Жовтня", "Листопада", "Грудня"};

    private static TimeAgo instance = new TimeAgo();

    /**
     * Reads Newsstand.applicationContext, which must already be set; the instance field is created
     * at class load, so the first use of TimeAgo already needs it.
     */
    private TimeAgo() {
        oneHourAgo = Newsstand.applicationContext.getResources().getString(R.string.one_hour_ago);
        minutesAgo = Newsstand.applicationContext.getResources().getString(R.string
                .minutes_ago);
        oneMinuteAgo = Newsstand.applicationContext.getResources().getString(R.string
                .one_minute_ago);
        hoursAgo = Newsstand.applicationContext.getResources().getString(R.string.hour_ago);
        yesterday = Newsstand.applicationContext.getResources().getString(R.string.yesterday);
        justNow = Newsstand.applicationContext.getResources().getString(R.string.just_now);
        current_lang = Newsstand.applicationContext.getResources().getString(R.string.current_lang);
    }

    public static TimeAgo getInstance() {
        if (!Newsstand.applicationContext.getResources().getString(R.string.current_lang).equals(current_lang)) {
            instance = new TimeAgo();
        }
        return instance;
    }

    public String getTimeAgo(long time) {
        // Values below 10^12 are taken as seconds: 1500000000 becomes 1500000000000 ms, while
        // 1600000000000 is left as is.
        if (time < 1000000000000L) {
            time = time * 1000;
        }
        long now = System.currentTimeMillis();
        // Shifting now by the default time zone offset means time is compared as local wall-clock
        // milliseconds.
        now += TimeZone.getDefault().getOffset(now);
        if (time <= 0) {
            return "";
        }
        final long diff = now - time;
        // A negative difference, meaning a time in the future, also yields justNow.
        if (diff < MINUTE_MILLIS || diff < 0) {
            return justNow;
        } else if (diff < 2 * MINUTE_MILLIS) {
            return oneMinuteAgo;
        } else if (diff < 60 * MINUTE_MILLIS) {
            // Counts truncate: a difference of 330000 ms (5.5 minutes) reports 5.
            return !isEnLang() ? plurMinutesAgo(diff / MINUTE_MILLIS) : diff / MINUTE_MILLIS + " " + minutesAgo;
        } else if (diff < 2 * HOUR_MILLIS) {
            return oneHourAgo;
        } else if (diff < 24*HOUR_MILLIS){
            return !isEnLang() ? plurHoursAgo(diff / HOUR_MILLIS) : diff / HOUR_MILLIS + " " + hoursAgo;
        } else if (diff < 48 * HOUR_MILLIS) {
            return yesterday;
        } else {
            return lostFormat48ago(time);
        }
    }

    private boolean isEnLang() {
        return TextUtils.equals(current_lang, "en");
    }

    private String plurMinutesAgo(long amount) {
        // The plural form is chosen from the count cast to int, and the count also fills the
        // format argument.
        return Newsstand.applicationContext.getResources().getQuantityString(R.plurals.plurals_minutes, (int) amount, amount);
    }

    private String plurHoursAgo(long amount) {
        return Newsstand.applicationContext.getResources().getQuantityString(R.plurals.plurals_hours, (int) amount, amount);
    }

    /**
     * English uses the formatter's own month name; ru takes the day number and maps the two-digit
     * month, so 03 becomes index 2, into months_ru; any other language uses months_ua.
     */
    private String lostFormat48ago(long time) {
        String result;
        if (current_lang.equals("en")) {
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM", Locale.ENGLISH);
            result = sdf.format(new Date(time));
        } else {
            if (current_lang.equals("ru")) {
                SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.ENGLISH);
                String dey = sdf.format(new Date(time));
                sdf = new SimpleDateFormat("MM", Locale.ENGLISH);
                String month = sdf.format(new Date(time));
                int mon = Integer.parseInt(month);
                month = months_ru[mon - 1];
                result = dey + " " + month;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("d", Locale.ENGLISH);
                String dey = sdf.format(new Date(time));
                sdf = new SimpleDateFormat("MM", Locale.ENGLISH);
                String month = sdf.format(new Date(time));
                int mon = Integer.parseInt(month);
                month = months_ua[mon - 1];
                result = dey + " " + month;
            }
        }
        return result;
    }

}
