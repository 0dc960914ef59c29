package com.dalvivia.appkiosk.model.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvivia.appkiosk.controller.Newsstand;

/**
 * Класс Analytics использует паттерн Singleton, что включает в себя лучшие преимущества
 * lazy-load и thread-safe решения, сохраняя при этом минимум кода.
 *
 * Class Analytics uses Singleton pattern, which includes the best features of a thread-safe
 * solution and lazy-load option, keeping a minimum of code at the same time.
 */

public class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * Static, so every call shares one tracker. It stays null until initialize runs, and the send
     * methods then do nothing.
     */
    private static Tracker tracker;

    /**
     * Taken from AnaliticsId so the id is kept in one place; it is passed to newTracker in
     * initialize.
     */
    private static final String GOOGLE_ANALYTICS_ID=AnaliticsId.GOOGLE_ANALYTICS_ID;

    /**
     * Screen names for sendScreen, also used as event categories. The string values are sent
     * verbatim, so changing one starts a separate entry in reports instead of continuing the old
     * one.
     */
    public class Screens{

        public static final String SPLASH_SCREEN = "splash_screen";

        public static final String ADD_NEW_SOURCE_SCREEN= "add_new_source_screen";

        public static final String WEBVIEW_SCREEN = "Webpage screen";

        public static final String SCREEN_ABOUT_APP = "About app screen";

        public static final String SCREEN_OTHER_APPS = "Other apps screen";

        public static final String SCREEN_OPEN_TABS = "Opened tabs screen";

        public static final String SCREEN_BOOKMARKS = "Bookmark screen";

        public static final String SCREEN_SHOWCASE = "showcase screen";

        public static final String SCREEN_PHOTO = "photo screen";

        public static final String SCREEN_SEARCH = "SCREEN_SEARCH";
      
        public static final String SCREEN_EDIT_CATEGORY = "Edit category";

        public static final String SCREEN_SITE_SELECTION = "Site selection screen";

        public static final String SCREEN_EDIT_CATEGORY_SITE = "Edit category site";

        public static final String YOUTUBE_PLAYER = "YouTube Player";

        public static final String MAIN_SCREEN = "main_screen";

        public static final String SCREEN_VK_WALL_POST = "VK Wall Post";

        private Screens() {
        }
        
    }

    /**
     * Event action names for sendEvent. As with Screens, reports show the string value, not the
     * field name, so edit a value only if splitting its history is acceptable.
     */
    public class Action {

        public static final String SHOW_MENU = "Show menu";

        public static final String GO_BACK_MENU = "Go_back_menu";

        public static final String ADD_TO_BOOKMARKS = "Add to bookmarks";

        public static final String CLICK_BOOKMARKS = "CLICK_BOOKMARKS";

        public static final String ADD_TO_MYSHOWCASE = "ADD_TO_MYSHOWCASE";

        public static final String REMOVE_FROM_BOOKMARKS = "Remove_from_bookmarks";

        public static final String REMOVE_MYSHOWCASE = "Remove_myshowcase";

        public static final String REMOVE_OPEN_TAB = "Remove_open_tab";

        public static final String CLICKING_ON_THE_KIOSK_MENU = "Clicking on the Kiosk menu";

        public static final String REMOVE_ALL_TABS = "Remove_all_tabs";

        public static final String PRESSED_ICON_OPEN_TABS_MAIN = "Pressed icon open tabs MAIN";

        public static final String PRESSED_ICON_OPEN_TABS_WEB = "Pressed icon open tabs WEB";

        public static final String PRESSED_ICON_OPEN_TABS_TABS = "Pressed icon open tabs TABS";

        public static final String PRESSING_THE_TAB_OPEN = "Pressing the tab open";

        public static final String OPEN_SCREEN_SITE_SELECTION = "Open screen site selection";

        public static final String BUTTON_PRESSED_OK_SITE_SELECTION_SCREEN = "Button pressed ok site selection screen";

        public static final String SITE_SELECTION_SCREEN_SKIP = "SITE_SELECTION_SCREEN_SKIP";

        public static final String GOING_ON_DALVIVIA_COM = "Going on appmaker.example";

        public static final String MAIL_US = "Mail us";

        public static final String LEAVE_COMMENT = "Leave comment";

        public static final String FIRST_SCREEN = "first_screen_visible";

        public static final String SESSION_OPEN_TAB = "session open tabs";

        public static final String SHARE_APP = "Share application";

        public static final String SHARE_LINK = "Share link";

        public static final String EDIT_MAGAZINE = "Edit magazine";

        public static final String OPEN_BACKGROUND_MAGAZINE = "Open background magazine";

        public static final String MENU_CHOOSE_CATEGORY = "MENU_CHOOSE_CATEGORY";

        public static final String BUTTON_CHOOSE_CATEGORY = "BUTTON_CHOOSE_CATEGORY";
      
        public static final String ADD_SITES_CATEGORIES = "ADD_SITES_CATEGORIES";

        public static final String REMOVE_CATEGORY = "REMOVE_CATEGORY";

        public static final String ADD_CATEGORY = "ADD_CATEGORY";

        public static final String REFRESH_CATEGORY = "REFRESH_CATEGORY";

        public static final String ORANGE_MENU = "ORANGE_MENU";

        public static final String PRESS_CHOOSE_SITE_MYSHOWCASE = "PRESS_CHOOSE_SITE_MYSHOWCASE";

        public static final String CLICKING_ITEM_BACK_IN_SHOWCASE = "Clicking item back in showcase";

        public static final String WHITE_MENU = "WHITE_MENU";

        public static final String NO_ANIMATION = "no_animations";

        public static final String FULL_SITE_VERSION = "full_site_version";

        public static final String NO_IMAGE = "no_images";

        public static final String TEXT_SIZE_WEBVIEW_MINUS = "text_size_webview_minus";

        public static final String TEXT_SIZE_WEBVIEW_PLUS = "text_size_webview_plus";

        public static final String PRESSED_MAIN_EXIT = "pressed_main_munu_exit";

        public static final String PRESSED_DIALOG_EXIT_OK = "pressed_dialog_exit_ok";

        public static final String MENU_TEXT_SIZE_FORMAT = "menu_text_size_format";

        public static final String SHOW_CAP_NOT_INTERNET = "Show cap not internet";

        public static final String PRESSED_ARROW_GO_BACK = "PRESSED_ARROW_GO_BACK";

        public static final String REFRESH_PAGE = "Refresh page";

        public static final String PHOTO_PRESS_FEED = "PHOTO_PRESS_FEED";

        public static final String GO_FORWARD = "Go forward";

        public static final String GO_BACK = "go_back";

        public static final String PRESS_SEARCH = "PRESS_SEARCH";
      
        public static final String MAGAZINE_PICKED = "Magazine picked";

        public static final String MAGAZINE_PICKED_MYSHOWCASE = "Magazine picked myshocase";

        public static final String OPEN_SCREEN = "Open screen";

        public static final String PRESSED_DIALOG_EXIT_CANCEL = "pressed_dialog_exit_cancel";

        public static final String ADD_SITE_SEARCH = "ADD_SITE_SEARCH";

        public static final String REMOVE_SITE_SEARCH = "REMOVE_SITE_SEARCH";

        public static final String NO_SITE_SCREEN_SELECTION = "NO_SITE_SCREEN_SELECTION";

        public static final String PRESS_PHOTO_SHARE = "PRESS_PHOTO_SHARE";

        public static final String PRESS_PHOTO_DOWNLOAD = "PRESS_PHOTO_DOWNLOAD";

        public static final String ADD_SITE_URL = "ADD_SITE_URL";

        public static final String ADD_SITE_URL_DONE = "ADD_SITE_URL_DONE";

        public static final String ADD_SITE_URL_NO_SEARCH_RESULTS = "ADD_SITE_URL_NO_SEARCH_RESULTS";

        public static final String OTHER_SITE_PRESS_ADD = "OTHER_SITE_PRESS_ADD";

        public static final String OTHER_SITE_DONE = "OTHER_SITE_DONE";

        public static final String OTHER_SITE_CANCEL = "OTHER_SITE_CANCEL";

        public static final String REMOVE_SITE_CATEGORY = "REMOVE_SITE_CATEGORY";

        public static final String REMOVE_SITE_CATEGORY_SCREEN = "REMOVE_SITE_CATEGORY_SCREEN";

        public static final String SHARE_FEED = "SHARE_FEED";

        public static final String REMOVE_SITE_FEED = "REMOVE_SITE_FEED";

        public static final String PRESS_UP_FEED = "PRESS_UP_FEED";

        public static final String ADD_BUTTON_SITES = "ADD_BUTTON_SITES";

        public static final String PRESS_SOURCE_FEED = "PRESS_SOURCE_FEED";
      
        public static final String SHOW_NO_SEARCH_RESULTS = "SHOW_NO_SEARCH_RESULTS";

        public static final String SHOW_RATEUS = "SHOW_RATEUS";

        public static final String SHOW_RATEUS_YES = "SHOW_RATEUS_YES";

        public static final String SHOW_RATEUS_NO = "SHOW_RATEUS_NO";

        public static final String WRITEUS_YES = "WRITEUS_YES";

        public static final String WRITEUS_NO = "WRITEUS_NO";

        public static final String RATEUS_GOOGLE_PLAY_YES = "RATEUS_GOOGLE_PLAY_YES";

        public static final String RATEUS_GOOGLE_PLAY_NO = "RATEUS_GOOGLE_PLAY_NO";

        public static final String VK_WALL_POST_OPENED = "VK_WALL_POST_OPENED";

        public static final String VK_WALL_POST_ON_LIKES = "VK_WALL_POST_ON_LIKES";

        public static final String VK_WALL_POST_WRITE_MSG = "VK_WALL_POST_WRITE_MSG";

        public static final String VK_WALL_POST_OPEN_WEB_VERSION = "VK_WALL_POST_OPEN_WEB_VERSION";

        public static final String VK_WALL_POST_ADD_COMMENT_ICON = "VK_WALL_POST_ADD_COMMENT_ICON";

        public static final String VK_WALL_POST_ADD_COMMENT_BUTTON = "VK_WALL_POST_ADD_COMMENT_BUTTON";

        public static final String PRESSED_CONTEXT_MENU_WV_OPEN_TAB = "PRESSED_CONTEXT_MENU_WV_OPEN_TAB";

        public static final String PRESSED_CONTEXT_MENU_WV_COPY_LINK = "PRESSED_CONTEXT_MENU_WV_COPY_LINK";

        public static final String NOT_INTERNET = "not_internet";

        private Action() {
        }

    }

    /**
     * Создание экземпляра класса с последующим инициализированием.
     *
     * Creating an instance of the class with the next initialization.
     */

    private Analytics() {
        // The context is read when the holder class is first initialized, which is the first
        // getInstance call, not app start. Newsstand.applicationContext has to hold a context by
        // then.
        initialize(Newsstand.applicationContext);
    }

    /**
     * Получение экземпляра класса для отправки Google аналитики.
     *
     * Getting an instance of the class for sending google analytics.
     *
     * @return экземпляр класса для отправки Google аналитики. / instance of the class for sending a
     * Google Analytics.
     */

    public static Analytics getInstance() {
        // Touching SingletonHolder here triggers its class initialization. The JVM runs that once
        // and under a lock, which gives lazy, thread-safe creation without synchronized.
        return SingletonHolder.HOLDER_INSTANCE;
    }

    /**
     * Отправка Google аналитики для показа экрана / Sending Google analytics for showing
     * the screen.
     *
     * @param viewName отобразить имя / display name.
     */
    public void sendScreen(String viewName) {
        // tracker is null only before initialize has run. Hits are dropped in that case, not
        // queued.
        if(tracker != null) {
            // The screen name stays set on the shared tracker, so later hits, events included,
            // carry it until the next sendScreen call.
            tracker.setScreenName(viewName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**Отправка Google аналитики о событиях который произошел с пользователем /
     * Sending Google analytics about the events that occurred with the user.
     *
     * @param screen категория события (экран). / event category (screen).
     * @param label  этикетка события. / label event.
     * @param action действие / action.
     */
    public void sendEvent(String screen, String label, String action) {
        // Same guard as sendScreen: with no tracker, nothing is sent or logged.
        if(tracker != null) {
            // создаем новое событие аналитики/ create a new analytical event
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            // заполняем поля данными и строим событие/ fill in the fields and building the events
            eventBuilder.setCategory(screen);
            // The parameter order is (screen, label, action), but action is set before label here;
            // keep callers to the parameter order.
            eventBuilder.setAction(action);
            eventBuilder.setLabel(label);
            tracker.send(eventBuilder.build());
            // Logged after the hit is handed to the tracker. It confirms the call, not delivery to
            // the server.
            MyLog.d(TAG,String.format("AnalyticsLog: Category - %s; Label - %s; Action - %s", screen, label, action));
        }
    }

    /**
     * Отправка Google аналитики о событиях который произошел с пользователем /
     * Sending Google analytics about the events that occurred with the user.
     *
     * @param screen категория события (экран) / event category (screen).
     * @param action действие / action.
     */
    public void sendEvent(String screen, String action) {
        // Label-less events go through the three-argument method with an empty label, so the null
        // guard and the log line apply the same way.
        sendEvent(screen, "", action);
    }

    /**
     * Инициализация трекера Google Analytics.
     *
     * Initializes the Google Analytics tracker.
     *
     * @param context the context
     */


    /*Флаг 'DryRun':
    * параметра аналитики позволяет отключить передачу хитов на сервер и
    * логирует в logcat исходящий на сервер запрос. Использовать только во
    * время тестирования интеграции! Для продакшна значения параметра ДОЛЖНО
    * быть установлено в false./ The 'DryRun' parameter of analytics allows
    * to disable the transmission of hits to the server and outgoing logs in logcat request to the
    * server. Use only for testing integration. For the production of the parameter value MUST be set
    * to false.
    * */

    public void initialize(Context context) {
        // Each call creates a new tracker and replaces the static one. Calling initialize again
        // discards state held by the previous tracker, such as the current screen name.
        tracker = GoogleAnalytics.getInstance(context).newTracker(GOOGLE_ANALYTICS_ID);
        //hits are sent to the server / хиты отправляются на сервер
        GoogleAnalytics.getInstance(context).setDryRun(false);
        // Must run after the tracker is assigned, because these settings belong to this tracker
        // only.
        tracker.enableAdvertisingIdCollection(true);
        // Automatic activity tracking is off, so screens are reported only through explicit
        // sendScreen calls.
        tracker.enableAutoActivityTracking(false);
    }

    /**
     * Тут держим ссылку в единственном экземпляре.
     * Здесь нет проверки не null/
     * Вы можете напрямую доступ к экземпляру,
     * не беспокоясь, что он был инициализирован.
     *
     * Here we have the only link instance.
     * Not here of check null. You can directly access to the instance,
     * not to worry that it was initialized.
     */
    private static class SingletonHolder {
        /**
         * Created on first access to this nested class, which happens only in getInstance.
         */
        public static final Analytics HOLDER_INSTANCE = new Analytics();
    }
}
