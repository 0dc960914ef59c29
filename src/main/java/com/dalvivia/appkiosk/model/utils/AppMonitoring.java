package com.dalvivia.appkiosk.model.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvivia.appkiosk.controller.Newsstand;

/**
 * Класс отслеживания открытий приложения. Используется для отображения диалога
 * Rate Us
 */
public class AppMonitoring {

    /**
     * Shares the "Kiosk" preferences file with Cache, whose keys are class names. Keys here must
     * not collide with them.
     */
    private SharedPreferences preferences;

    /**
     * Stored keys are used as they are. Changing a key string resets that value to its default on
     * existing installs.
     */
    private static final String OPEN_APP_COUNT = "open_app_count49";

    private static final String TIME_PAUSE_POST_EMAIL = "time_pause_send_email";

    /**
     * 60 days in ms: 1000*60*60*24*60 = 5,184,000,000. The L suffix keeps the product in long; as
     * an int it would overflow past 2,147,483,647.
     */
    private static final long TIME_INTERVAL_SEND_MAIL = 1000L * 60 * 60 * 24 * 60;

    /**
     * 7 days: 604,800,000 ms.
     */
    private static final long TIME_INTERVAL_PAUSE_POST_IGNORE = 1000L * 60 * 60 * 24 * 7;

    /**
     * 30 minutes: 1,800,000 ms.
     */
    private static final long TIME_INTERVAL_SESSION = 1000L * 60 * 30;

    /**
     * 30 days: 2,592,000,000 ms, already beyond int range, hence 1000L.
     */
    private static final long TIME_INTERVAL_FINISH_ONE_MONTH = 1000L * 60 * 60 * 24 * 30;

    /**
     * 90 days: 7,776,000,000 ms.
     */
    private static final long TIME_INTERVAL_FINISH = 1000L * 60 * 60 * 24 * 30 * 3;

    private static final String START_APP = "start_app49";

    private static final String TIME_START_APP = "time_start_app49";

    private static final String OPEN_MATERIAL_COUNT = "open_material_count49";

    private static final String TIME_LAST_SHOW_RATE = "time_last_show_rate49";

    private static final String ON_PAUSE_POST_IGNORE = "on_pause_post_gnore49";

    private static final String ON_PAUSE_POST_NOT_EMAIL = "on_pause_post_email49";

    private static final String ON_PAUSE_POST_FINISH = "on_pause_post_finish";

    private static final String START_TIME_SESSION = "start_time_session";

    private static final String UPDATE_VERSION_TIME = "update_version_time49";

    /**
     * Same key string as TIME_PAUSE_POST_EMAIL. getTimePauseFinish therefore reads the value
     * written by both fixPausePostMail and fixTimeFinish.
     */
    private static final String TIME_PAUSE_FINISH = "time_pause_send_email";

    public static boolean sawUnitRaet = false;

    private AppMonitoring(Context context) {
        preferences = context.getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
    }

    /**
     * Фабрика по созданию нового экзеемпляра класса
     * @param context контекст
     * @return экземпляр нового класса.
     */
    public static AppMonitoring create(Context context) {
        return new AppMonitoring(context);
    }

    /**
     * Обновляем счетчик стартов.
     * increment count app start
     */
    public void calcOpenAppCount() {
        // A missing key counts as 0, so the first call stores 1. apply updates the in-memory value
        // at once and writes to disk later, so a read right after sees the new count.
        long count = preferences.getLong(OPEN_APP_COUNT, 0);
        preferences.edit().putLong(OPEN_APP_COUNT, ++count).apply();
    }

    /**
     * Получение количества стартов приложения
     * @return количество стартов приложения.
     */
    private long getOpenAppCount() {
        return preferences.getLong(OPEN_APP_COUNT, 0);
    }

    /**
     * Получаем время начала паузы после отправки письма.
     * @return время начала паузы.
     */
    private long getTimePauseEmail() {
        return preferences.getLong(TIME_PAUSE_POST_EMAIL, 0);
    }

    /**
     *  Проверка активен ли интервал паузы
     * Введено, чтоб ослабить агрессивность приложения.
     * @return true - пауза окончена; false - на паузе.
     */
    private boolean isPauseEmailEnded() {
        // With no stored time the value is 0. The difference is then the whole epoch time, so the
        // pause counts as ended.
        return System.currentTimeMillis() - getTimePauseEmail() > TIME_INTERVAL_SEND_MAIL;
    }

    /**
     * Фиксируем время. Используется для интервала паузы.
     * В этот момент появился Rate Us.
     * fixed time. Used for pause interval.
     * At this time, there was Rate Us.
     */
    public void fixPausePostMail() {
        preferences.edit().putLong(TIME_PAUSE_POST_EMAIL, System.currentTimeMillis()).apply();
    }

    /**
     * Фиксируем время начала сесии
     * fixed time start session
     */
    public void fixStartSession() {
        preferences.edit().putBoolean(START_TIME_SESSION, false)
                .putLong(START_TIME_SESSION, System.currentTimeMillis()).apply();
    }

    /**
     * Фиксируем интервал паузы, чтоб ослабить агрессивность.
     * Используется для паузы после терминации приложения.
     * fixed interval pause. Used to pause after app termination.
     */
    public void fixTimeFinish() {
        // Writes the same key as fixPausePostMail, so the finish pause and the email pause share
        // one start time.
        preferences.edit().putLong(TIME_PAUSE_POST_EMAIL, System.currentTimeMillis()).apply();
    }

    /**
     * Фиксируем время последнего показа Rate Us.
     * fixed time of the last Rate Us display.
     */
    private void fixLastTimeShow() {
        preferences.edit().putLong(TIME_LAST_SHOW_RATE, System.currentTimeMillis()).apply();
    }

    /**
     * Получаем время последнего показа Rate Us.
     * Get the time of the last Rate Us display.
     *
     * @return время последнего показа Rate Us.
     */
    private long getLastTimeShow() {
        return preferences.getLong(TIME_LAST_SHOW_RATE, 0);
    }

    /**
     * Фиксируем время установки, если оно еще не сохранено.
     * Stores the installation time if it is not stored yet.
     */
    public void setupUpdate() {
        // -1 marks a value that was never stored. Only the first call records a time; later calls
        // keep it.
        long version = preferences.getLong(UPDATE_VERSION_TIME, -1);
        //-1 первый запуск - значение по умолчанию.
        //-1 start 1 - default.
        if (version == -1) {
            //фиксируем время обновления
            //Fix update time
            preferences.edit().putLong(UPDATE_VERSION_TIME, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Проверяем, было ли обновление приложения после указанного времени.
     * Checks whether the application was updated after the given time.
     *
     * @param time время начала паузы / pause start time.
     * @return true - обновление было / there was an update,
     * false - обновления не было / there was no update.
     */
    private boolean onUpdate(long time) {
        // The default here is 0, so without a stored time any non-negative argument returns false.
        long updTime = preferences.getLong(UPDATE_VERSION_TIME, 0);
        //если время раньше времени обновления, значит обновление было.
        // if the time is before the update time, then there was an update.
        return time < updTime;
    }

    /**
     * Дата первого открытия приложения
     * first open date
     */
    public void fixTimeFirstSatart() {
        // START_APP defaults to true, so the first call stores the time and clears the flag. Every
        // later call does nothing.
        if (preferences.getBoolean(START_APP, true)) {
            preferences.edit()
                    .putBoolean(START_APP, false)
                    .putLong(TIME_START_APP, System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * время старта сессии
     * Start session time
     *
     * @return время старта сессии
     */
    private long startedSession() {
        return preferences.getLong(START_TIME_SESSION, 0);
    }

    /**
     * время фиксирования паузы после терминации приложения
     * fixing time pause after termination applications
     *
     * @return время фиксирования паузы после терминации приложения
     */
    private long getTimePauseFinish() {
        return preferences.getLong(TIME_PAUSE_FINISH, 0);
    }

    /**
     * Дата первого открытия приложения
     * first open date
     *
     * @return время первого открытия приложения.
     */
    public long getTime() {
        // 0 until fixTimeFirstSatart has run.
        return preferences.getLong(TIME_START_APP, 0);
    }

    /**
     * Основное условие для вывода Rate Us: количество открытий
     * кратно значению из настроек.
     *
     * Main condition for showing Rate Us: the open count is
     * a multiple of the configured value.
     *
     * @return true - условие выполнено / condition met.
     */
    private boolean mainCondition() {
        int every = ConfigManager.instance(Newsstand.applicationContext).getRateAppDisplayEvery();
        // Avoids an ArithmeticException from % 0. It also keeps the prompt off when the setting is
        // 0 or no config is cached.
        if (every==0) return false;
        // Example: every = 5 passes on counts 5, 10, 15. A count of 0 passes as well.
        return getOpenAppCount() % every == 0;
    }

    /**
     * Ставим или снимаем паузу после игнорирования.
     * Sets or removes the pause after ignoring.
     *
     * @param fixPausePostIgnore true  - поставить на паузу/ put it on pause
     *                           false - нет паузы/ no pause.
     */


    public void pausePostIgnore(boolean fixPausePostIgnore) {
        preferences.edit().putBoolean(ON_PAUSE_POST_IGNORE, fixPausePostIgnore).apply();
    }

    /**
     * FIXED Rate Us,  interval freeze assessment.
     * FIXED Rate Us,  интервал заморозки оценки.
     *
     * @param fixPausePostNotEmail true - поставить на паузу/ put it on pause
     *                             false - убрать паузу/ unpause
     */
    public void pausePostNotEmail(boolean fixPausePostNotEmail) {
        preferences.edit().putBoolean(ON_PAUSE_POST_NOT_EMAIL, fixPausePostNotEmail).apply();
    }

    /**
     * поставить заморозку, или снять интервал заморозки
     * put freeze, or remove the freeze interval
     * @param onFinish true - поставить на паузу/ put it on pause
     *                 false - убрать паузу/ unpause
     */
    public void pausePostFinish(boolean onFinish) {
        preferences.edit().putBoolean(ON_PAUSE_POST_FINISH, onFinish).apply();
    }

    /**
     * Активна ли пауза после терминации приложения
     * Whether the pause after app termination is active
     */
    public boolean onPausePostFinish(){
        return preferences.getBoolean(ON_PAUSE_POST_FINISH, false);
    }

    /**
     *  Был ли игнорирован запрос 'Rate us'.
     *  Has the 'Rate us' request been ignored.
     *
     * @return true  - был игнорирован / ignored
     * false - не игнорирован / not ignored.
     */
    private boolean onPausePostIgnore() {
        return preferences.getBoolean(ON_PAUSE_POST_IGNORE, false);
    }

    /**
     * Был ли отправлен запрос 'Rate us'.
     * Was 'Rate us' sent.
     *
     * @return true - был отправлен / sent
     * false - не был отправлен / not sent.
     */
    public boolean onPausePostNotEmail() {
        return preferences.getBoolean(ON_PAUSE_POST_NOT_EMAIL, false);
    }

    /**
     * Прошло ли меньше 30 минут с начала сессии.
     * Whether less than 30 minutes have passed since the session start.
     *
     * @return true  - меньше 30 минут / less than 30 minutes
     * false - больше / more.
     */
    private boolean childrenIgnorCondition() {
        // With no stored session start (0), the difference is huge and this returns false.
        return System.currentTimeMillis() - startedSession() < TIME_INTERVAL_SESSION;
    }

    /**
     * Можно ли снять паузу после игнорирования: с последнего показа прошла неделя
     * и количество открытий кратно значению из настроек.
     * Whether the pause after ignoring can be removed: a week has passed since the last display
     * and the open count is a multiple of the configured value.
     *
     * @return true - можно снять паузу
     * false - нельзя.
     */
    private boolean childrenIgnorPauseCondition() {
        // If the prompt was never shown, the last show time is 0 and this part is true.
        boolean onPasue = System.currentTimeMillis() - getLastTimeShow() > TIME_INTERVAL_PAUSE_POST_IGNORE;
        int every = ConfigManager.instance(Newsstand.applicationContext).getRateAppDisplayEvery();
        // Same zero guard as mainCondition.
        boolean onStat = every != 0 && getOpenAppCount() % every == 0;
        return onPasue && onStat;
    }

    /**
     * Можно ли снять паузу после терминации: прошло 90 дней,
     * либо прошло 30 дней и было обновление.
     * Whether the pause after termination can be removed: 90 days have passed,
     * or 30 days have passed and there was an update.
     *
     * @return true  - можно снять паузу
     * false - нельзя.
     */
    private boolean childrenFinishCondition() {
        boolean onPasue = System.currentTimeMillis() - getTimePauseFinish() > TIME_INTERVAL_FINISH;
        boolean onMonth = System.currentTimeMillis() - getTimePauseFinish() > TIME_INTERVAL_FINISH_ONE_MONTH;
        // True when setupUpdate stored its time after the pause began.
        boolean onUpd = onUpdate(getTimePauseFinish());
        // Example: a pause started 40 days ago with a later update time gives true; 100 days ago
        // gives true either way; 20 days ago gives false.
        return onPasue || (onMonth && onUpd);
    }

    /**
     * Главный метод, который вызывается для обнаружения изменений статуса,
     * и отправки запроса Rate Us.
     * The main method that is called to detect the status of changes,
     * and send Rate Us.
     *
     * @return true - показать запрос / show the request
     * false - не показывать запрос / do not show the request.
     */
    public boolean isShowRate() {
        // Pauses are checked in a fixed order, and only the first active one is examined. Lifting
        // a pause never shows the prompt in the same call, so it can appear at the earliest on the
        // next call.
        boolean showRate = false;
        //Был ли запрос проигнорирован?/ Was the request ignored?
        if (onPausePostIgnore()) {
            if (childrenIgnorPauseCondition()) {
                //снимаем паузу / remove the pause
                pausePostIgnore(false);
            }
        } else if (onPausePostNotEmail())//Был ли запрос отправлен/ was a request sent
        {
            if (isPauseEmailEnded()) pausePostNotEmail(false);
        } else if (onPausePostFinish()) {
            if (childrenFinishCondition()) {
                pausePostFinish(false);
            }
        } else {
            // Both conditions are evaluated on every call, so the ignore pause below is set even
            // when the count condition fails.
            boolean onMainCondition = mainCondition();
            boolean onChildrenIgnorCondition = childrenIgnorCondition();
            if (onMainCondition && onChildrenIgnorCondition) {
                showRate = true;
            }
            if (showRate) {
                // Recorded only when the prompt is shown. The one-week check in
                // childrenIgnorPauseCondition counts from here.
                fixLastTimeShow();
            }
            if (!onChildrenIgnorCondition) {
                // A session older than 30 minutes puts the prompt on the ignore pause, whether or
                // not it was due.
                pausePostIgnore(true);
            }
        }
        return showRate;
    }


}
