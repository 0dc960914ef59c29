/*
 * Robolectric tests that drive the kiosk app's editors for categories and sites, its source
 * search, the add-by-address screen and the add-source dialog opened from a web page, then check
 * the tabs, the feed tiles and what the test server returns. User helpers tap rows, drag rows and
 * pick popup entries. Host helpers move activities through pause, stop, restart and resume by
 * reflection, so a covered screen gets its lifecycle calls and its result. Reader helpers flatten
 * views into "[a][b]" strings and reduce GET /api/category to ordered ids. A screen started with
 * open records its request code in a static map, and back reads that code, so back expects a
 * screen that came from open.
 */
package com.dalvivia.appkiosk.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivia.appkiosk.AppTestCase;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.activities.AddSourceActivity;
import com.dalvivia.appkiosk.controller.activities.EditCategoryActivity;
import com.dalvivia.appkiosk.controller.activities.EditSiteActivity;
import com.dalvivia.appkiosk.controller.activities.MainActivity;
import com.dalvivia.appkiosk.controller.activities.SearchSourceActivity;
import com.dalvivia.appkiosk.controller.activities.SplashActivity;
import com.dalvivia.appkiosk.controller.activities.WebViewActivity;
import com.dalvivia.appkiosk.controller.dialog.AddNewSourceDialogFragment;
import com.dalvivia.appkiosk.controller.fragments.CategoryFragment;
import com.dalvivia.appkiosk.model.data_access_layer.FeedObject;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.FeedDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from MainActivity through launchUntil and reaches the server through the
 * inherited server object, waiting with waitFor wherever the app answers asynchronously.
 */
public class EditJobsTest extends AppTestCase {

    /**
     * Category ids as the server lists them and as CategoryFragment receives them in
     * CATEGORY_ID_EXTRA; visible leaves SHOWCASE out of its output.
     */
    private static final String SHOWCASE = "cat_showcase";
    private static final String NEWS = "cat_news";
    private static final String TECH = "cat_tech";

    @Test
    public void categoriesAreReorderedAndHiddenThenTabsAndServerFollow() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        // tabs joins the tab titles in order, so the seed starts with four visible categories.
        assertEquals("[My showcase][News][Sport][Tech]", tabs(main));
        main.findViewById(R.id.edit_categories_clickable).performClick();
        Activity edit = open(main);
        RecyclerView list = edit.findViewById(R.id.recycler_view_edit_category);
        // Going by the asserts, rows 1 to 3 hold News, Sport and Tech: dragging row 1 onto row 2
        // swaps News and Sport, and unticking row 3 hides Tech.
        drag(list, 1, 2);
        click(list, 3, R.id.check_box_visible);
        // Once Tech is unticked, the assert expects its row at adapter position 4 rather than 3.
        assertTrue(texts(list.findViewHolderForAdapterPosition(4).itemView).contains("[Tech]"));
        back(main, edit);

        assertEquals("[My showcase][Sport][News]", tabs(main));
        // visible skips the showcase and every hidden entry, so this string means Sport now comes
        // before News and Tech is not shown.
        waitFor("the new order on the server", () -> "[cat_sport][cat_news]".equals(visible(categories(), null)));
        assertFalse(category(TECH).get("visible").getAsBoolean());

        // Reaches the same editor through the options menu instead of the clickable header.
        shadowOf(main).clickMenuItem(R.id.item_edit_categories);
        edit = open(main);
        assertTrue(edit instanceof EditCategoryActivity);
        list = edit.findViewById(R.id.recycler_view_edit_category);
        // The first tap hides Sport, which brings News up to row 1; the second tap tries to hide
        // News, the last visible category, so the asserts expect the one_category message and a
        // tick that stays on.
        click(list, 1, R.id.check_box_visible);
        click(list, 1, R.id.check_box_visible);
        assertTrue(texts(edit.getWindow().getDecorView()).contains(edit.getString(R.string.one_category)));
        assertTrue(((CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check_box_visible)).isChecked());
        back(main, edit);
        assertEquals("[My showcase][News]", tabs(main));
    }

    @Test
    public void aCategoryHiddenWhileTheLastChangeIsOnItsWayReachesTheServerToo() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        main.findViewById(R.id.edit_categories_clickable).performClick();
        Activity edit = open(main);
        // Holding the reorder PUT keeps the first change in flight while the editor is opened and
        // changed again.
        server.hold("PUT /api/category/reorder");
        click(edit.findViewById(R.id.recycler_view_edit_category), 3, R.id.check_box_visible);
        back(main, edit);
        waitFor("the change on its way", () -> server.holding("PUT /api/category/reorder"));

        shadowOf(main).clickMenuItem(R.id.item_edit_categories);
        edit = open(main);
        // With Tech already hidden, row 2 is Sport, so News is the only visible category left.
        click(edit.findViewById(R.id.recycler_view_edit_category), 2, R.id.check_box_visible);
        server.release("PUT /api/category/reorder");
        // Waits for the local Tech category to be marked in sync, which needs the released answer
        // to have been handled.
        waitFor("the first change's answer", () -> CategoriesDataManager.getInstance().getCategory(TECH).isSync());
        back(main, edit);
        // Both hides must land, not just the one sent before the hold.
        waitFor("both changes on the server", () -> "[cat_news]".equals(visible(categories(), null)));
    }

    @Test
    public void sitesOfACategoryAreReorderedAndHiddenThenFeedAndServerFollow() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        // Page 1 of the pager is News, following the tab order.
        pager(main).setCurrentItem(1);
        waitFor("Morning Post's items", () -> feedSites(NEWS).contains("s103"));
        tile(feed(main, NEWS), "[Add source]").performClick();
        Activity edit = open(main);
        assertTrue(edit instanceof EditSiteActivity);
        RecyclerView list = edit.findViewById(R.id.recycler_view_edit_site);
        // With sites s101 to s104 in rows 1 to 4, dragging row 1 onto row 2 gives s102, s101,
        // s103, s104, and unticking row 3 hides s103.
        drag(list, 1, 2);
        click(list, 3, R.id.check_box_visible_site);
        back(main, edit);

        assertEquals("[City Herald][Daily Chronicle][Kiosk Community]", tiles(feed(main, NEWS)));
        assertFalse(feedSites(NEWS).contains("s103"));
        // Passing s103 as hidden also checks that the server kept it with visible false.
        waitFor("the sites on the server", () -> "[s102][s101][s104]".equals(visible(sites(NEWS), "s103")));
    }

    @Test
    public void aSiteHiddenWhileAnAddedSiteIsOnItsWayReachesTheServerToo() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        pager(main).setCurrentItem(1);
        tile(feed(main, NEWS), "[Add source]").performClick();
        Activity edit = open(main);
        Activity search = searchScreen(edit, "goal");
        RecyclerView results = search.findViewById(R.id.recycler_view_search_result);
        waitFor("the results", () -> results.getChildCount() > 0);
        // The site added from the search stays in flight until release, while a site is hidden in
        // the editor.
        server.hold("PUT /api/site");
        results.getChildAt(0).findViewById(R.id.check_box_visible_site).performClick();
        waitFor("the added site on its way", () -> server.holding("PUT /api/site"));
        back(edit, search);
        // Row 1 is s101, as the last wait expects it hidden.
        click(edit.findViewById(R.id.recycler_view_edit_site), 1, R.id.check_box_visible_site);
        server.release("PUT /api/site");
        waitFor("the added site on the server", () -> visible(sites(NEWS), null).endsWith("[s202]"));
        // A wall-clock deadline 1.5 seconds ahead; waitFor polls until it passes, giving the
        // released answer time to be handled before the editor closes.
        long answered = System.currentTimeMillis() + 1500;
        waitFor("the answer", () -> System.currentTimeMillis() > answered);
        back(main, edit);
        waitFor("the hidden site on the server", () -> "[s102][s103][s104][s202]".equals(visible(sites(NEWS), "s101")));
    }

    @Test
    public void showcaseSitesAreRemovedThenTheEmptyShowcaseButtonPicksNewOnes() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        tile(feed(main, SHOWCASE), "[Add source]").performClick();
        Activity edit = open(main);
        RecyclerView list = edit.findViewById(R.id.recycler_view_edit_site);
        // Each removal moves the next showcase site up to row 1, so three taps on row 1 empty the
        // showcase.
        for (int i = 0; i < 3; i++) {
            click(list, 1, R.id.check_box_visible_site);
        }
        back(main, edit);

        View empty = fragment(main, SHOWCASE).getView().findViewById(R.id.view_empty_showcase);
        waitFor("the empty showcase", empty::isShown);
        waitFor("the emptied showcase on the server", () -> sites(SHOWCASE).size() == 0);
        empty.findViewById(R.id.button_empty_screen).performClick();
        edit = open(main);
        list = edit.findViewById(R.id.recycler_view_edit_site);
        row(list, "City Herald").findViewById(R.id.check_box_visible_site).performClick();
        // Lets the first tick's posted work finish before the second row is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "Morning Post").findViewById(R.id.check_box_visible_site).performClick();
        back(main, edit);

        assertEquals("[City Herald][Morning Post]", tiles(feed(main, SHOWCASE)));
        waitFor("the hidden empty view", () -> !fragment(main, SHOWCASE).getView().findViewById(R.id.view_empty_showcase).isShown());
        // The showcase gets City Herald and Morning Post, s102 and s103 on the server, in the
        // order they were ticked.
        waitFor("the chosen sites on the server", () -> "[s102][s103]".equals(visible(sites(SHOWCASE), null)));
    }

    @Test
    public void sourceIsAddedByAddressAndAUserSourceEditedButNotOffline() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        pager(main).setCurrentItem(1);
        tile(feed(main, NEWS), "[Add source]").performClick();
        Activity edit = open(main);
        // A query with no match shows the empty view, whose imageButton leads to the
        // add-by-address screen.
        Activity search = searchScreen(edit, "zzzz");
        waitFor("the empty view", () -> search.findViewById(R.id.view_empty_search).isShown());
        search.findViewById(R.id.imageButton).performClick();
        // follow is used rather than open because the search screen finishes itself, so no request
        // code is stored and no lifecycle calls are made for it.
        Activity add = follow(search);

        TextView url = add.findViewById(R.id.et_url_source);
        TextView name = add.findViewById(R.id.et_name_source);
        TextInputLayout urlField = add.findViewById(R.id.til_url_source);
        View ready = add.findViewById(R.id.button_ready);
        // Setting a text and then clearing it makes the field see a change to empty, which is what
        // raises the missing-address error.
        url.setText("x");
        url.setText("");
        assertEquals(add.getString(R.string.err_add_url_source), urlField.getError());
        url.requestFocus();
        url.setText("not an address");
        // Moving focus away from the address field is what brings up the invalid-address error.
        name.requestFocus();
        assertEquals(add.getString(R.string.err_valid_url_source), urlField.getError());
        assertFalse(ready.isEnabled());
        url.setText("www.morning-star.com/today");
        assertEquals("Morning-star", name.getText().toString());
        assertTrue(ready.isEnabled());
        ready.performClick();
        // The add screen was not started through open, so it is finished directly and back is
        // applied to the search screen instead.
        add.finish();
        back(edit, search);
        assertNotNull(row(edit.findViewById(R.id.recycler_view_edit_site), "Morning-star"));
        back(main, edit);
        // The new user source shows as a letter tile followed by its name.
        assertTrue(tiles(feed(main, NEWS)).endsWith("[M][Morning-star]"));
        waitFor("the new site on the server", () -> sites(NEWS).toString().contains("\"url\":\"http://www.morning-star.com/today\""));

        pager(main).setCurrentItem(3);
        tile(feed(main, TECH), "[C][Code Weekly]").performLongClick();
        popupItem(R.id.item_edit_source);
        // The long-press popup starts the add screen from main, filled with the source's current
        // name.
        add = open(main);
        name = add.findViewById(R.id.et_name_source);
        assertEquals("Code Weekly", name.getText().toString());
        name.setText("Code Daily");
        ((TextView) add.findViewById(R.id.et_url_source)).setText("https://code-daily.org/");
        add.findViewById(R.id.button_ready).performClick();
        back(main, add);
        assertTrue(tiles(feed(main, TECH)).contains("[C][Code Daily]"));
        // s302 is the Code Weekly source in Tech, now carrying the new address.
        SiteObject site = MagazinesManager.getInstance().getSite(TECH, "s302");
        assertEquals("https://code-daily.org/", site.getUrl());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tile(feed(main, TECH), "[Add source]").performClick();
        edit = open(main);
        shadowOf(edit).clickMenuItem(2); // "Add by address"
        add = open(edit);
        assertTrue(add.findViewById(R.id.layout_not_internet).isShown());
        ((TextView) add.findViewById(R.id.et_url_source)).setText("www.morning-star.com");
        // Offline, a valid address leaves the name empty, with no name filled in from the host.
        assertEquals("", ((TextView) add.findViewById(R.id.et_name_source)).getText().toString());
    }

    @Test
    public void anEditedUserSourceReachesTheServerAtTheNextStart() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        pager(main).setCurrentItem(3);
        tile(feed(main, TECH), "[C][Code Weekly]").performLongClick();
        popupItem(R.id.item_edit_source);
        Activity add = open(main);
        ((TextView) add.findViewById(R.id.et_name_source)).setText("Code Daily");
        ((TextView) add.findViewById(R.id.et_url_source)).setText("https://code-daily.org/");
        add.findViewById(R.id.button_ready).performClick();
        back(main, add);
        // main is finished right after the edit, with no wait for the server, so the check after
        // the relaunch covers an edit sent on the next start.
        main.finish();

        MainActivity again = launchUntil(MainActivity.class);
        waitFor("the edit on the server", () -> sites(TECH).toString().contains("\"title\":\"Code Daily\""));
        pager(again).setCurrentItem(3);
        assertTrue(tiles(feed(again, TECH)).contains("[C][Code Daily]"));
    }

    @Test
    public void searchHighlightsMatchesAndTicksAddOrRemoveSites() throws Exception {
        MainActivity main = launchUntil(MainActivity.class);
        pager(main).setCurrentItem(1);
        tile(feed(main, NEWS), "[Add source]").performClick();
        Activity edit = open(main);
        Activity search = searchScreen(edit, "goal");
        RecyclerView results = search.findViewById(R.id.recycler_view_search_result);
        waitFor("the results", () -> results.getChildCount() > 0);
        assertEquals(1, results.getChildCount());
        // Empty TextViews flatten to "[]", which the replace drops before comparing.
        assertEquals("[Goal Today][Sport]", texts(results.getChildAt(0)).replace("[]", ""));
        Spanned found = (Spanned) ((TextView) results.getChildAt(0).findViewById(R.id.text_view_source_name)).getText();
        ForegroundColorSpan span = found.getSpans(0, found.length(), ForegroundColorSpan.class)[0];
        // The first ForegroundColorSpan must cover exactly the matched part of the name, compared
        // with its case as shown.
        assertEquals("Goal", found.subSequence(found.getSpanStart(span), found.getSpanEnd(span)).toString());

        View tick = results.getChildAt(0).findViewById(R.id.check_box_visible_site);
        tick.performClick();
        waitFor("the added site on the server", () -> visible(sites(NEWS), null).endsWith("[s202]"));
        tick.performClick();
        // Unticking removes the site locally at once, even though s202 had already reached the
        // server.
        assertTrue(MagazinesManager.getInstance().getSiteVisible(NEWS, "s202") == null);
        ((TextView) search.findViewById(R.id.editTextSearch)).setText("arena");
        waitFor("another result", () -> texts(results).contains("[Sport Arena]"));
        results.getChildAt(0).findViewById(R.id.check_box_visible_site).performClick();
        ((TextView) search.findViewById(R.id.editTextSearch)).setText("code weekly");
        waitFor("a site that is not native", () -> texts(results).contains("[Code Weekly]"));
        // Code Weekly is a user source, so its result shows the user logo block.
        assertTrue(results.getChildAt(0).findViewById(R.id.rl_user_logo).isShown());

        ((TextView) search.findViewById(R.id.editTextSearch)).setText("zzzz");
        waitFor("the empty view", () -> search.findViewById(R.id.view_empty_search).isShown());
        search.findViewById(R.id.imageButton).performClick();
        // peekNextStartedActivity reads the started intent without taking it off the queue.
        Intent next = shadowOf(search).peekNextStartedActivity();
        assertEquals(AddSourceActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(search.isFinishing());
        back(edit, search);
        back(main, edit);
        // Sport Arena, ticked earlier, is s201; its feed items must show up in News.
        waitFor("the added site's items in the feed", () -> feedSites(NEWS).contains("s201"));
        // s202 must end hidden on the server, and s201 must be the last visible entry.
        waitFor("the removed site on the server", () -> visible(sites(NEWS), "s202").endsWith("[s201]"));
    }

    @Test
    public void pageFromOutsideIsAddedToTheChosenCategories() throws Exception {
        // A first launch of MainActivity comes before the outside link.
        launchUntil(MainActivity.class).finish();
        String page = "https://www.example-gazette.com/today.html";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
        // The manifest must send VIEW links for this page to SplashActivity.
        String handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), handler);
        link.setClassName(RuntimeEnvironment.getApplication(), handler);
        WebViewActivity web = followUntil(start(SplashActivity.class, link), WebViewActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem plus = ((Toolbar) web.findViewById(R.id.toolbar)).getMenu().findItem(R.id.item_add_plus);
        assertTrue(plus.isVisible());

        shadowOf(web).clickMenuItem(R.id.item_add_plus);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) web.getSupportFragmentManager()
                .findFragmentByTag(AddNewSourceDialogFragment.DIALOG)).getDialog();
        RecyclerView categories = dialog.findViewById(R.id.recycler_view_dialog_new_source);
        Button ready = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // In the category dialog, row 0 My showcase starts ticked, so ready is enabled at once.
        assertEquals("[My showcase]", texts(categories.getChildAt(0)));
        assertTrue(ready.isEnabled());
        categories.getChildAt(0).findViewById(R.id.check_box_item).performClick();
        // With no category ticked, ready is disabled.
        assertFalse(ready.isEnabled());
        assertEquals("[News]", texts(categories.getChildAt(2)));
        categories.getChildAt(2).findViewById(R.id.view_clickable).performClick();
        assertTrue(ready.isEnabled());
        ready.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Once the page has been added, the plus item is hidden.
        assertFalse(plus.isVisible());
        waitFor("the page as a site of News", () -> sites(NEWS).toString().contains("\"url\":\"" + page + "\""));
        assertFalse(sites(SHOWCASE).toString().contains(page));
    }

    @Test
    public void theAddSourceDialogStillAddsThePageAfterTheScreenTurns() {
        launchUntil(MainActivity.class).finish();
        String page = "https://www.example-gazette.com/today.html";
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page)).setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        // This time the link passes through to MainActivity, and the WebViewActivity it starts is
        // built with a controller so it can be recreated.
        Activity main = followUntil(start(SplashActivity.class, link), MainActivity.class);
        ActivityController<WebViewActivity> turning = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(turning.get()).clickMenuItem(R.id.item_add_plus);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate rebuilds the activity as on a configuration change; the dialog must come back
        // under the same fragment tag.
        WebViewActivity web = turning.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) web.getSupportFragmentManager()
                .findFragmentByTag(AddNewSourceDialogFragment.DIALOG)).getDialog();
        RecyclerView categories = dialog.findViewById(R.id.recycler_view_dialog_new_source);
        assertEquals("[News]", texts(categories.getChildAt(2)));
        categories.getChildAt(2).findViewById(R.id.view_clickable).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the page as a site of News", () -> sites(NEWS).toString().contains("\"url\":\"" + page + "\""));
    }

    // ---- the user's part ----

    /** Opens the search from the site editor and types the query. */
    static Activity searchScreen(Activity edit, String query) {
        shadowOf(edit).clickMenuItem(1); // "Search for a site"
        Activity search = open(edit);
        assertTrue(search instanceof SearchSourceActivity);
        ((TextView) search.findViewById(R.id.editTextSearch)).setText(query);
        return search;
    }

    /**
     * position is an adapter position and the row must be laid out, as
     * findViewHolderForAdapterPosition returns null otherwise; idling runs the work the tap posts.
     */
    static void click(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the row at {@code from} onto the row at {@code to} and drops it, through the list's ItemTouchHelper. */
    static void drag(RecyclerView list, int from, int to) throws Exception {
        // attachToRecyclerView registers an ItemTouchHelper as an item decoration, so it is found
        // there; if several are present, the last one wins.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        // The callback field is private, and calling its onMove directly stands in for the finger
        // movement that a real drag would deliver.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        RecyclerView.ViewHolder source = list.findViewHolderForAdapterPosition(from);
        helper.startDrag(source);
        ((ItemTouchHelper.Callback) callback.get(helper)).onMove(list, source, list.findViewHolderForAdapterPosition(to));
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP event ends the drag, so the helper runs its drop handling.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry with this id in the popup menu on screen. */
    static void popupItem(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Window roots are scanned from the last one added, where a freshly shown popup sits.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            ListView menu = list(WindowManagerGlobal.getInstance().getRootView(names[i]));
            for (int p = 0; menu != null && p < menu.getCount(); p++) {
                if (((MenuItem) menu.getItemAtPosition(p)).getItemId() == id) {
                    // A null view is passed because only the position and id reach the menu's item
                    // click handling.
                    menu.performItemClick(null, p, menu.getItemIdAtPosition(p));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup entry " + id);
    }

    /**
     * Depth-first search returning the first ListView under v, or null if there is none.
     */
    static ListView list(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = list(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // ---- the host's part ----

    private static final Map<Activity, Integer> requestCodes = new HashMap<>();

    /** Starts the screen that {@code caller} asked for; it covers the caller, which stops. */
    static Activity open(Activity caller) {
        // A screen started with a plain startActivity reports a negative request code, so back
        // delivers it no result.
        int requestCode = shadowOf(caller).getNextStartedActivityForResult().requestCode;
        Activity next = follow(caller);
        assertNotNull("a started screen", next);
        requestCodes.put(next, requestCode);
        // The caller is paused and then stopped, as a screen covered by another one would be.
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "covered"));
        return next;
    }

    /** Closes {@code screen} and brings back {@code caller}, with the screen's result when it was asked for one. */
    static void back(Activity caller, Activity screen) {
        screen.finish();
        // The caller restarts, gets onActivityResult when a result was asked for, then resumes,
        // matching the platform's order where a result arrives before onResume.
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "performRestart", ClassParameter.from(boolean.class, true));
        if (requestCodes.get(screen) >= 0) {
            shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, caller, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        // Runs whatever the resumed caller posted, such as refreshed tabs or feeds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- what the user sees ----

    static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.view_pager);
    }

    static String tabs(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) b.append('[').append(tabs.getTabAt(i).getText()).append(']');
        return b.toString();
    }

    static CategoryFragment fragment(MainActivity main, String categoryId) {
        // The one-element array carries the match out of the lambda; if several fragments match,
        // the last one found wins.
        CategoryFragment[] found = new CategoryFragment[1];
        waitFor("the page of " + categoryId, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Only a fragment with a view counts, since its feed list is read from that view.
                if (f instanceof CategoryFragment && f.getView() != null
                        && categoryId.equals(f.getArguments().getString(CategoryFragment.CATEGORY_ID_EXTRA))) {
                    found[0] = (CategoryFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static RecyclerView feed(MainActivity main, String categoryId) {
        return fragment(main, categoryId).getView().findViewById(R.id.recycler_view);
    }

    /** The shown row whose texts contain this text, once it shows. */
    static View tile(RecyclerView list, String text) {
        View[] found = new View[1];
        // Polls until a laid-out row contains the text, then returns that row.
        waitFor("a row " + text, () -> (found[0] = row(list, text)) != null);
        return found[0];
    }

    /**
     * Looks only at children currently laid out, not at every adapter item, and returns the first
     * match or null.
     */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The texts of the feed's site tiles, in order. */
    static String tiles(RecyclerView feed) {
        // Idling first lets pending adapter updates reach the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < feed.getChildCount(); i++) {
            // Only rows whose holder class is SiteViewHolder count, so other rows of the feed are
            // skipped.
            if (feed.getChildViewHolder(feed.getChildAt(i)).getClass().getSimpleName().equals("SiteViewHolder")) b.append(texts(feed.getChildAt(i)));
        }
        return b.toString();
    }

    static List<String> feedSites(String categoryId) {
        List<String> ids = new ArrayList<>();
        // Site ids of the local feed items, one per item, so a site can appear several times.
        for (FeedObject f : FeedDataManager.getInstance().getFeed(categoryId)) ids.add(f.getSiteId());
        return ids;
    }

    /**
     * Depth-first, each shown TextView becomes "[text]", so an empty one gives "[]" and hidden
     * views give nothing.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.isShown()) b.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    // ---- what the server holds (GET /api/category) ----

    static List<JsonObject> categories() {
        List<JsonObject> list = new ArrayList<>();
        // A fresh GET on each call, so polling sees the server's current state; the whole body is
        // read as UTF-8.
        try (java.io.InputStream in = new java.net.URL(server.url() + "/api/category").openStream()) {
            String json = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            for (JsonElement e : new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("objects")) list.add(e.getAsJsonObject());
        } catch (java.io.IOException e) {
            // IOException is rethrown unchecked so waitFor lambdas can call this.
            throw new RuntimeException(e);
        }
        return list;
    }

    static JsonObject category(String id) {
        // First category with this id, or null if the server has none.
        for (JsonObject c : categories()) if (c.get("id").getAsString().equals(id)) return c;
        return null;
    }

    static List<JsonObject> sites(String categoryId) {
        List<JsonObject> list = new ArrayList<>();
        // Fails with a NullPointerException when the category is absent from the server.
        for (JsonElement e : category(categoryId).getAsJsonArray("sites")) list.add(e.getAsJsonObject());
        return list;
    }

    /** Ids of the visible entries but the showcase and {@code hidden}, by order; {@code hidden} must be there, hidden. */
    static String visible(List<JsonObject> entries, String hidden) {
        // Sorts the caller's list in place by "order"; List.sort is stable, so ties keep the
        // server's order.
        entries.sort((a, b) -> Integer.compare(a.get("order").getAsInt(), b.get("order").getAsInt()));
        StringBuilder b = new StringBuilder();
        boolean hiddenSeen = hidden == null;
        for (JsonObject e : entries) {
            String id = e.get("id").getAsString();
            // An entry without a "visible" field counts as shown.
            boolean shown = !e.has("visible") || e.get("visible").getAsBoolean();
            if (id.equals(hidden)) hiddenSeen = !shown;
            else if (shown && !id.equals(SHOWCASE)) b.append('[').append(id).append(']');
        }
        // When hidden is given but missing or still shown, a message comes back that no expected
        // string equals, so waitFor keeps polling; for example s101 at order 2 hidden and s102 at
        // order 1 shown, with hidden s101, give "[s102]".
        return hiddenSeen ? b.toString() : "hidden " + hidden + " not hidden";
    }
}
