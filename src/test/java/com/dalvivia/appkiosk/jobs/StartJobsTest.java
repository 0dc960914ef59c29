/*
 * Drives the app's start-up paths under Robolectric and checks their results in the app's stores,
 * on its screens and on the stub server. The paths covered are process start, the start, splash
 * and main screens, the first-run download and upload, moving the earlier app's SQLite stores, the
 * offline notice, the favourite-site picker and the main tabs. Most tests use the shared `server`
 * from `AppTestCase`. A test that changes server data first calls `useOwnServer`, which starts a
 * private `StubServer` on a temporary copy of the stub data. `restoreServer` then runs after every
 * test to point the app back at the shared server and stop the private one. `serverCategories` and
 * `serverSite` read the private server's state back over HTTP.
 */
package com.dalvivia.appkiosk.jobs;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvivia.appkiosk.AppTestCase;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.activities.FavoriteSiteActivity;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.SplashActivity;
import com.dalvivia.appkiosk.controller.activities.StartActivity;
import com.dalvivia.appkiosk.controller.fragments.CategoryFragment;
import com.dalvivia.appkiosk.model.data_access_layer.CategoryObject;
import com.dalvivia.appkiosk.model.data_access_layer.UserObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.UserDataManager;
import com.dalvivia.appkiosk.model.network.pojo.ConfigAppPogo;
import com.dalvivia.appkiosk.model.utils.Cache;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import io.realm.Realm;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test is a whole user journey, so one failing step fails the rest of that journey.
 */
public class StartJobsTest extends AppTestCase {

    /**
     * Private server started by `useOwnServer`. It stays null in tests that use only the shared
     * server, and `restoreServer` stops it when it is set.
     */
    private StubServer own;

    @Test
    public void processStartInstallsCrashHandlerRealmAndFresco() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, Newsstand.applicationContext);
        // Matching on a name prefix accepts Newsstand itself or any nested or anonymous class of
        // it, such as one named `Newsstand$1`.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName()
                .startsWith(Newsstand.class.getName()));
        assertFalse(Realm.getDefaultInstance().isClosed());
        assertTrue(Fresco.hasBeenInitialized());
    }

    @Test
    public void firstRunGoesThroughSplashThenSecondLaunchGoesStraightToMain() {
        // A fresh first run must pass through the splash screen before the main screen opens.
        Activity start = start(StartActivity.class, StartActivity.newInstance(RuntimeEnvironment.getApplication()));
        Activity splash = followUntil(start, SplashActivity.class);
        Activity main = followUntil(splash, MainActivity.class);
        main.finish();

        // The main screen serves as the context here, and the first run has already completed, so
        // this launch is expected to skip the splash.
        Activity again = start(StartActivity.class, StartActivity.newInstance(main));
        // Peeking leaves the intent in the queue, so the `getNextStartedActivity` call below still
        // finds it.
        waitFor("the second launch", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunCachesConfigAuthorizesUploadsDownloadsAndQueuesEveryCategory() throws Exception {
        useOwnServer();
        // The bookmark is created on the server before the app starts, so only the first-run
        // download can bring it into the local store.
        post(own.url() + "/api/bookmark/create", "{\"id\":\"b-other\",\"title\":\"Saved elsewhere\",\"url\":\"http://x/1\"}");
        launchUntil(MainActivity.class);
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(own.url() + "/", new Cache<>(ConfigAppPogo.class, app).getCache().domin);
        UserObject user = UserDataManager.getInstance().getUser();
        assertEquals("Ukraine", user.getCountry());
        assertEquals("1", user.getCountryId());
        assertEquals(10L, (long) user.getPackageId());
        // A non-zero user id shows that authorization assigned one.
        assertNotEquals(0L, (long) user.getUserId());
        List<CategoryObject> categories = CategoriesDataManager.getInstance().getCategories();
        JsonArray served = serverCategories();
        int sites = 0;
        // Adds up the server's sites across its categories; categories with 4, 5 and 2 sites give
        // 11, which must equal the local site count.
        for (JsonElement c : served) sites += c.getAsJsonObject().getAsJsonArray("sites").size();
        assertEquals(served.size(), categories.size());
        assertEquals(sites, MagazinesManager.getInstance().getAllSitesCount());
        for (CategoryObject category : categories) {
            // Every downloaded category must have an update entry on the user, and the category id
            // serves as the failure message.
            assertNotNull(category.getId(), user.findCatUpdById(category.getId()));
        }
        waitFor("the bookmark", () -> BookmarksManager.getInstance().getBookmark("b-other") != null);
        Set<String> topics = app.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
                .getStringSet("topics", null);
        // The failure message prints the actual topic set.
        assertTrue(String.valueOf(topics), topics.containsAll(Arrays.asList("global", "test")));

        // A change not sent yet goes up when the splash runs again (as after the crash handler's restart).
        String category = CategoriesDataManager.getInstance().getCategoriesExceptSC().first().getId();
        // Takes the first visible site of the first category other than the showcase.
        String site = MagazinesManager.getInstance().getVisibleSites(category).first().getId();
        // Hides the site locally only. The server still shows it as visible until the splash
        // uploads pending changes.
        MagazinesManager.getInstance().changeVisibleAndPosition(category, site, false);
        followUntil(start(SplashActivity.class, SplashActivity.newInstance(app)), MainActivity.class);
        // The server now holds `visible` false, so running the splash again sent the pending
        // change.
        assertFalse(serverSite(category, site).get("visible").getAsBoolean());
    }

    @Test
    public void theOldAppsStoresAreMovedInOnTheFirstRun() throws Exception {
        useOwnServer();
        Context app = RuntimeEnvironment.getApplication();
        // The earlier app's stores are created before launch, each with its old schema version.
        oldStore(app, "Bookmarks", 1, "create table Bookmarks (url text, logo text, name text, title text, sourceSiteId text)",
                "insert into Bookmarks values ('http://old.example/page', null, 'Old Source', 'An old page', null)");
        oldStore(app, "OpenTabs", 1, "create table OpenTabs (url text, logo blob, name text, title text)",
                "insert into OpenTabs values ('http://old.example/tab', null, 'Old Source', 'An old tab')");
        // This table stores the site hash in a column, and the assertion below looks for 'u-old'
        // in the showcase.
        oldStore(app, "Magazines", 9, "create table Magazines (name text, url text, hash text, background integer, added_from_native integer)",
                "insert into Magazines values ('Old Gazette', 'http://old-gazette.example/', 'u-old', 3, 0)");
        launchUntil(MainActivity.class);
        String showcase = CategoriesDataManager.getInstance().getShowcase().getId();
        // The old Magazines row is expected in the showcase under the id taken from its hash
        // column.
        waitFor("the old showcase site", () -> MagazinesManager.getInstance().getSite(showcase, "u-old") != null);
        waitFor("the old bookmark", () -> BookmarksManager.getInstance().bookmarkExists("http://old.example/page"));
        assertEquals("An old tab", OpenTabsManager.getInstance().getOpenedTabs().first().getTitle());
        // Each old store is marked as moved, so a later start does not move it again.
        for (String name : new String[]{"Bookmarks", "OpenTabs", "Magazines"}) {
            SQLiteDatabase db = app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            // The expected versions after the move are Bookmarks 1 to 2, OpenTabs 1 to 2 and
            // Magazines 9 to 10.
            assertEquals(name, name.equals("Magazines") ? 10 : 2, db.getVersion());
            db.close();
        }
    }

    /** A database of the app's earlier version, as it left it. */
    private static void oldStore(Context app, String name, int version, String... sql) {
        // The statements run in the order given, so the create must come before its insert. The
        // version is set last, and the app reads it to decide whether to move the store.
        SQLiteDatabase db = app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        for (String statement : sql) db.execSQL(statement);
        db.setVersion(version);
        db.close();
    }

    @Test
    public void withoutServerOrCachedConfigTheSplashShowsNoInternet() {
        // Points the app at a local address where the test expects no server to answer.
        System.setProperty(SERVER_PROPERTY, "http://127.0.0.1:1");
        Activity start = start(StartActivity.class, StartActivity.newInstance(RuntimeEnvironment.getApplication()));
        Activity splash = followUntil(start, SplashActivity.class);
        View notice = splash.findViewById(R.id.capNotInternet);
        waitFor("the no-internet notice", () -> notice.getVisibility() == View.VISIBLE);
        // With no config the app cannot authorize, so the user stays unauthorized.
        assertTrue(UserDataManager.getInstance().notAuthorized());
    }

    @Test
    public void firstStartPicksFavouriteSitesIntoTheShowcase() throws Exception {
        // Sets `first_screen_def` from 0 to 1 in config.json so that the favourite picker opens;
        // `useOwnServer` fails if the original text is missing.
        useOwnServer("\"first_screen_def\": 0", "\"first_screen_def\": 1");
        FavoriteSiteActivity pick = launchUntil(FavoriteSiteActivity.class);
        View skip = pick.findViewById(R.id.button_miss);
        View forward = pick.findViewById(R.id.view_forward);
        TextView remains = pick.findViewById(R.id.text_remains_choose);
        RecyclerView list = pick.findViewById(R.id.recycler_view_favorite);
        // The skip button shows before any site is picked.
        assertEquals(View.VISIBLE, skip.getVisibility());

        List<String> picked = new ArrayList<>();
        // The expected "remaining" text after the first and second picks. Null for the third pick
        // means no text is checked, because that pick reaches the required number.
        String[] texts = {pick.getString(R.string.two_source), pick.getString(R.string.one_source), null};
        int position = 0;
        for (String text : texts) {
            // Searches from one past the last pick, so every pick is a different site row; the
            // first search starts at position 1.
            position = nextSite(list, position + 1);
            // The row's tag holds the site id, read before the click changes the row.
            picked.add((String) siteView(list, position).getTag());
            siteView(list, position).performClick();
            if (text != null) assertEquals(text, remains.getText().toString());
        }
        assertEquals(View.VISIBLE, forward.getVisibility());
        assertEquals(View.GONE, skip.getVisibility());
        // Tapping the third pick again deselects it, which drops below the required number and
        // hides forward; the next tap reselects it.
        siteView(list, position).performClick();
        assertEquals(View.GONE, forward.getVisibility());
        siteView(list, position).performClick();
        forward.performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
        // Each picked site must be in the local showcase and, once the upload completes, on the
        // server.
        String showcase = CategoriesDataManager.getInstance().getShowcase().getId();
        for (String id : picked) {
            assertNotNull(id, MagazinesManager.getInstance().getSite(showcase, id));
        }
        waitFor("the showcase on the server", () -> picked.stream().allMatch(id -> serverSite(showcase, id) != null));

        // Opening the picker again and skipping must go to main and leave the showcase's site
        // count as it was.
        FavoriteSiteActivity again = start(FavoriteSiteActivity.class, FavoriteSiteActivity.instantiate(pick));
        long count = MagazinesManager.getInstance().getSitesCount(showcase);
        again.findViewById(R.id.button_miss).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(count, MagazinesManager.getInstance().getSitesCount(showcase));
    }

    @Test
    public void mainScreenShowsCategoryTabsAndTheSelectedTabsFeed() {
        MainActivity main = launchUntil(MainActivity.class);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.view_pager);
        List<CategoryObject> categories = CategoriesDataManager.getInstance().getVisibleCategories();
        // There is one tab per visible category, in the same order and with the category's name as
        // its text.
        assertEquals(categories.size(), tabs.getTabCount());
        for (int i = 0; i < categories.size(); i++) {
            assertEquals(categories.get(i).getName(), tabs.getTabAt(i).getText().toString());
        }
        // The test needs at least three visible categories.
        String third = categories.get(2).getId();
        tabs.getTabAt(2).select();
        waitFor("the third tab's feed", () -> FeedDataManager.getInstance().getFeedCount(third) > 0);
        String title = FeedDataManager.getInstance().getFeed(third).get(0).getTitle();
        assertFalse(title.isEmpty());
        waitFor("the third tab's feed shown", () -> {
            // `instantiateItem` on the current position returns the fragment the pager already
            // holds.
            CategoryFragment shown = (CategoryFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
            // Passes only when the shown fragment belongs to the third category and its view
            // displays the first feed title.
            return third.equals(shown.getArguments().getString(CategoryFragment.CATEGORY_ID_EXTRA))
                    && shows(shown.getView(), title);
        });
    }

    /**
     * Depth-first search for a shown TextView whose text equals `text`. Because `isShown` requires
     * every ancestor to be visible, a hidden subtree never matches.
     */
    private static boolean shows(View view, String text) {
        if (view == null || !view.isShown()) return false;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The adapter position of the next site row from the given one. */
    private static int nextSite(RecyclerView list, int from) {
        while (list.getAdapter().getItemViewType(from) != 3) from++;
        // Returns `from` unchanged when that row is already a site row, which is why callers pass
        // one past the last pick.
        return from;
    }

    private static View siteView(RecyclerView list, int position) {
        // Scrolling first makes the RecyclerView bind a holder for the position. The one-element
        // array lets the lambda hand the found holder out.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor("site row " + position, () -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView;
    }

    /** Points the app at a stand-in server of its own (changes stay there), whose config.json has each text pair replaced. */
    private void useOwnServer(String... configEdits) throws Exception {
        // The path is relative to the test's working directory.
        Path data = Paths.get("stubs/server/data");
        Path copy = Files.createTempDirectory("stubdata");
        // These four data files are copied unchanged; only config.json is rewritten.
        for (String name : new String[]{"catalog.json", "geo.json", "vk.json", "otherApps.json"}) {
            Files.copy(data.resolve(name), copy.resolve(name));
        }
        String config = new String(Files.readAllBytes(data.resolve("config.json")), StandardCharsets.UTF_8);
        // Edits come in pairs, an even index holding the text to find and the next index its
        // replacement; an odd count indexes past the array's end and throws.
        for (int i = 0; i < configEdits.length; i += 2) {
            assertTrue(config.contains(configEdits[i]));
            config = config.replace(configEdits[i], configEdits[i + 1]);
        }
        Files.write(copy.resolve("config.json"), config.getBytes(StandardCharsets.UTF_8));
        // The property is set only while the server starts so that it reads the temporary copy,
        // then it is cleared so later server starts are unaffected.
        System.setProperty("stubserver.data", copy.toString());
        own = StubServer.start();
        System.clearProperty("stubserver.data");
        System.setProperty(SERVER_PROPERTY, own.url());
    }

    @After
    public void restoreServer() {
        // Resets the server address even when a test failed midway, so the next test starts
        // against the shared server.
        System.setProperty(SERVER_PROPERTY, server.url());
        if (own != null) own.stop();
    }

    /** A site of a category as the own stand-in server keeps it, or null. */
    private JsonObject serverSite(String categoryId, String siteId) {
        // Scans categories and then sites linearly, returning null when either id is not found.
        for (JsonElement c : serverCategories()) {
            if (c.getAsJsonObject().get("id").getAsString().equals(categoryId)) {
                for (JsonElement site : c.getAsJsonObject().getAsJsonArray("sites")) {
                    if (site.getAsJsonObject().get("id").getAsString().equals(siteId)) return site.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonArray serverCategories() {
        // Fetches `/api/category` and returns its `objects` array of categories, each carrying a
        // `sites` array.
        return JsonParser.parseString(get(own.url() + "/api/category")).getAsJsonObject().getAsJsonArray("objects");
    }

    private static void post(String url, String json) throws Exception {
        // Writing to the output stream makes the request a POST; the test fails unless the server
        // answers 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    private static String get(String url) {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The `\A` delimiter makes `next()` return the whole body. An empty body makes
            // `next()` throw, and that is rethrown unchecked.
            return s.useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
