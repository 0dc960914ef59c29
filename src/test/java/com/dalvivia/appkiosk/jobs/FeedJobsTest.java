/*
 * Robolectric tests drive MainActivity through its category tabs, feed lists, popup menus,
 * toolbar, push messages and ads, and check both the views and what the app keeps in Realm, its
 * managers and the server. Each test calls launchMain first, which sets main and waits until the
 * My showcase feed has items and the refresh indicator has stopped. The helpers find a category's
 * RecyclerView through its CategoryFragment and bind rows by scrolling to them and polling for
 * their view holders. They identify a row by the bracketed texts of its visible views. Time moves
 * only through idle and idleFor on the main looper, and asynchronous work is polled with waitFor
 * from AppTestCase.
 */
package com.dalvivia.appkiosk.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvivia.appkiosk.AppTestCase;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.fragments.CategoryFragment;
import com.dalvivia.appkiosk.controller.service.FirebaseInstanceTokenService;
import com.dalvivia.appkiosk.controller.service.NotificFirebaseMessService;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.UserObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.utils.AppMonitoring;
import com.dalvivia.appkiosk.view.ViewFeedUpdIndicator;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and the category feeds, from the app's start with the stand-in server. */
public class FeedJobsTest extends AppTestCase {

    /**
     * Root URL of the inherited server; expected image, article and video URLs are built by
     * appending paths to it.
     */
    private final String base = server.url();
    /**
     * Set by launchMain; every helper that reads fragments, menus, the toolbar or started
     * activities dereferences it, so launchMain must run before them.
     */
    private MainActivity main;
    /**
     * The default time zone found before the test, kept so the UTC setting made for the test does
     * not reach later tests in the same JVM.
     */
    private TimeZone timeZone;

    @Before
    public void setUpScreen() {
        // Feed times are compared as the device's wall-clock time; the stand-in gives UTC seconds.
        timeZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Frames come as the clock advances: a spinner that never stops (a GIF that does not load here) would
        // otherwise keep the looper from going idle.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs after each test even when an assertion fails, so a failing test still restores the
     * saved zone.
     */
    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Selecting a tab loads that category's feed and no other, not even the neighbouring page the
     * tab view builds.
     */
    @Test
    public void switchingTabsRefreshesTheSelectedCategoryOnly() {
        launchMain();
        // Zero before the tab is selected shows that the News items arrive because of the tab
        // switch, not because of the launch.
        assertEquals(0, FeedDataManager.getInstance().getFeedCount("cat_news"));
        selectTab("News");
        waitFor("the News feed", () -> row(list("cat_news"), "Museum opens a hall of old maps") != null);
        // The indicator must be idle again once the feed row is on screen.
        assertFalse(indicator().isLoading());
        assertEquals("the next page is built, not refreshed", 0, FeedDataManager.getInstance().getFeedCount("cat_sport"));
    }

    @Test
    public void readingAFeedShowsTheSitesThenTheItemsNewestFirst() {
        launchMain();
        selectTab("News");
        RecyclerView news = list("cat_news");
        waitFor("the News feed", () -> row(news, "Library extends its opening hours") != null);

        // 4 sites, the plus cell, 2 filler cells and the expand sign (hidden: too few sites) fill two rows of four
        assertEquals(Arrays.asList("Daily Chronicle", "City Herald", "Morning Post", "Kiosk Community"), shown(news, R.id.title_text_view));
        // Cells 0 to 3 are the sites and 4 is the plus cell, so 5 is the first filler, 7 is the
        // expand sign and feed items start at 8.
        assertTrue(holder(news, 5).itemView instanceof android.support.v4.widget.Space);
        assertEquals(View.GONE, holder(news, 7).itemView.getVisibility());
        // The times are read in list order, so this checks the relative wording and the
        // newest-first order together; the wording depends on the UTC zone set before the test.
        assertEquals(Arrays.asList("just now", "3 minutes ago", "5 minutes ago", "12 minutes ago", "30 minutes ago",
                "45 minutes ago", "an hour ago", "3 hours ago", "4 hours ago", "yesterday"), shown(news, R.id.text_view_time_news));
        // Row 8 is the first feed row after the eight grid cells.
        assertTrue(texts(holder(news, 8).itemView).contains("City council approves a new riverside park"));

        // the VK post's three photos as a collage
        View post = row(news, "Weekend photo walk: the best shots.");
        // Only visible photo slots are collected; each tag holds the image URL that is compared
        // below, and a post with three photos hides the fourth slot.
        List<Object> photos = new ArrayList<>();
        for (int id : new int[]{R.id.image_view_photo_1, R.id.image_view_photo_2, R.id.image_view_photo_3, R.id.image_view_photo_4}) {
            if (post.findViewById(id).getVisibility() == View.VISIBLE) photos.add(post.findViewById(id).getTag());
        }
        assertEquals(Arrays.asList(base + "/img/sq1.png", base + "/img/sq2.png", base + "/img/sq3.png"), photos);

        // far down the list the up button appears and brings the list back to the top
        View up = ((View) news.getParent().getParent()).findViewById(R.id.iv_btn_up);
        assertEquals(View.GONE, up.getVisibility());
        // Binding the last row scrolls the list to its end, which is what makes the button appear.
        holder(news, news.getAdapter().getItemCount() - 1);
        assertEquals(View.VISIBLE, up.getVisibility());
        up.performClick();
        // Lets the scroll back to the top run before the first visible position is read.
        idle();
        assertEquals(0, ((GridLayoutManager) news.getLayoutManager()).findFirstVisibleItemPosition());

        // the plus cell adds sources to the category
        holder(news, 4).itemView.performClick();
        assertEquals("cat_news", started("EditSiteActivity").getStringExtra("kCategoryId"));
    }

    @Test
    public void theRateRowAsksThenOffersToWriteToUs() {
        // the fifth start of the app, in a fresh session, asks for a rating
        RuntimeEnvironment.getApplication().getSharedPreferences("Kiosk", Context.MODE_PRIVATE).edit()
                .putLong("open_app_count49", 4).commit();
        launchMain();
        selectTab("Sport");
        RecyclerView sport = list("cat_sport");
        // Waiting for exactly 22 items makes index 21 the oldest item.
        waitFor("the Sport feed", () -> FeedDataManager.getInstance().getFeedCount("cat_sport") == 22);
        View rate = row(sport, "Do you like the app?");
        String oldest = FeedDataManager.getInstance().getFeed("cat_sport").get(21).getTitle();
        // The last row holds the oldest item, so the rate row sits inside the list and not after
        // it.
        assertTrue(texts(holder(sport, sport.getAdapter().getItemCount() - 1).itemView).contains(oldest));
        // After the left button the row switches to the feedback question; the right button then
        // opens a mail chooser.
        rate.findViewById(R.id.button_left).performClick();
        assertEquals("Would you tell us what to improve?", ((TextView) rate.findViewById(R.id.tv_text)).getText().toString());
        rate.findViewById(R.id.button_right).performClick();
        idle();
        // next() returns the chooser; the mail intent itself is its EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:products@dalvivia.example", mail.getDataString());
        assertNull(row(sport, "Would you tell us what to improve?"));
        // The answer is stored, so a later start does not ask for a rating again.
        assertFalse(AppMonitoring.create(main).isShowRate());
    }

    @Test
    public void itemsAndSitesOpenTheirScreens() {
        launchMain();
        // Inside a feed item the logo opens the photo screen rather than the article.
        row(list("cat_showcase"), "City council approves").findViewById(R.id.image_view_logo_news).performClick();
        Intent photo = started("PhotoActivity");
        assertEquals("cat_showcase", photo.getStringExtra("kCatId"));
        // feedId looks up the stored item by its full URL, so the extra must carry the Realm id
        // and not the URL.
        assertEquals(feedId("/news/daily-chronicle/101.html"), photo.getStringExtra("kFeedId"));
        assertEquals(base + "/img/photo1.png", photo.getStringExtra("kPhotoValue"));

        selectTab("News");
        RecyclerView news = list("cat_news");
        waitFor("the News feed", () -> row(news, "Who else saw the sunset") != null);
        // Cell 3 of the News grid is site s104, whose click opens the group screen.
        holder(news, 3).itemView.performClick();
        Intent group = started("VkGroupActivity");
        assertEquals("s104", ((WebObject) group.getSerializableExtra("kWeb_obj_extra")).getObjectId());
        assertEquals("cat_news", group.getStringExtra("kCat_id_extra"));
        row(news, "Who else saw the sunset").performClick();
        Intent post = started("VkWallPostActivity");
        assertEquals(feedId("/vk.com/wall-1234567_102"), post.getStringExtra("feed_id_extra"));
        assertEquals("cat_news", post.getStringExtra("cat_id_extra"));

        selectTab("Tech");
        RecyclerView tech = list("cat_tech");
        waitFor("the Tech feed", () -> row(tech, "Review: the budget phone of the year") != null);
        // Cell 2 of the Tech grid is site s303, which opens the channel screen.
        holder(tech, 2).itemView.performClick();
        assertEquals("s303", ((WebObject) started("YoutubeChannelActivity").getSerializableExtra("kWeb_obj_extra")).getObjectId());
        row(tech, "Review: the budget phone of the year").performClick();
        assertEquals(base + "/video/review1.mp4", started("YouTubePlayerActivity").getStringExtra("kVideoUrl"));

        // the browser last: its shared-element transition hands this screen to a browser Robolectric never shows
        View site = holder(tech, 0).itemView;
        View article = row(tech, "Hands-on with a folding e-reader");
        site.performClick();
        assertEquals(base + "/sites/gadget-lab.html", ((WebObject) started("WebViewActivity").getSerializableExtra("kWebObject")).getUrl());
        article.performClick();
        assertEquals(base + "/news/gadget-lab/701.html", ((WebObject) started("WebViewActivity").getSerializableExtra("kWebObject")).getUrl());
    }

    @Test
    public void theItemMenuOpensABackgroundTabSharesAndUnsubscribes() {
        launchMain();
        selectTab("News");
        RecyclerView news = list("cat_news");
        waitFor("the News feed", () -> row(news, "Museum opens a hall of old maps") != null);
        // The same popup anchor serves all three menu choices below.
        View more = row(news, "Museum opens a hall of old maps").findViewById(R.id.image_view_button_popup);

        choose(more, R.id.item_feed_new_open_tabs);
        // Opening in a background tab stores an OpenTabObject with the item's URL in Realm instead
        // of starting a screen.
        assertEquals(base + "/news/city-herald/201.html", Realm.getDefaultInstance().where(OpenTabObject.class).findFirst().getUrl());
        assertSnackbar("Opened in a new tab");
        // The toolbar counter reflects the stored tab.
        assertEquals("1", tabsCounter().getText().toString());

        choose(more, R.id.item_feed_share);
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(base + "/news/city-herald/201.html", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Museum opens a hall of old maps", share.getStringExtra(Intent.EXTRA_SUBJECT));

        // Unsubscribing from an item hides its site, s102, at once on the device; the server is
        // updated later.
        choose(more, R.id.item_feed_unsubscribe_source);
        assertFalse(MagazinesManager.getInstance().getSite("cat_news", "s102").isVisible());
        // Another item of the same site leaves the feed together with the site cell.
        assertNull(row(news, "Night buses return to three routes"));
        assertEquals(Arrays.asList("Daily Chronicle", "Morning Post", "Kiosk Community"), shown(news, R.id.title_text_view));
        // Polled, because the server learns of the hidden site only after the local change.
        waitFor("the server to hide the site", () -> !serverSite("cat_news", "s102").get("visible").getAsBoolean());
    }

    @Test
    public void aLongPressOnASiteOpensItsMenuAndNotTheSite() {
        launchMain();
        View cell = holder(list("cat_showcase"), 0).itemView;
        long down = SystemClock.uptimeMillis();
        // A press at (1, 1); the matching release below reuses the same down time so both events
        // form one gesture.
        cell.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Ten idle steps of 100 ms keep the press down for one second.
        for (int i = 0; i < 10; i++) idle(); // the finger stays down for a second
        cell.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        // No screen starts, so the release after a long press does not also count as a click.
        assertNull(shadowOf(main).getNextStartedActivity());
        // menu(0) only reads the item ids and closes the popup.
        assertTrue(menu(0).contains(R.id.item_hide_source));
    }

    @Test
    public void theSiteMenuAddsToMyShowcaseWhoseGridThenExpands() {
        launchMain();
        selectTab("News");
        RecyclerView news = list("cat_news");
        waitFor("the News feed", () -> FeedDataManager.getInstance().getFeedCount("cat_news") > 0);
        // Cells 1 to 3 of the News grid are its sites after the first, each added to My showcase
        // through its long-press menu.
        for (int i = 1; i < 4; i++) {
            longChoose(holder(news, i).itemView, R.id.item_add_in_showcase);
        }
        assertSnackbar("Added to My showcase");
        // Cell 1 was added in the loop, so adding it again is refused with a different message.
        longChoose(holder(news, 1).itemView, R.id.item_add_in_showcase);
        assertSnackbar("This source is already in My showcase");

        selectTab("Tech");
        RecyclerView tech = list("cat_tech");
        // a source of the user's own (not native) can be edited, a native one cannot
        holder(tech, 0).itemView.performLongClick();
        // Cell 0 of Tech is a native source, whose menu has no edit item; menu(0) closes it.
        assertFalse(menu(0).contains(R.id.item_edit_source));
        // Cell 1 of Tech, s302, is a source of the user's own and can be edited.
        longChoose(holder(tech, 1).itemView, R.id.item_edit_source);
        Intent edit = started("AddSourceActivity");
        assertEquals("s302", edit.getStringExtra("kSITE_OBJECT_ID"));
        assertEquals("cat_tech", edit.getStringExtra("kCATEGORY_OBJECT_ID"));
        longChoose(holder(tech, 1).itemView, R.id.item_add_in_showcase);
        longChoose(holder(tech, 2).itemView, R.id.item_add_in_showcase);
        // Polled, because the server's showcase is updated after the local one.
        waitFor("the server's showcase", () -> serverSite("cat_showcase", "s303") != null && serverSite("cat_showcase", "s102") != null);

        // eight sources: two rows of the grid whose last cell is the expand sign
        selectTab("My showcase");
        RecyclerView showcase = list("cat_showcase");
        // Eight sources fill two rows of four, but the eighth cell is the expand sign, so only
        // seven titles show before it is tapped.
        assertEquals(7, shown(showcase, R.id.title_text_view).size());
        View expand = holder(showcase, 7).itemView;
        assertEquals(View.VISIBLE, expand.getVisibility());
        expand.performClick();
        idle();
        // After expanding, all eight show: the three that were already in the showcase, then the
        // ones added in the order they were added.
        assertEquals(Arrays.asList("Daily Chronicle", "Sport Arena", "Gadget Lab", "City Herald", "Morning Post",
                "Kiosk Community", "Code Weekly", "Tech Reviews"), shown(showcase, R.id.title_text_view));
    }

    @Test
    public void aCategoryKeepsItsLastSourceWhileMyShowcaseCanEmpty() {
        launchMain();
        selectTab("Sport");
        RecyclerView sport = list("cat_sport");
        waitFor("the Sport feed", () -> row(sport, "Young striker signs his first contract") != null);
        // Hiding the first of the two Sport sources leaves only Goal Today.
        longChoose(holder(sport, 0).itemView, R.id.item_hide_source);
        assertSnackbar("Source hidden in this category");
        assertEquals(Arrays.asList("Goal Today"), shown(sport, R.id.title_text_view));
        waitFor("the server to hide the site", () -> !serverSite("cat_sport", "s201").get("visible").getAsBoolean());
        // With one visible source left, neither the item menu's unsubscribe nor the site menu's
        // hide removes it: the site stays visible and its item stays in the feed.
        choose(row(sport, "Young striker").findViewById(R.id.image_view_button_popup), R.id.item_feed_unsubscribe_source);
        longChoose(holder(sport, 0).itemView, R.id.item_hide_source);
        assertSnackbar("A category needs at least one source");
        assertTrue(MagazinesManager.getInstance().getSite("cat_sport", "s202").isVisible());
        assertNotNull(row(sport, "Young striker signs his first contract"));

        selectTab("My showcase");
        RecyclerView showcase = list("cat_showcase");
        // The empty-showcase view lives in the fragment's layout two levels above the list.
        View empty = ((View) showcase.getParent().getParent()).findViewById(R.id.view_empty_showcase);
        assertEquals(View.GONE, empty.getVisibility());
        // Each hide removes the current first cell, so three passes empty a showcase of three
        // sources, which the zero counts below confirm.
        for (int i = 0; i < 3; i++) {
            longChoose(holder(showcase, 0).itemView, R.id.item_hide_source);
        }
        assertEquals(0, MagazinesManager.getInstance().getSitesCount("cat_showcase"));
        assertEquals(0, FeedDataManager.getInstance().getFeedCount("cat_showcase"));
        assertEquals(View.VISIBLE, empty.getVisibility());
        // Polled, because the server's showcase empties after the local one.
        waitFor("the server's showcase to empty", () -> serverSite("cat_showcase", "s301") == null);
        empty.findViewById(R.id.button_empty_screen).performClick();
        assertEquals("cat_showcase", started("EditSiteActivity").getStringExtra("kCategoryId"));
    }

    @Test
    public void theToolbarRefreshesCountsTabsAndOpensTheMenuScreens() {
        launchMain();
        ViewFeedUpdIndicator indicator = indicator();
        indicator.performClick();
        assertTrue(indicator.isLoading());
        waitFor("the refresh to end", () -> !indicator.isLoading());

        // With no open tabs the counter is blank rather than showing 0.
        assertEquals("", tabsCounter().getText().toString());
        ((View) tabsCounter().getParent()).performClick();
        started("OpenedTabsActivity");
        int[] items = {R.id.item_about_app, R.id.item_open_bookmarks, R.id.item_edit_categories, R.id.item_other_apps,
                R.id.item_privacy_policy};
        String[] screens = {"AboutActivity", "BookmarksActivity", "EditCategoryActivity", "OtherAppsActivity", "PrivacyActivity"};
        // Each menu item must start its own screen; started() consumes the intent, so each check
        // sees only the newest one.
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            started(screens[i]);
        }
        shadowOf(main).clickMenuItem(R.id.item_share);
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text ends with the store details link for this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + main.getPackageName()));

        shadowOf(main).clickMenuItem(R.id.item_exit_app);
        idle();
        // The exit confirmation is a DialogFragment found by its tag; its positive button finishes
        // the activity.
        DialogFragment exit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialogExit");
        ((AlertDialog) exit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushesUpdateTheFeedNotifyAndRefreshTheToken() {
        launchMain();
        RecyclerView showcase = list("cat_showcase");
        View banner = ((View) showcase.getParent().getParent()).findViewById(R.id.root_cloudy_news_top);
        // A nonzero translation means the new-news banner starts out of sight.
        assertTrue(banner.getTranslationY() != 0);

        // reading far down for a while: a feed push shows the new-news banner, a tap on it refreshes
        showcase.scrollToPosition(showcase.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        push("message", "{\"method\":\"updateFeed\",\"categories\":[\"cat_showcase\"]}");
        // A translation of 0 means the banner has slid into view.
        waitFor("the banner", () -> banner.getTranslationY() == 0);
        // While the banner is shown the category stays marked as updated until it is refreshed.
        assertTrue(UserDataManager.getInstance().isCategoryUpd("cat_showcase"));
        banner.performClick();
        // The tap refreshes the feed, which clears the mark and returns the list to its top.
        waitFor("the refreshed showcase", () -> !UserDataManager.getInstance().isCategoryUpd("cat_showcase"));
        assertEquals(0, ((GridLayoutManager) showcase.getLayoutManager()).findFirstVisibleItemPosition());

        // at the top of the list the push refreshes the tab at once; other categories wait for their turn
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        push("message", "{\"method\":\"updateFeed\",\"categories\":[\"cat_news\",\"cat_showcase\"]}");
        // The showcase, at the top of its list, refreshes at once and loses its mark, while
        // cat_news keeps its mark until its turn.
        waitFor("the refreshed showcase", () -> UserDataManager.getInstance().isCategoryUpd("cat_news")
                && !UserDataManager.getInstance().isCategoryUpd("cat_showcase"));
        // A refresh made at once leaves the banner hidden.
        assertTrue(banner.getTranslationY() != 0);

        // a type 2 message is a notification whose Read action opens the app
        push("type", "2", "title", "Evening digest", "message", "Five stories you missed today");
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The digest is the second notification, read by id 2 below.
        waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 2);
        Notification digest = shadowOf(notifications).getNotification(2);
        assertEquals("Evening digest", digest.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Read", digest.actions[0].title.toString());
        // The Read action's pending intent targets a class whose name ends in StartActivity, so it
        // starts the app from its launch screen.
        assertTrue(shadowOf(digest.actions[0].actionIntent).getSavedIntent().getComponent().getClassName().endsWith(".StartActivity"));

        // a new push token is kept and sent to the server
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(FirebaseInstanceTokenService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        waitFor("the token sent", () -> {
            UserObject user = UserDataManager.getInstance().getUser();
            // isNotSyncToken turns false only once the token has reached the server.
            return token.equals(user.getUsrToken()) && !user.isNotSyncToken();
        });
    }

    @Test
    public void offlineTheRefreshAsksAgainOnTheScreensThread() {
        launchMain();
        RecyclerView showcase = list("cat_showcase");
        View banner = ((View) showcase.getParent().getParent()).findViewById(R.id.root_cloudy_news_top);
        showcase.scrollToPosition(showcase.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // offline a refresh brings nothing, so the feed is asked for again every 5 seconds
        server.stop();
        indicator().performClick();
        push("message", "{\"method\":\"updateFeed\",\"categories\":[\"cat_showcase\"]}");
        // The push still shows the banner, since the category is marked as updated.
        waitFor("the banner", () -> banner.getTranslationY() == 0);
        // The next ask, made while still offline, hides the banner again.
        waitFor("the next ask to hide the banner", () -> banner.getTranslationY() != 0);
        // The refresh is still going, since no request has succeeded yet.
        assertTrue(indicator().isLoading());
    }

    @Test
    public void adsLoadWithoutBreakingTheScreen() {
        // ads on, an interstitial every second launch; this is the second
        server.setConfig("ad_visible", 1);
        server.setConfig("ad_mob_native_every", 3);
        server.setConfig("ad_visible_fullscreen", 1);
        server.setConfig("ad_fullscreen_display_every", 2);
        // A stored count of 1 makes this launch the second, the one that shows the interstitial
        // when it is every 2 launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("Kiosk", Context.MODE_PRIVATE).edit()
                .putInt("app_load_count", 1).commit();
        launchMain();
        assertEquals("the count starts again after the interstitial", 0,
                main.getSharedPreferences("Kiosk", Context.MODE_PRIVATE).getInt("app_load_count", -1));

        // the feed's ad rows (at the start position 3, then every 6th row) hold native ads; none arrives here
        RecyclerView showcase = list("cat_showcase");
        int ads = 0;
        for (int i = 0; i < showcase.getAdapter().getItemCount(); i++) {
            // Only ad rows contain this container; other rows return null and are skipped.
            ViewGroup container = holder(showcase, i).itemView.findViewById(R.id.ad_view_conteiner);
            if (container != null) {
                // The ad view is added to the container after binding, so it is polled.
                waitFor("the ad view", () -> container.getChildCount() == 1);
                assertTrue(container.getChildAt(0) instanceof NativeExpressAdView);
                // An empty text shows that no ad content arrived and the row still displays
                // nothing broken.
                assertEquals("", texts(container));
                ads++;
            }
        }
        // Two ad rows with seven feed items between them, as the time views count.
        assertEquals(2, ads);
        assertEquals("every item between them", 7, shown(showcase, R.id.text_view_time_news).size());
    }

    /** Launches the app until the main screen shows My showcase with its feed. */
    private void launchMain() {
        // launchUntil comes from AppTestCase; the feed check below waits for the first load to
        // finish.
        main = launchUntil(MainActivity.class);
        // Both a non-empty feed and an idle indicator are needed: items may be stored before the
        // refresh ends.
        waitFor("the showcase feed", () -> FeedDataManager.getInstance().getFeedCount("cat_showcase") > 0 && !indicator().isLoading());
        // One more step lets the last frame after loading draw.
        idle();
    }

    /**
     * Moves the main looper's clock 100 ms and runs what falls due; with frames paused this is
     * also what draws them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Intent next() {
        // Consumes the next started intent; a clear message replaces a bare null failure.
        return Objects.requireNonNull(shadowOf(main).getNextStartedActivity(), "no activity started");
    }

    private Intent started(String activity) {
        Intent next = next();
        // The greedy pattern removes everything up to the last dot, so
        // ".controller.activities.PhotoActivity" becomes "PhotoActivity".
        assertEquals(activity, next.getComponent().getShortClassName().replaceFirst(".*\\.", ""));
        return next;
    }

    private void selectTab(String title) {
        // Finds the tab by its visible text; a missing title runs past the last tab and fails with
        // a null tab.
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        int i = 0;
        while (!title.contentEquals(tabs.getTabAt(i).getText())) i++;
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(i).performClick();
        // Tab titles map to category ids by lower-casing, "News" to "cat_news", except My
        // showcase, which maps to "cat_showcase".
        String id = title.equals("My showcase") ? "cat_showcase" : "cat_" + title.toLowerCase();
        // The tab is ready once its fragment has created its view.
        waitFor("the tab " + title, () -> list(id) != null);
    }

    /**
     * Returns the list of the fragment whose kCategoryId argument matches; it is null until that
     * fragment has a view.
     */
    private RecyclerView list(String categoryId) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryFragment && categoryId.equals(f.getArguments().getString("kCategoryId")) && f.getView() != null) {
                return f.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    /**
     * Scrolls to the position and polls until the holder is bound; the one-element array lets the
     * lambda hand the holder out.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor("row " + position, () -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0];
    }

    /** The first row of the list whose texts contain the text, or null. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            // The second holder call finds the row already bound at that position.
            if (texts(holder(list, i).itemView).contains(text)) return holder(list, i).itemView;
        }
        return null;
    }

    /** The texts of the views with this id (site titles, feed times...) in the rows of the list, in its order. */
    private static List<String> shown(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView view = holder(list, i).itemView.findViewById(id);
            if (view != null) texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Builds the visible text of a view tree in drawing order, each TextView wrapped in brackets:
     * a row with texts "A" and "B" gives "[A][B]".
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // A hidden view adds nothing, and neither do its children, so hidden slots and gone rows
        // never match.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) b.append('[').append(((TextView) v).getText()).append(']');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * Searches the whole window, so the message matches wherever it is shown; the brackets make it
     * match only a whole text.
     */
    private void assertSnackbar(String text) {
        waitFor("the message " + text, () -> texts(main.getWindow().getDecorView()).contains("[" + text + "]"));
    }

    /**
     * The indicator is the action view of a toolbar menu item.
     */
    private ViewFeedUpdIndicator indicator() {
        return (ViewFeedUpdIndicator) toolbarItem(R.id.item_feed_update_indicator);
    }

    /**
     * The count is a TextView inside the open-tabs action view.
     */
    private TextView tabsCounter() {
        return toolbarItem(R.id.item_open_tabs).findViewById(R.id.text_view_count_tabs);
    }

    private View toolbarItem(int id) {
        return ((Toolbar) main.getToolbar()).getMenu().findItem(id).getActionView();
    }

    /**
     * Opens the popup from its anchor, then picks the item.
     */
    private void choose(View anchor, int itemId) {
        anchor.performClick();
        menu(itemId);
    }

    /**
     * Same as choose, but opens the menu with a long press.
     */
    private void longChoose(View cell, int itemId) {
        cell.performLongClick();
        menu(itemId);
    }

    /** The items of the popup menu just opened; picks the given one (0: none, the menu is closed). */
    private static List<Integer> menu(int itemId) {
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) list.getAdapter().getItem(i)).getItemId());
            // The Integer is unboxed against the int, so ids are compared by value; 0 matches no
            // item.
            if (ids.get(i) == itemId) list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
        }
        // With itemId 0 nothing was picked, so the popup is closed here to keep it from staying
        // open.
        if (itemId == 0) popup.dismiss();
        idle();
        return ids;
    }

    /**
     * Looks up a stored item by its full URL; a missing item fails with a null pointer.
     */
    private static String feedId(String path) {
        return Realm.getDefaultInstance().where(FeedObject.class).equalTo("url", server.url() + path).findFirst().getId();
    }

    /** Delivers a push message with the given data to the app, as the push system does. */
    private static void push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // Builds the messaging service with the intent and delivers it as start id 1, as a pushed
        // message would arrive.
        Robolectric.buildService(NotificFirebaseMessService.class, intent).create().startCommand(0, 1);
    }

    /** The site of a category as the stand-in server now has it (GET /api/category), or null. */
    private static JsonObject serverSite(String categoryId, String siteId) {
        try (InputStreamReader in = new InputStreamReader(new URL(server.url() + "/api/category").openStream(), StandardCharsets.UTF_8)) {
            for (JsonElement c : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("objects")) {
                for (JsonElement site : c.getAsJsonObject().getAsJsonArray("sites")) {
                    // Both ids must match, so a site id found in another category is ignored.
                    if (c.getAsJsonObject().get("id").getAsString().equals(categoryId)
                            && site.getAsJsonObject().get("id").getAsString().equals(siteId)) return site.getAsJsonObject();
                }
            }
            return null;
        } catch (java.io.IOException e) {
            // A failed request turns into an assertion error, so the test fails instead of the
            // exception being swallowed.
            throw new AssertionError(e);
        }
    }
}
