/*
 * Search screen for adding sites to one category, whose id arrives as an intent extra. Text typed
 * into the search field is debounced and sent to MagazinesManager.searchSiteServer, and the
 * callback onSearchComplete fills SearchSiteAdapter or shows the empty-result view or the
 * no-internet view. A clear menu item is shown only while the field holds text, and clearing it
 * goes through the same text-change pipeline. Checking a site in the adapter sets the result code
 * CODE_NOTIFY_CHANGE for the caller. The button leaves the search for AddSourceActivity and
 * finishes this screen.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.adapters.SearchSiteAdapter;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.network.pojo.SearchPojo;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchSourceActivity extends BaseNavigationBarActivity {

    /**
     * Intent extra key for the category id; it is written by instantiate and read back in
     * onCreate.
     */
    private static final String CATEGORY_OBJECT_ID_EXTRA = "kCATEGORY_OBJECT_ID";

    /**
     * Result code passed to setResult each time the adapter reports a checked site, so the calling
     * activity can tell that something changed.
     */
    public static final int CODE_NOTIFY_CHANGE = 123456;

    private TextInputEditText mTextSearch;

    private RecyclerView mRecyclerView;

    private View vEmptySearch;

    private Button mButton;

    private SearchSiteAdapter mAdapter;

    private String mCategoryId;

    private MenuItem mClearSearch;

    private View vCapNotInternet;

    private View vContainerCapInternet;

    /**
     * The analytics screen event is sent when the intent is built, before the activity is shown.
     */
    public static Intent instantiate(Context context, String objectCategoryId) {
        Analytics.getInstance().sendScreen("SCREEN_SEARCH");
        Intent intent = new Intent(context, SearchSourceActivity.class);
        intent.putExtra(CATEGORY_OBJECT_ID_EXTRA, objectCategoryId);
        return intent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcast(findViewById(R.id.containerView));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_source);
        setupNavigationBar();
        mTextSearch = findViewById(R.id.editTextSearch);
        mRecyclerView = findViewById(R.id.recycler_view_search_result);
        vEmptySearch = findViewById(R.id.view_empty_search);
        mButton = findViewById(R.id.imageButton);
        mCategoryId = getIntent().getStringExtra(CATEGORY_OBJECT_ID_EXTRA);
        vCapNotInternet = findViewById(R.id.capNotInternet);
        vContainerCapInternet = findViewById(R.id.layout_ll_cap_errors);
        // If the category extra or any looked-up view is missing, setup stops here, so no adapter,
        // text listener or button listener is attached and mAdapter stays null.
        if (isBreack())
            return;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(SearchSourceActivity.this));
        mAdapter = new SearchSiteAdapter(SearchSourceActivity.this, mCategoryId);
        // Each emission sets the same result code again, so repeated checks have no further
        // effect.
        mAdapter.asObsCheckedSite().subscribe(b -> setResult(CODE_NOTIFY_CHANGE));
        mRecyclerView.setAdapter(mAdapter);
        setupKeyBoard();
        // Debounce waits for a 500 ms pause in typing, so typing "abc" quickly issues one search
        // for "abc" rather than three. Debounce emits on a background scheduler, so observeOn is
        // needed before afterTextChangedQuery touches views.
        RxTextView.textChanges(mTextSearch)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::afterTextChangedQuery);
        mButton.setOnClickListener(this::onClickButton);
        mTextSearch.setOnEditorActionListener(this::onEnter);
    }

    private boolean isBreack() {
        return mCategoryId == null
                || mTextSearch == null
                || mRecyclerView == null
                || vEmptySearch == null
                || mButton == null
                || vCapNotInternet == null
                || vContainerCapInternet == null;
    }

    /**
     * Displays the keyboard after a delay
     */
    void setupKeyBoard() {
        // The show-keyboard request is posted to the field and runs on the UI thread 300 ms later.
        mTextSearch.postDelayed(
                () -> {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(mTextSearch, 0);
                },
                300);
    }

    private void onClickButton(View view) {
                Analytics.getInstance().sendEvent("SCREEN_SEARCH", "ADD_SITE_URL_NO_SEARCH_RESULTS");
                startActivity(AddSourceActivity.instantiate(SearchSourceActivity.this, mCategoryId));
                finish();
    }

    /**
     * A null event comes from an IME action button rather than a hardware key. That case hides the
     * keyboard and returns true to consume the action, while a key event returns false and gets
     * default handling.
     */
    private boolean onEnter(TextView v, int actionId, KeyEvent event) {
        if (event == null) {
            InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    private void afterTextChangedQuery(CharSequence editable) {
        // Empty text clears the adapter locally with no server call. mClearSearch is null until
        // onCreateOptionsMenu has run, hence the null checks.
        if (TextUtils.isEmpty(editable.toString())) {
            if (mClearSearch != null)
                mClearSearch.setVisible(false);
            vEmptySearch.setVisibility(View.GONE);
            mAdapter.clear();
        } else {
            if (mClearSearch != null)
                mClearSearch.setVisible(true);
            String query = editable.toString();
            // The query is captured in the callback so onSearchComplete knows which text the
            // results belong to.
            MagazinesManager.getInstance().searchSiteServer(query, result -> onSearchComplete(query, result));
        }
    }

    /**
     * Guards the case where onCreate returned early and left the adapter unset. When offline it
     * shows the no-internet views and leaves the list untouched.
     */
    public void onSearchComplete(String query, @NonNull List<SearchPojo> result) {
        if (mAdapter == null || vEmptySearch == null)
            return;
        if (!HelperUtils.isNetworkConnected()) {
            showCapNotInternet();
            return;
        } else
            hideCapNotInternet();
        // An empty query clears the passed-in list itself and hands the empty list to the adapter.
        if (TextUtils.isEmpty(query)) {
            result.clear();
            vEmptySearch.setVisibility(View.GONE);
            mAdapter.setSearchSites(query, result);
            return;
        }
        // For an empty result only the empty view changes and the adapter keeps its current items.
        // The analytics event carries the query text.
        if (result.isEmpty()) {
            Analytics.getInstance().sendEvent("SCREEN_SEARCH", query, "SHOW_NO_SEARCH_RESULTS");
            vEmptySearch.setVisibility(View.VISIBLE);
        } else {
            vEmptySearch.setVisibility(View.GONE);
            mAdapter.setSearchSites(query, result);
        }
    }

    private void showCapNotInternet() {
        if (vCapNotInternet == null || vContainerCapInternet == null)
            return;
        vCapNotInternet.setVisibility(View.VISIBLE);
        vContainerCapInternet.setVisibility(View.VISIBLE);
    }

    private void hideCapNotInternet() {
        if (vCapNotInternet == null || vContainerCapInternet == null)
            return;
        vCapNotInternet.setVisibility(View.GONE);
        vContainerCapInternet.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_clear_search, menu);
        // The item starts hidden and afterTextChangedQuery toggles it as text appears or
        // disappears.
        mClearSearch = menu.findItem(R.id.item_clear_search);
        mClearSearch.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_clear_search: {
                item.setVisible(false);
                // Setting empty text fires a text change that, after the debounce, reaches the
                // empty branch of afterTextChangedQuery and clears the adapter.
                mTextSearch.setText("");
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
