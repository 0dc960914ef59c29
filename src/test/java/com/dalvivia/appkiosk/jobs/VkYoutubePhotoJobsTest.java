/*
 * Drives the VK group, VK wall post, YouTube channel and photo viewer screens against the shared
 * stub server and checks what they show and start. Each test opens the main screen first so that
 * the downloaded catalog supplies the sites and feeds. Screens are reached through the activities'
 * own intent factories. Checks read the intents that screens start, through Robolectric shadows,
 * and the app's Realm managers. The static helpers at the end simulate touch gestures, step the
 * main looper in frame-sized slices while drawing, open overflow and popup menus, and find shown
 * views across all windows, popups included. They are package-visible so other tests in this
 * package can reuse them.
 */
package com.dalvivia.appkiosk.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivia.appkiosk.AppTestCase;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.OpenedTabsActivity;
import com.dalvivia.appkiosk.controller.activities.PhotoActivity;
import com.dalvivia.appkiosk.controller.activities.VkGroupActivity;
import com.dalvivia.appkiosk.controller.activities.VkWallPostActivity;
import com.dalvivia.appkiosk.controller.activities.WebViewActivity;
import com.dalvivia.appkiosk.controller.activities.YouTubePlayerActivity;
import com.dalvivia.appkiosk.controller.activities.YoutubeChannelActivity;
import com.dalvivia.appkiosk.controller.fragments.PhotoFragment;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.WebObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.view.TouchImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VK group used throughout is site `s104` of the news category, and its feed is stored under
 * `VK_CAT`.
 */
public class VkYoutubePhotoJobsTest extends AppTestCase {

    /**
     * The news category id in the stub catalog.
     */
    private static final String NEWS = "cat_news";
    /**
     * The feed key under which the group's posts are stored.
     */
    private static final String VK_CAT = "grup_vk1234567";

    @Test
    public void vkGroupFeedIsFetchedListedAndItsMenuWorks() {
        String groupUrl = server.url() + "/vk.com/club1234567";
        VkGroupActivity group = openGroup();
        RecyclerView list = group.findViewById(R.id.recycler_view_vk);
        assertEquals("Kiosk Community", group.getTitle().toString());
        // The stub server serves three posts for the group.
        assertEquals(3, FeedDataManager.getInstance().getFeedCount(VK_CAT));
        // `texts` joins every shown text in the row inside brackets, so a substring check finds
        // the post body.
        assertTrue(texts(list.getChildAt(0)).contains("Weekend photo walk: the best shots.\nThanks to everyone who came!"));

        list.getChildAt(0).performClick();
        // Tapping a post row opens the post's VK address in the app's browser screen.
        assertEquals(server.url() + "/vk.com/wall-1234567_101", startedUrl(group));

        list.getChildAt(0).findViewById(R.id.image_view_photo_2).performClick();
        // Tapping the second photo opens the photo screen with that image's address.
        assertEquals(server.url() + "/img/sq2.png", shadowOf(group).getNextStartedActivity()
                .getStringExtra(PhotoActivity.PHOTO_VALUE_EXTRA));

        list.getChildAt(1).findViewById(R.id.image_view_button_popup).performClick();
        clickPopupMenuItem(R.id.item_feed_share);
        // Sharing the second row puts its post address into the share chooser.
        assertEquals(server.url() + "/vk.com/wall-1234567_102", sharedText(group));

        // Empties the stored feed so that only the reload can bring the three posts back.
        FeedDataManager.getInstance().deleteAllFeed(VK_CAT);
        overflow(group, R.id.header_button_reload);
        waitFor("the reloaded feed", () -> FeedDataManager.getInstance().getFeedCount(VK_CAT) == 3);

        overflow(group, R.id.header_button_bookmark);
        assertTrue(BookmarksManager.getInstance().bookmarkExists(groupUrl));
        // The bookmark is also sent to the server; the check waits until it appears in
        // `/api/bookmark`.
        waitFor("the bookmark on the server", () -> get("/api/bookmark").contains(groupUrl));

        overflow(group, R.id.item_copy_link);
        ClipboardManager clipboard = (ClipboardManager) group.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link puts the group address in the clipboard's first item.
        assertEquals(groupUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        overflow(group, R.id.item_share);
        assertEquals(groupUrl, sharedText(group));
        overflow(group, R.id.item_open_web);
        assertEquals(groupUrl, startedUrl(group));
    }

    @Test
    public void vkGroupAdRowsComeBetweenThePosts() {
        // ads on: a row at the start position 2, then every 10th
        server.setConfig("ad_visible", 1);
        // With these values, rows 0 and 1 are posts and row 2 is the ad, so the third post moves
        // to row 3.
        server.setConfig("ad_mob_native_every", 10);
        server.setConfig("ad_feed_start_position", 2);
        VkGroupActivity group = openGroup();
        RecyclerView list = group.findViewById(R.id.recycler_view_vk);
        assertNotNull(row(list, 2).findViewById(R.id.ad_view_conteiner));
        assertTrue(texts(row(list, 3)).contains("Our cat has opinions about Mondays."));
        // Puts the shared server's config back for later tests; this only runs when every
        // assertion above has passed.
        server.setConfig("ad_visible", 0);
        server.setConfig("ad_mob_native_every", 0);
        server.setConfig("ad_feed_start_position", 3);
    }

    @Test
    public void vkWallPostShowsVksAnswersMakesATabAndOpensWhatIsTapped() {
        MainActivity main = launchUntil(MainActivity.class);
        String postUrl = server.url() + "/vk.com/wall-1234567_101";
        showTab(main, "News");
        waitFor("the news feed", () -> feedId(NEWS, "wall-1234567_101") != null);
        String id = feedId(NEWS, "wall-1234567_101");
        VkWallPostActivity post = start(VkWallPostActivity.class, VkWallPostActivity.instantiate(main, id, NEWS));
        // The like and comment counts come from VK's answer, which arrives after the screen opens.
        waitFor("VK's answers", () -> "48".equals(text(post, R.id.likeText)) && "7".equals(text(post, R.id.commentText)));
        // The time is shown with a Russian month name, formatted from the feed item's publication
        // date.
        assertEquals(new SimpleDateFormat("dd MMMM, HH:mm", new Locale("ru")).format(
                new Date(FeedDataManager.getInstance().getFeed(NEWS, id).getPublicationDate())), text(post, R.id.text_view_time_news));
        assertEquals("Kiosk Community", text(post, R.id.text_view_source_name));
        assertEquals("Kiosk Community", post.getTitle().toString());
        // This screen keeps the body's `\r\n` line break, while the group list shows the same text
        // with `\n`.
        assertEquals("Weekend photo walk: the best shots.\r\nThanks to everyone who came!", text(post, R.id.text_view_subtitle_news));
        assertTrue(post.findViewById(R.id.image_view_photo_3).isShown());
        // Opening a post creates an open tab that uses the post's first photo as its logo.
        waitFor("the post's open tab with its first photo", () -> {
            OpenTabObject tab = OpenTabsManager.getInstance().getOpenTabByOriginalId(id);
            return tab != null && (server.url() + "/img/sq1.png").equals(tab.getFileLogo());
        });

        post.findViewById(R.id.addCommentButton).performClick();
        // The comment button opens the mobile VK page of the post.
        assertEquals(server.url() + "/m.vk.com/wall-1234567_101", startedUrl(post));
        post.findViewById(R.id.view_picto_source_clickable).performClick();
        assertEquals(server.url() + "/vk.com/club1234567", startedUrl(post));
        post.findViewById(R.id.text_view_source_name).performClick();
        Intent group = shadowOf(post).getNextStartedActivity();
        assertEquals(VkGroupActivity.class.getName(), group.getComponent().getClassName());
        // Tapping the source name opens the group screen for site `s104` instead of a web page.
        assertEquals("s104", ((WebObject) group.getSerializableExtra(VkGroupActivity.WEB_OBJ_EXTRA)).getObjectId());
        post.findViewById(R.id.image_view_photo_2).performClick();
        assertEquals(server.url() + "/img/sq2.png", shadowOf(post).getNextStartedActivity()
                .getStringExtra(PhotoActivity.PHOTO_VALUE_EXTRA));

        ((TextView) post.findViewById(R.id.likeText)).setText("0");
        // The like count is set to 0 first, so seeing 48 again proves that the reload fetched it.
        overflow(post, R.id.header_button_reload);
        waitFor("VK's answers again", () -> "48".equals(text(post, R.id.likeText)));
        overflow(post, R.id.header_button_bookmark);
        assertTrue(BookmarksManager.getInstance().bookmarkExists(postUrl));
        waitFor("the bookmark on the server", () -> get("/api/bookmark").contains(postUrl));

        // A repost: its author, whom one can write to; VK allows no comments on this one.
        String repostId = feedId(NEWS, "wall-1234567_102");
        // The second post is a repost whose screen shows its author.
        VkWallPostActivity repost = start(VkWallPostActivity.class, VkWallPostActivity.instantiate(main, repostId, NEWS));
        waitFor("VK's answers on the repost", () -> "15".equals(text(repost, R.id.likeText))
                && repost.findViewById(R.id.writeMessage).hasOnClickListeners());
        assertEquals("Olga Petrova", repost.getTitle().toString());
        assertEquals("Olga Petrova", text(repost, R.id.text_view_repost_name));
        assertEquals("0", text(repost, R.id.commentText));
        repost.findViewById(R.id.addCommentButton).performClick();
        // Comments are off for this post, so the comment button starts nothing.
        assertNull(shadowOf(repost).getNextStartedActivity());
        repost.findViewById(R.id.writeMessage).performClick();
        // The repost author's links are absolute `m.vk.com` addresses, not addresses on the stub
        // server.
        assertEquals("http://m.vk.com/write42", startedUrl(repost));
        repost.findViewById(R.id.rv_repost).performClick();
        assertEquals("http://m.vk.com/id42", startedUrl(repost));
    }

    @Test
    public void backFromAWallPostGoesToTheTabOpenedLast() {
        MainActivity main = launchUntil(MainActivity.class);
        showTab(main, "News");
        waitFor("the news feed", () -> feedId(NEWS, "wall-1234567_102") != null);
        String first = feedId(NEWS, "wall-1234567_101");
        String second = feedId(NEWS, "wall-1234567_102");
        // The tabs list is opened from the first post, then from the second; Back on the first goes to the second.
        for (String id : new String[]{first, second}) {
            // Each post is opened and then leaves through its tabs button, which records an open
            // tab per post.
            VkWallPostActivity post = start(VkWallPostActivity.class, VkWallPostActivity.instantiate(main, id, NEWS));
            waitFor("the tabs button", () -> post.findViewById(R.id.item_open_tabs) != null);
            post.findViewById(R.id.item_open_tabs).performClick();
            assertEquals(OpenedTabsActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
        }
        // The first post's open tab has the smaller id, so it is the older of the two.
        assertTrue(OpenTabsManager.getInstance().getOpenTabByOriginalId(first).getId()
                .compareTo(OpenTabsManager.getInstance().getOpenTabByOriginalId(second).getId()) < 0);
        VkWallPostActivity again = start(VkWallPostActivity.class, VkWallPostActivity.instantiate(main, first, NEWS));
        // Back on the first post goes to the other recorded tab, the second post, rather than to
        // the list.
        again.onBackPressed();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(VkWallPostActivity.class.getName(), next.getComponent().getClassName());
        // The started post screen carries the second post's feed id.
        assertEquals(second, next.getStringExtra("feed_id_extra"));
    }

    @Test
    public void youtubeChannelFeedIsListedAndPlaysSharesOpensAndBookmarks() {
        MainActivity main = launchUntil(MainActivity.class);
        // The channel address the bookmark is expected to store.
        String channelUrl = "https://www.youtube.com/channel/UCkioskTechReviews";
        YoutubeChannelActivity channel = start(YoutubeChannelActivity.class, YoutubeChannelActivity.instantiate(main,
                new WebObject(MagazinesManager.getInstance().getSite("cat_tech", "s303")), "cat_tech"));
        RecyclerView list = channel.findViewById(R.id.recycler_view_youtube);
        waitFor("the channel's feed", () -> list.getChildCount() > 1);
        assertEquals("Tech Reviews", channel.getTitle().toString());
        // The channel's feed is stored under "youtube" followed by the channel id.
        assertEquals(2, FeedDataManager.getInstance().getFeedCount("youtubeUCkioskTechReviews"));
        // The bracketed output of `texts`, such as `[title][description…`, shows the title and
        // description as separate shown views.
        assertTrue(texts(list.getChildAt(0)).contains("[Review: the budget phone of the year][Good camera"));

        list.getChildAt(1).findViewById(R.id.image_view_play_video_big).performClick();
        // `follow` takes the activity the channel started and starts it.
        YouTubePlayerActivity player = (YouTubePlayerActivity) follow(channel);
        // The player loads the second video's address into its web view.
        assertEquals(server.url() + "/video/review2.mp4",
                shadowOf((WebView) player.findViewById(R.id.web_view_player)).getLastLoadedUrl());

        list.getChildAt(0).performClick();
        // Tapping the row itself opens the video address in the app's browser screen instead of
        // the player.
        assertEquals(server.url() + "/video/review1.mp4", startedUrl(channel));
        list.getChildAt(0).findViewById(R.id.image_view_button_popup).performClick();
        clickPopupMenuItem(R.id.item_feed_share);
        assertEquals(server.url() + "/video/review1.mp4", sharedText(channel));

        overflow(channel, R.id.header_button_bookmark);
        assertTrue(BookmarksManager.getInstance().bookmarkExists(channelUrl));
    }

    @Test
    public void photosFullScreenSwipeZoomSaveShareAndSwipeDownToClose() {
        VkGroupActivity group = openGroup();
        ((RecyclerView) group.findViewById(R.id.recycler_view_vk)).getChildAt(0).findViewById(R.id.image_view_photo_1).performClick();
        // Photo 1 of the first post opens the viewer on that post's three photos.
        PhotoActivity photo = (PhotoActivity) follow(group);
        ViewPager pager = photo.findViewById(R.id.view_pager);
        TextView caption = photo.findViewById(R.id.tv_text_comment_min);
        // The title counts photos from 1, so the first page reads "1 of 3".
        assertEquals("1 of 3", photo.getTitle().toString());
        // Robolectric lays any text out on one line: the caption always fits, gets no "more" and a tap opens nothing.
        waitFor("the caption", () -> caption.getText().toString().startsWith("Morning light on the old embankment")
                && caption.hasOnClickListeners());
        caption.performClick();
        // The tap on the caption leaves the full-text view hidden.
        assertEquals(View.GONE, photo.findViewById(R.id.sv_comment_full).getVisibility());

        View window = photo.getWindow().getDecorView();
        // The gesture point is the horizontal centre, one third down from the top.
        float x = window.getWidth() / 2f, y = window.getHeight() / 3f;
        pager.setCurrentItem(1);
        // Lets the page change settle while frames are drawn.
        frames(window, 500);
        assertEquals("2 of 3", photo.getTitle().toString());
        // The second photo has no caption and the third has one, so the caption view hides and
        // shows with the page.
        assertEquals(View.GONE, caption.getVisibility());
        pager.setCurrentItem(2);
        frames(window, 500);
        assertEquals(View.VISIBLE, caption.getVisibility());
        pager.setCurrentItem(1);
        frames(window, 500);
        // Takes the second page's zoomable image from the fragment the pager already holds.
        TouchImageView image = ((PhotoFragment) pager.getAdapter().instantiateItem(pager, 1)).getView()
                .findViewById(R.id.image_view_photo);
        waitFor("the photo", () -> image.getDrawable() != null);

        // A single tap hides the action bar and a second single tap shows it again.
        tap(window, x, y, false);
        assertFalse(photo.getSupportActionBar().isShowing());
        tap(window, x, y, false);
        assertTrue(photo.getSupportActionBar().isShowing());

        // With the storage permission denied, save queues no download; once it is granted, one
        // download is queued for the shown photo.
        shadowOf(photo.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager downloads = (DownloadManager) photo.getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(photo).clickMenuItem(R.id.item_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(downloads).getRequestCount());
        shadowOf(photo.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(photo).clickMenuItem(R.id.item_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor saved = downloads.query(new DownloadManager.Query());
        assertTrue(saved.moveToFirst());
        // The queued download's URI is the address of photo 2, the page now shown.
        assertEquals(server.url() + "/img/sq2.png", saved.getString(saved.getColumnIndex(DownloadManager.COLUMN_URI)));
        shadowOf(photo).clickMenuItem(R.id.item_share);
        assertEquals(server.url() + "/img/sq2.png", sharedText(photo));

        tap(window, x, y, true);
        // A double tap zooms to 2.5 times, so the swipe down pans the image. A second double tap
        // returns to 1 times, and then the same swipe closes the screen.
        assertEquals(2.5f, image.getCurrentZoom(), 0.01f);
        swipeDown(window, x, y);
        assertFalse("a zoomed photo pans instead", photo.isFinishing());
        tap(window, x, y, true);
        assertEquals(1f, image.getCurrentZoom(), 0.01f);
        swipeDown(window, x, y);
        assertTrue(photo.isFinishing());
    }

    @Test
    @Config(qualifiers = "large-xhdpi")
    public void onATabletOfflineThePhotoScreenKeepsItsCaptionSizeAndStopsTheSpinner() {
        VkGroupActivity group = openGroup();
        // Stopping the server after the feed has loaded means the photo itself cannot load.
        server.stop();
        ((RecyclerView) group.findViewById(R.id.recycler_view_vk)).getChildAt(0).findViewById(R.id.image_view_photo_1).performClick();
        PhotoActivity photo = (PhotoActivity) follow(group);
        ViewPager pager = photo.findViewById(R.id.view_pager);
        View page = ((PhotoFragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        // Even when loading fails, the page's spinner must end up hidden.
        waitFor("the spinner to stop", () -> page.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        TextView caption = photo.findViewById(R.id.tv_text_comment_min);
        // On a large screen the caption keeps the tablet text size, within half a pixel.
        assertEquals(photo.getResources().getDimensionPixelSize(R.dimen.favorite_text_sub_title_size), caption.getTextSize(), 0.5f);
    }

    /** A finger's tap at (x, y), or two in a row quick enough to be a double tap. */
    static void tap(View window, float x, float y, boolean twice) {
        // Each tap is a down and an up 50 ms apart, and two taps are 100 ms apart. The final 400
        // ms lets any delayed tap handling run before the caller checks.
        for (int i = twice ? 2 : 1; i > 0; i--) {
            long down = SystemClock.uptimeMillis();
            touch(window, MotionEvent.ACTION_DOWN, down, x, y);
            frames(window, 50);
            touch(window, MotionEvent.ACTION_UP, down, x, y);
            frames(window, 100);
        }
        frames(window, 400);
    }

    static void swipeDown(View window, float x, float y) {
        // All events share one down time so that they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, down, x, y);
        for (int i = 1; i <= 20; i++) {
            frames(window, 16);
            // Twenty moves of 3% of the height each add up to 60%, matching the final up; a height
            // of 800 gives steps of 24 px and ends 480 px down.
            touch(window, MotionEvent.ACTION_MOVE, down, x, y + window.getHeight() * 0.03f * i);
        }
        touch(window, MotionEvent.ACTION_UP, down, x, y + window.getHeight() * 0.6f);
        frames(window, 1000);
    }

    static void touch(View window, int action, long downTime, float x, float y) {
        // Meta state is 0. The event is recycled after dispatch because `obtain` takes it from a
        // pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets ms pass on the main looper, drawing the screen every 16 ms as a device does (scrolls settle while drawn). */
    static void frames(View window, long ms) {
        // A bitmap the size of the window is drawn into each step. A zero-sized window makes
        // `createBitmap` throw.
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Steps in slices of at most 16 ms: 50 ms gives slices of 16, 16, 16 and 2, with a draw
        // after each.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
            window.draw(screen);
        }
    }

    private static VkGroupActivity openGroup() {
        MainActivity main = launchUntil(MainActivity.class);
        // The group is site `s104` from the news category, which is present once the main screen
        // has loaded the catalog.
        VkGroupActivity group = start(VkGroupActivity.class, VkGroupActivity.instantiate(main,
                new WebObject(MagazinesManager.getInstance().getSite(NEWS, "s104")), NEWS));
        // Waits for more than one row so that the feed, not just a first row, has been bound.
        waitFor("the group's feed", () -> ((RecyclerView) group.findViewById(R.id.recycler_view_vk)).getChildCount() > 1);
        return group;
    }

    /** The row at this position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        // Scrolling makes the list bind a holder at that position; the array lets the lambda hand
        // it out.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor("row " + position, () -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView;
    }

    /** Turns the main screen's pager to the category with this name, as a tap on its tab does. */
    static void showTab(MainActivity main, String name) {
        ViewPager pager = main.findViewById(R.id.view_pager);
        // With no matching title the pager stays where it is. With several matches it ends on the
        // last one.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (name.contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        }
    }

    static String feedId(String categoryId, String urlEnd) {
        for (FeedObject feed : FeedDataManager.getInstance().getFeed(categoryId)) {
            // Matches on the end of the feed URL, returning null when no stored item matches.
            if (feed.getUrl().endsWith(urlEnd)) return feed.getId();
        }
        return null;
    }

    /**
     * Fails with a class cast if the id is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The url of the page the activity opened in the app's browser screen. */
    static String startedUrl(Activity activity) {
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Consumes the next started intent and fails unless it targets the browser screen.
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        return ((WebObject) page.getSerializableExtra("kWebObject")).getUrl();
    }

    /** Opens the screen's overflow menu with its toolbar button and taps the entry with this id. */
    static void overflow(Activity activity, int id) {
        // One-element holder so the waiting lambda can return the found entry.
        View[] item = new View[1];
        // The menu does not open again within 500 ms of its last opening.
        waitFor("the overflow menu", () -> activity.findViewById(R.id.item_owerflow_menu).performClick()
                && (item[0] = shown(v -> v.getId() == id)) != null);
        // The entry is clicked only after it is found shown; idling the looper then runs what the
        // click posts.
        item[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry with this id in the popup menu shown last. */
    static void clickPopupMenuItem(int itemId) {
        // Idles first so that the popup opened by the preceding click is shown.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shown(v -> v instanceof ListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by menu item id, and the click goes through the ListView's item
            // click with no view.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no entry in the shown list has the id.
        throw new AssertionError("no such popup menu entry");
    }

    /** The text of the share chooser the activity started. */
    static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Consumes the next started intent, requires it to be a chooser and returns the text of
        // the intent it wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static String get(String path) {
        // Reads the whole response body from the shared server.
        try (InputStream in = new URL(server.url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The first shown view that matches, in the shown windows (popups included), last shown first. */
    static View shown(Predicate<View> which) {
        // Walks the root view names from the end, so the window added last is searched first.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View v = find(WindowManagerGlobal.getInstance().getRootView(names[i]), which);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, Predicate<View> which) {
        // A view that is not shown is skipped with its whole subtree, so hidden matches are never
        // returned.
        if (!v.isShown()) return null;
        if (which.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), which);
            if (found != null) return found;
        }
        return null;
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Builds the shown texts in tree order as `[a][b]`; hidden TextViews add nothing, but
        // children of groups are still walked.
        if (v instanceof TextView && v.isShown()) b.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
