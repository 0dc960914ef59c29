/*
 * Robolectric tests of the in-app browser: sites opened in tabs, page history, the error view, the
 * overflow menu's page settings, the tab lists on phone and tablet, and bookmarks kept in step
 * with the test host's server. WebView has no engine here, so the PageWebView shadow and the load
 * helper play its part. load fetches the page's HTML over HTTP, pushes a history entry and calls
 * the clients in order: page started, resource, title, progress 100, page finished. Screens are
 * driven by clicks, key events and the overflow popup, with the main looper idled after each step
 * so posted work runs. State is then read from the managers' singletons, the shared preferences
 * and the views.
 */
package com.dalvivia.appkiosk.jobs;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvivia.appkiosk.AppTestCase;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.BookmarksActivity;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.OpenedTabsActivity;
import com.dalvivia.appkiosk.controller.activities.OpenedTabsTabletActivity;
import com.dalvivia.appkiosk.controller.activities.VkWallPostActivity;
import com.dalvivia.appkiosk.controller.activities.WebViewActivity;
import com.dalvivia.appkiosk.controller.fragments.OpenTabFragment;
import com.dalvivia.appkiosk.controller.fragments.WebViewFragment;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Puts the shadow below under every WebView created in this class's tests.
 */
@Config(shadows = BrowserJobsTest.PageWebView.class)
public class BrowserJobsTest extends AppTestCase {

    private static final String ITEM_101 = "City council approves a new riverside park";

    /** The browser engine's part that Robolectric's WebView leaves out: its frame and the title of its page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @RealObject
        WebView real;
        /**
         * Set by load from the page's title tag, and null until a page is loaded.
         */
        String title;

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewReflector.class, real).setFrame(left, top, right, bottom);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        /**
         * Used by longPress so the long click goes through View's own code to the listeners the
         * app set.
         */
        @Direct
        boolean performLongClick();
    }

    @Test
    public void siteOpensInATabThatSavesItsPageAndGoesBackThroughHistory() {
        MainActivity main = launchUntil(MainActivity.class);
        WebViewActivity browser = open(main, "cat_news", "s101");
        WebView wv = browser.findViewById(R.id.webview);
        String site = url("/sites/daily-chronicle.html");
        assertEquals(site, ((ShadowWebView) Shadow.extract(wv)).getLastLoadedUrl());
        assertEquals("Daily Chronicle", ((Toolbar) browser.findViewById(R.id.toolbar)).getTitle());
        // After the first site opens there is one tab, and tab(0) remembers the id of the site it
        // came from.
        assertEquals("1", counter(browser));
        assertEquals("s101", tab(0).getOriginalObjectId());
        // The snapshot is written to a file after the page shows, so the test waits until the file
        // exists and is not empty.
        waitFor("the tab's snapshot", () -> tab(0).getFileLogo() != null && new File(tab(0).getFileLogo()).length() > 0);

        String item = url("/news/daily-chronicle/101.html");
        follow(wv, item);
        // Following a link updates the same tab's title and URL instead of opening a new tab.
        assertEquals(ITEM_101, tab(0).getTitle());
        assertEquals(item, tab(0).getUrl());
        // The first Back goes through the WebView's history to the site page. The second, with no
        // history left, finishes the activity and closes its tab, leaving none.
        back(browser);
        assertEquals(site, wv.getUrl());
        assertFalse(browser.isFinishing());
        back(browser);
        assertTrue(browser.isFinishing());
        assertEquals(0, OpenTabsManager.getInstance().getOpenedTabsCount());

        // Started directly with the second site of the category, whose load is made to fail below.
        WebViewActivity failing = start(WebViewActivity.class, WebViewActivity.instantiate(main,
                new WebObject(MagazinesManager.getInstance().getSite("cat_news", "s102")), true));
        WebView fwv = failing.findViewById(R.id.webview);
        String herald = url("/sites/city-herald.html");
        WebViewClient client = ((ShadowWebView) Shadow.extract(fwv)).getWebViewClient();
        client.onPageStarted(fwv, herald, null);
        // The request proxy reports the main frame, so the error counts against the page itself.
        client.onReceivedError(fwv, request(herald), connectionRefused());
        client.onPageFinished(fwv, herald);
        waitFor("the error view", () -> true);
        assertTrue(failing.findViewById(R.id.webViewGag).isShown());
        assertEquals(failing.getString(R.string.message_title_gag_404), text(failing, R.id.textTitle404));
        // Retry asks the WebView for exactly one reload. load then plays that reload, and a good
        // page hides the error view again.
        failing.findViewById(R.id.buttonRetry).performClick();
        assertEquals(1, ((ShadowWebView) Shadow.extract(fwv)).getReloadInvocations());
        load(fwv, herald);
        assertFalse(failing.findViewById(R.id.webViewGag).isShown());
        assertTrue(fwv.isShown());
        // The error view's back button closes the browser.
        failing.findViewById(R.id.buttonBack).performClick();
        assertTrue(failing.isFinishing());
    }

    @Test
    public void anErrorOnThePagesWwwAddressShowsTheErrorView() {
        MainActivity main = launchUntil(MainActivity.class);
        String page = "http://mail.example.com/";
        WebViewActivity browser = start(WebViewActivity.class, WebViewActivity.instantiate(main,
                new WebObject(page, "mail", "mail.example.com"), true));
        WebView wv = browser.findViewById(R.id.webview);
        WebViewClient client = ((ShadowWebView) Shadow.extract(wv)).getWebViewClient();
        String redirected = "http://www.mail.example.com/";
        // The redirect to the www address passes through shouldOverrideUrlLoading before the error
        // arrives. An error on that address must still show the error view, not only an error on
        // the starting URL.
        client.shouldOverrideUrlLoading(wv, request(redirected));
        client.onPageStarted(wv, redirected, null);
        client.onReceivedError(wv, request(redirected), connectionRefused());
        client.onPageFinished(wv, redirected);
        // Runs the work the callbacks posted, so the error view has been set up before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.findViewById(R.id.webViewGag).isShown());
    }

    @Test
    public void overflowMenuNavigatesReloadsAndKeepsPageSettings() {
        MainActivity main = launchUntil(MainActivity.class);
        WebViewActivity browser = open(main, "cat_news", "s101");
        WebView wv = browser.findViewById(R.id.webview);
        ShadowWebView shadow = Shadow.extract(wv);
        String site = url("/sites/daily-chronicle.html");
        String item = url("/news/daily-chronicle/101.html");
        follow(wv, item);

        // The header's left and right buttons step back and forward in history, and load plays
        // each step's page. load pushes nothing when the URL is already the current entry, so
        // after stepping back to the site the forward entry for the item survives for the right
        // button.
        overflow(browser, R.id.header_button_left);
        assertEquals(site, wv.getUrl());
        load(wv, site);
        overflow(browser, R.id.header_button_right);
        assertEquals(item, wv.getUrl());
        load(wv, item);
        overflow(browser, R.id.header_button_reload);
        assertEquals(1, shadow.getReloadInvocations());
        // Reload keeps the default cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, wv.getSettings().getCacheMode());

        overflow(browser, R.id.item_format_text);
        assertTrue(browser.findViewById(R.id.relative_layout_bottom).isShown());
        // Two taps on plus reach 100 and one tap on minus gives 95, a step of 5 downward. The
        // value goes both to the WebView and to the preference CURRENT_SIZE_TXT.
        browser.findViewById(R.id.format_text_plus).performClick();
        browser.findViewById(R.id.format_text_plus).performClick();
        assertEquals(100, wv.getSettings().getTextZoom());
        browser.findViewById(R.id.format_text_minus).performClick();
        assertEquals(95, browser.getSharedPreferences("Kiosk", 0).getInt("CURRENT_SIZE_TXT", 0));
        assertEquals(95, wv.getSettings().getTextZoom());

        overflow(browser, R.id.item_copy_link);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(item, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        overflow(browser, R.id.item_share);
        // The share starts a chooser. Its wrapped intent carries the URL as text and, as subject,
        // the title that load took from the page's title tag.
        Intent share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(item, share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ITEM_101, share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Full site changes the user agent, without images blocks network images and without
        // animation turns JavaScript off. Afterwards every key of the preference array checked
        // below must hold true.
        overflow(browser, R.id.item_full_site);
        overflow(browser, R.id.item_without_image);
        overflow(browser, R.id.item_without_animation);
        assertTrue(wv.getSettings().getUserAgentString().contains("Firefox"));
        assertTrue(wv.getSettings().getBlockNetworkImage());
        assertFalse(wv.getSettings().getJavaScriptEnabled());
        for (String key : browser.getResources().getStringArray(R.array.sliding_menu_checkbox_state_preferences)) {
            assertTrue(key, browser.getSharedPreferences("Kiosk", 0).getBoolean(key, false));
        }
        // The popup's checkbox icon is read from the stored state.
        assertEquals(R.drawable.check_on, shadowOf(((ImageView) openOverflow(browser, R.id.chb_without_image)).getDrawable()).getCreatedFromResId());
        // A second tap switches images back on.
        overflow(browser, R.id.item_without_image);
        assertFalse(wv.getSettings().getBlockNetworkImage());

        // Opening bookmarks finishes the browser but leaves its tab open.
        overflow(browser, R.id.item_bookmark);
        assertEquals(BookmarksActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        assertTrue(browser.isFinishing());
        assertEquals(1, OpenTabsManager.getInstance().getOpenedTabsCount());
        // finish only marks the activity. destroy plays pause, stop and destroy so the browser's
        // teardown has run before the tab is reopened.
        destroy(browser);
        WebViewActivity again = start(WebViewActivity.class, WebViewActivity.instantiate(main,
                new WebObject(tab(0))));
        // The reopened tab reads the stored text size of 95.
        assertEquals(95, ((WebView) again.findViewById(R.id.webview)).getSettings().getTextZoom());
        // the tab's new page view counts its pages from the start
        int loads = again.getSharedPreferences("Kiosk", 0).getInt(WebViewFragment.WEBVIEW_LOAD_COUNT_KEY, 0);
        load(again.findViewById(R.id.webview), item);
        // One load adds exactly one to the stored count.
        assertEquals(loads + 1, again.getSharedPreferences("Kiosk", 0).getInt(WebViewFragment.WEBVIEW_LOAD_COUNT_KEY, 0));
        // The kiosk entry closes the browser and also keeps the tab.
        overflow(again, R.id.item_kiosk);
        assertTrue(again.isFinishing());
        assertEquals(1, OpenTabsManager.getInstance().getOpenedTabsCount());
    }

    @Test
    public void linkOpensInANewTabAndTabsAreListedOpenedClosedAndRestored() {
        MainActivity main = launchUntil(MainActivity.class);
        WebViewActivity browser = open(main, "cat_news", "s101");
        WebView wv = browser.findViewById(R.id.webview);
        follow(wv, url("/news/daily-chronicle/101.html"));
        String link = url("/news/daily-chronicle/102.html");
        ((ShadowWebView) Shadow.extract(wv)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        // The hit test result marks the page as a link. Context menu entry 0 opens it in a new
        // tab: two tabs, the new one with the link and the site's name as source, and a counter of
        // 2.
        longPress(wv, 0);
        assertEquals(2, OpenTabsManager.getInstance().getOpenedTabsCount());
        assertEquals(link, tab(1).getUrl());
        assertEquals("Daily Chronicle", tab(1).getSource());
        assertEquals("2", counter(browser));
        // Entry 1 copies the link instead.
        longPress(wv, 1);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The snapshot must exist before the tab list is built, so the list can show it.
        waitFor("the tab's snapshot", () -> tab(0).getFileLogo() != null);
        ((View) browser.findViewById(R.id.text_view_count_tabs).getParent()).performClick();
        // The counter's parent is the button that opens the tab list, and the browser finishes as
        // the list opens.
        OpenedTabsActivity tabs = (OpenedTabsActivity) follow(browser);
        assertTrue(browser.isFinishing());
        destroy(browser);
        // The list's fragments are created later, so page() returns null until then.
        waitFor("the tab pages", () -> page(tabs, 1) != null);
        assertEquals("Daily Chronicle", text(page(tabs, 0), R.id.page_name));
        assertEquals(ITEM_101, text(page(tabs, 0), R.id.page_title));
        waitFor("the snapshot", () -> ((ImageView) page(tabs, 0).findViewById(R.id.page_snapshot)).getDrawable() != null);
        // The second tab was never loaded, so its title is empty.
        assertEquals("", text(page(tabs, 1), R.id.page_title));
        assertEquals("2", counter(tabs));

        // Closing a tab removes it from the manager at once, and the snackbar's Undo puts it back.
        click(page(tabs, 1).findViewById(R.id.tab_close));
        assertEquals(1, OpenTabsManager.getInstance().getOpenedTabsCount());
        assertEquals("1", counter(tabs));
        undo();
        assertEquals(2, OpenTabsManager.getInstance().getOpenedTabsCount());
        assertEquals("2", counter(tabs));
        shadowOf(tabs).clickMenuItem(R.id.item_close_all_tabs);
        shadowOf(Looper.getMainLooper()).idle();
        // With no tabs the counter shows an empty string rather than 0, and the empty view shows.
        assertEquals("", counter(tabs));
        assertTrue(tabs.findViewById(R.id.empty_back).isShown());
        undo();
        assertEquals(2, OpenTabsManager.getInstance().getOpenedTabsCount());
        assertEquals("2", counter(tabs));

        waitFor("the restored pages", () -> page(tabs, 0) != null);
        // Tapping a tab's title reopens it in the browser, with the site as title and the page as
        // subtitle.
        page(tabs, 0).findViewById(R.id.page_title).performClick();
        WebViewActivity reopened = (WebViewActivity) follow(tabs);
        Toolbar toolbar = reopened.findViewById(R.id.toolbar);
        assertEquals("Daily Chronicle", toolbar.getTitle());
        assertEquals(ITEM_101, toolbar.getSubtitle());
        assertEquals("2", counter(reopened));
        // Resuming the main activity makes it show the current count of two tabs.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("2", counter(main));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletTabsGridOpensClosesAndRestoresTabs() {
        MainActivity main = launchUntil(MainActivity.class);
        WebViewActivity first = open(main, "cat_news", "s101");
        // The kiosk entry keeps the first tab, so the second site gives two tabs.
        overflow(first, R.id.item_kiosk);
        WebViewActivity browser = open(main, "cat_sport", "s201");
        ((View) browser.findViewById(R.id.text_view_count_tabs).getParent()).performClick();
        OpenedTabsTabletActivity tabs = (OpenedTabsTabletActivity) follow(browser);
        RecyclerView grid = tabs.findViewById(R.id.rv_open_tabs);
        waitFor("the tab cards", () -> grid.getChildCount() == 2);
        // Cards follow the order in which the tabs were opened.
        assertEquals("Daily Chronicle", text(grid.getChildAt(0), R.id.tv_text_desc));
        assertEquals("Sport Arena", text(grid.getChildAt(1), R.id.tv_text_desc));
        assertEquals("2", counter(tabs));

        grid.getChildAt(0).findViewById(R.id.iv_close).performClick();
        assertEquals("1", counter(tabs));
        undo();
        assertEquals("2", counter(tabs));
        shadowOf(tabs).clickMenuItem(R.id.item_close_all_tabs);
        assertEquals("", counter(tabs));
        assertTrue(tabs.findViewById(R.id.empty_back).isShown());
        undo();
        waitFor("the restored cards", () -> grid.getChildCount() == 2);
        // Tapping the second card starts the browser. Its kWebObject extra carries the sport
        // site's URL.
        grid.getChildAt(1).findViewById(R.id.item_layaut).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(url("/sites/sport-arena.html"), ((WebObject) next.getSerializableExtra("kWebObject")).getUrl());
    }

    @Test
    public void bookmarksComeFromTheServerAreToggledInTheBrowserSentAndOpened() throws Exception {
        String item = url("/news/city-herald/201.html");
        BookmarksActivity bookmarks = openServerBookmarks(item);
        RecyclerView list = bookmarks.findViewById(R.id.recycler_view_bookmarks);
        // Row 0 is the page's bookmark (order 1) and row 1 the post's bookmark (order 2).
        assertEquals("Museum opens a hall of old maps", text(list.getChildAt(0), R.id.title));
        assertEquals("City Herald", text(list.getChildAt(0), R.id.host_name));
        list.getChildAt(1).performClick();
        // The post's row starts its own post activity instead of the browser.
        Intent post = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(VkWallPostActivity.class.getName(), post.getComponent().getClassName());
        // the post is in no feed of this device, so it has no tab; Back still closes it
        VkWallPostActivity saved = start(VkWallPostActivity.class, post);
        saved.onBackPressed();
        assertTrue(saved.isFinishing());
        list.getChildAt(0).performClick();
        WebViewActivity browser = (WebViewActivity) follow(bookmarks);
        WebView wv = browser.findViewById(R.id.webview);
        load(wv, item);
        // The progress bar is waited out before the icon is read. Because the page is bookmarked,
        // the icon shows it exists.
        waitFor("the page's progress", () -> !((ViewGroup) browser.findViewById(R.id.progressbar_container)).getChildAt(0).isShown());
        assertEquals(R.drawable.selector_add_to_bookmarks_exists, bookmarkIcon(browser));

        // Toggling removes the bookmark locally at once and changes the icon. The server and the
        // list follow later, so both are waited for.
        overflow(browser, R.id.header_button_bookmark);
        assertFalse(BookmarksManager.getInstance().bookmarkExists(item));
        assertEquals(R.drawable.selector_add_to_bookmarks_not_exists, bookmarkIcon(browser));
        waitFor("the deletion on the server", () -> !get("/api/bookmark").contains(item));
        waitFor("the list", () -> list.getChildCount() == 1);

        // A second toggle adds the bookmark back, locally first, then on the server and in the
        // list.
        overflow(browser, R.id.header_button_bookmark);
        assertTrue(BookmarksManager.getInstance().bookmarkExists(item));
        assertEquals(R.drawable.selector_add_to_bookmarks_exists, bookmarkIcon(browser));
        waitFor("the bookmark on the server", () -> get("/api/bookmark").contains(item));
        waitFor("the list", () -> list.getChildCount() == 2);

        // once closed, the bookmarks screen no longer follows the bookmarks
        bookmarks.finish();
        // After the bookmarks screen is destroyed, a toggle still deletes on the server, but the
        // old list keeps its two rows.
        destroy(bookmarks);
        overflow(browser, R.id.header_button_bookmark);
        waitFor("the deletion on the server", () -> !get("/api/bookmark").contains(item));
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void aBookmarkRemovedWhileAnotherRemovalIsOnItsWayReachesTheServerToo() throws Exception {
        String item = url("/news/city-herald/201.html");
        BookmarksActivity bookmarks = openServerBookmarks(item);
        RecyclerView list = bookmarks.findViewById(R.id.recycler_view_bookmarks);
        list.getChildAt(0).performClick();
        WebViewActivity browser = (WebViewActivity) follow(bookmarks);
        load(browser.findViewById(R.id.webview), item);

        // Holds the server's answer to the first removal, so a second removal is made while the
        // first is still on its way.
        server.hold("DELETE /api/bookmark");
        overflow(browser, R.id.header_button_bookmark);
        waitFor("the removal on its way", () -> server.holding("DELETE /api/bookmark"));
        waitFor("the list", () -> list.getChildCount() == 1);
        // The swipe helper is taken to be the list's last decoration, and its callback is read
        // from the private field mCallback. This plays a left swipe on the remaining row without
        // touch events.
        ItemTouchHelper swipe = (ItemTouchHelper) list.getItemDecorationAt(list.getItemDecorationCount() - 1);
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(swipe)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        server.release("DELETE /api/bookmark");
        // The answer comes while the Undo offer still shows (the clock stands still here).
        for (long end = System.currentTimeMillis() + 20000; BookmarksManager.getInstance().getBookmarksNotSync().stream().anyMatch(b -> "bk1".equals(b.getId()))
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The answer's callbacks are posted to the main looper, which runs them only when
            // idled. The loop polls every 20 ms until bk1 has left the unsynced list, or until 20
            // s of real time pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The post's bookmark must leave the server too, not only the first one.
        waitFor("the second removal on the server", () -> !get("/api/bookmark").contains("\"id\":\"vk101\""));
    }

    // --- the host's and the user's part ---

    /** Puts a page's bookmark and a VK post's bookmark on the server, launches the app and opens its bookmarks screen. */
    private static BookmarksActivity openServerBookmarks(String item) throws Exception {
        // Seeds the server over HTTP. The app must then fetch both bookmarks before the screen is
        // opened.
        post("/api/bookmark/create", "{\"id\":\"bk1\",\"source\":\"City Herald\",\"title\":\"Museum opens a hall of old maps\","
                + "\"url\":\"" + item + "\",\"sourceSiteId\":\"s102\",\"order\":1}");
        post("/api/bookmark/create", "{\"id\":\"vk101\",\"source\":\"Kiosk Community\",\"title\":\"Weekend photo walk\","
                + "\"url\":\"" + url("/vk.com/wall-1234567_101") + "\",\"categoryId\":\"grup_vk1234567\",\"order\":2}");
        MainActivity main = launchUntil(MainActivity.class);
        waitFor("the server's bookmarks", () -> BookmarksManager.getInstance().getBookmarksCount() == 2);
        shadowOf(main).clickMenuItem(R.id.item_open_bookmarks);
        BookmarksActivity bookmarks = (BookmarksActivity) follow(main);
        RecyclerView list = bookmarks.findViewById(R.id.recycler_view_bookmarks);
        waitFor("the bookmark rows", () -> list.getChildCount() == 2);
        return bookmarks;
    }

    /** Opens a site of the main screen in the browser with the intent the category screen builds, and loads its page. */
    private static WebViewActivity open(Activity main, String categoryId, String siteId) {
        // Builds the same WebObject as the category screen, then plays the site's first load.
        SiteObject site = MagazinesManager.getInstance().getSite(categoryId, siteId);
        WebViewActivity browser = start(WebViewActivity.class, WebViewActivity.instantiate(main, new WebObject(site), true));
        load(browser.findViewById(R.id.webview), site.getUrl());
        return browser;
    }

    /** A browser's part for a page: fetches it from the stand-in, enters it in the history and tells the clients. */
    private static void load(WebView wv, String url) {
        // get takes a path, so the server's base URL is stripped first.
        String html = get(url.substring(server.url().length()));
        PageWebView shadow = Shadow.extract(wv);
        // A history entry is pushed only when the URL differs from the current one. A load after
        // stepping back or reloading therefore keeps the forward entries.
        if (wv.copyBackForwardList().getCurrentItem() == null || !url.equals(wv.copyBackForwardList().getCurrentItem().getUrl())) {
            shadow.pushEntryToHistory(url);
        }
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(wv, url, null);
        client.onLoadResource(wv, url);
        // (?s) lets the dot cross line ends. A page without a title tag leaves the whole HTML as
        // the title.
        shadow.title = html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
        shadow.getWebChromeClient().onReceivedTitle(wv, shadow.title);
        // Progress 100 lets the browser hide its progress bar.
        shadow.getWebChromeClient().onProgressChanged(wv, 100);
        client.onPageFinished(wv, url);
        waitFor("the page", () -> true);
    }

    /** A tap on a link of the page. */
    private static void follow(WebView wv, String url) {
        ((ShadowWebView) Shadow.extract(wv)).getWebViewClient().shouldOverrideUrlLoading(wv, url);
        // load runs whatever shouldOverrideUrlLoading returned, because there is no engine to
        // honour it.
        load(wv, url);
    }

    private static void back(Activity activity) {
        // Both key down and key up are sent, then posted work is run, so the Back handling has
        // finished on return.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the page (the engine passes the long press on to the view) and picks an entry of the context menu. */
    private static void longPress(WebView wv, int entry) {
        // True only when something took the long click, as the app's context menu listener must.
        assertTrue(reflector(ViewReflector.class, wv).performLongClick());
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        menu.clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the browser's overflow popup from its toolbar button and taps the entry. */
    private static void overflow(Activity activity, int id) {
        // Idling afterwards runs what the entry posted before the test checks it.
        openOverflow(activity, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the toolbar's overflow button until the popup shows (it ignores taps within 500 ms of its last showing). */
    private static View openOverflow(Activity activity, int id) {
        // A one-element array because the lambda cannot assign a local variable. Each try taps the
        // button again, so a tap ignored too soon after the last showing is repeated.
        View[] entry = new View[1];
        waitFor("the overflow popup", () -> {
            activity.findViewById(R.id.item_owerflow_menu).performClick();
            return (entry[0] = shown(id)) != null;
        });
        return entry[0];
    }

    private static int bookmarkIcon(Activity browser) {
        // The icon's resource id is read from the popup, so the popup is opened each time.
        return shadowOf(((ImageView) openOverflow(browser, R.id.button_bookmark)).getDrawable()).getCreatedFromResId();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown snackbar's Undo. */
    private static void undo() {
        // Idles first so the snackbar is shown before its action is looked up, and again
        // afterwards so the undo has taken effect.
        shadowOf(Looper.getMainLooper()).idle();
        shown(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view with this id in the windows on screen (popups included), last shown first. */
    private static View shown(int id) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // Windows are searched from the last added, so a popup's view is found before one in the
        // activity's own window.
        for (int i = names.length - 1; i >= 0; i--) {
            View v = WindowManagerGlobal.getInstance().getRootView(names[i]).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    /** The page of the tab at this position in the tabs' order. */
    private static View page(OpenedTabsActivity tabs, int position) {
        String id = tab(position).getId();
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            // Matched by the fragment's kOpenTabId argument, so the result does not depend on the
            // order of the fragments. Returns null until the fragment exists.
            if (f instanceof OpenTabFragment && id.equals(f.getArguments().getString("kOpenTabId"))) return f.getView();
        }
        return null;
    }

    /** Android's part when a finished activity goes: its pause, stop and destroy. */
    private static void destroy(Activity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy must come in this order, as Android calls them.
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnDestroy(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static OpenTabObject tab(int position) {
        return OpenTabsManager.getInstance().getOpenedTabs().get(position);
    }

    private static String counter(Activity activity) {
        // Searched in the decor view, so toolbar views outside the content are found.
        return text(activity.getWindow().getDecorView(), R.id.text_view_count_tabs);
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String url(String path) {
        return server.url() + path;
    }

    /** The error a WebView reports when the page's server refuses the connection. */
    private static WebResourceError connectionRefused() {
        return new WebResourceError() {
            public int getErrorCode() {
                // ERROR_CONNECT is the code the client receives for a refused connection.
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy that answers only getUrl, with the given URL, and isForMainFrame, with
        // true, so the client treats the error as the page's own. Every other method returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("isForMainFrame") ? Boolean.TRUE : null);
    }

    private static String get(String path) {
        try (InputStream in = new URL(url(path)).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // The checked exception is wrapped so get can be called inside waitFor's lambdas.
            throw new RuntimeException(e);
        }
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request. Any answer other than 200 fails the test
        // before the app starts.
        assertEquals(200, c.getResponseCode());
    }
}
