/*
 * Lets the user add a site to a category, or edit an existing one, through a URL field and a name
 * field. Text watchers validate both fields as they change and enable the Ready button only when
 * both are filled and free of errors; a valid URL also fills an empty name from its domain. Ready
 * creates the site or commits the edit through MagazinesManager, marks the category as changed,
 * returns CODE_NOTIFY_CHANGE as the result code and finishes. Edit mode is chosen when a non-empty
 * site id comes in the intent and that site is found; both fields are then prefilled.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.data_access_layer.SiteObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.CategoriesDataManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.NetworkUtils;
import com.dalvivia.appkiosk.model.utils.StringUtils;

import java.util.Arrays;

public class AddSourceActivity extends BaseNavigationBarActivity {

    private static final String CATEGORY_OBJECT_ID_EXTRA = "kCATEGORY_OBJECT_ID";
    private static final String SITE_OBJECT_ID_EXTRA = "kSITE_OBJECT_ID";

    /**
     * Passed to setResult, so the caller receives it as the result code, not as a request code.
     */
    public static final int CODE_NOTIFY_CHANGE = 898989;

    private Button mButtonReady;
    private TextInputEditText mTextUrl;
    private TextInputEditText mTextName;
    private ImageView mButtonClearUrl;
    private ViewGroup mLayoutRoot;

    private TextInputLayout mLayoutNameSource;
    private TextInputLayout mLayoutUrlSource;

    private String mCategoryId;

    /**
     * Set only by configTypeMode, when the site named in the intent exists. It selects between
     * creating a site and editing it on Ready.
     */
    private boolean mOnEditMode = false;

    private String mSiteId;

    public static Intent instantiate(Context context, String categoryId) {
        // An empty site id makes configTypeMode skip the lookup, so this overload always opens in
        // add mode.
        return instantiate(context, "", categoryId);
    }

    public static Intent instantiate(Context context, String siteId, String categoryId) {
        Analytics.getInstance().sendScreen("add_new_source_screen");
        Intent intent = new Intent(context, AddSourceActivity.class);
        intent.putExtra(CATEGORY_OBJECT_ID_EXTRA, categoryId);
        intent.putExtra(SITE_OBJECT_ID_EXTRA, siteId);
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
        setContentView(R.layout.actyvity_add_source);
        setupNavigationBar();
        setupToolbarElevation();
        // Without a network, the not-connected view is shown and setup stops here, before any
        // field or listener is bound.
        if (networkNoConnected()) return;

        mCategoryId = getIntent().getStringExtra(CATEGORY_OBJECT_ID_EXTRA);
        mSiteId = getIntent().getStringExtra(SITE_OBJECT_ID_EXTRA);
        mButtonReady = (Button) findViewById(R.id.button_ready);
        mTextUrl = (TextInputEditText) findViewById(R.id.et_url_source);
        mTextName = (TextInputEditText) findViewById(R.id.et_name_source);
        mLayoutNameSource = (TextInputLayout) findViewById(R.id.til_name_source);
        mLayoutUrlSource = (TextInputLayout) findViewById(R.id.til_url_source);
        mButtonClearUrl = (ImageView) findViewById(R.id.button_clear_site_url);
        mLayoutRoot = (ViewGroup) findViewById(R.id.layout_root);
        // A missing category id or any missing view also stops setup, which leaves the form
        // without listeners.
        if (isBreak()) return;

        mButtonReady.setOnClickListener(this::onClickButtonReady);
        mButtonClearUrl.setOnClickListener(this::onClickClearUrl);
        // The clear button is hidden at the start; validationUrl shows it only while the URL is
        // non-empty but invalid.
        mButtonClearUrl.setVisibility(View.GONE);
        // The watchers are attached before the edit-mode prefill so that the prefilled text is
        // validated and can enable Ready.
        mTextUrl.addTextChangedListener(createWatcherUrl());
        mTextName.addTextChangedListener(createWatcherName());

        // True only when a site id was given but no matching site exists; the keyboard and the
        // remaining listeners are then skipped.
        if (configTypeMode()) return;
        setupKeyboard();

        mTextName.setOnEditorActionListener(this::onEnter);
        // Leaving the URL field validates it with onErrorUrl true, which is the only path that
        // shows the invalid-format error.
        mTextUrl.setOnFocusChangeListener(this::triggerError);
    }

    private boolean networkNoConnected() {
        if (!NetworkUtils.isNetworkConnected()) {
            View noInternetView = findViewById(R.id.layout_not_internet);
            if (noInternetView != null) {
                noInternetView.setVisibility(View.VISIBLE);
                Analytics.getInstance().sendEvent("add_new_source_screen", "not_internet");
            }
            return true;
        }
        return false;
    }

    private boolean isBreak() {
        return mCategoryId == null
                || mButtonReady == null
                || mTextUrl == null
                || mTextName == null
                || mLayoutNameSource == null
                || mLayoutUrlSource == null
                || mButtonClearUrl == null
                || mLayoutRoot == null;
    }

    @NonNull
    private TextWatcher createWatcherUrl() {
        return new CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // While typing, onErrorUrl is false, so an invalid format disables Ready without
                // showing an error message.
                validationUrl(s, false);
            }
        };
    }

    @NonNull
    private TextWatcher createWatcherName() {
        return new CustomTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty name sets the error and disables Ready. A non-empty name clears the
                // error but enables Ready only if the URL side also passes.
                if (s.toString().isEmpty()) {
                    mLayoutNameSource.setError(getString(R.string.err_name_source));
                    mButtonReady.setEnabled(false);
                } else {
                    mLayoutNameSource.setError(null);
                    activateButtonReady();
                }
            }
        };
    }

    private boolean configTypeMode() {
        if (!TextUtils.isEmpty(mSiteId)) {
            SiteObject site = MagazinesManager.getInstance().getSite(mCategoryId, mSiteId);
            if (site == null) return true;
            // The URL is set first, and its watcher fills the still-empty name from the domain.
            // The next line then replaces that name with the stored source name.
            mTextUrl.setText(site.getUrl());
            mTextName.setText(site.getSource());
            mOnEditMode = true;
            return false;
        }
        return false;
    }


    private void setupKeyboard() {
        // Requests the soft keyboard for the URL field 300 ms later, posted through the field's
        // message queue.
        mTextUrl.postDelayed(() -> {
            InputMethodManager keyboard = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(mTextUrl, 0);
        }, 300);
    }

    private void validationUrl(Editable s, boolean onErrorUrl) {
        // Three cases: empty, non-empty but invalid, and valid. A layout transition starts only
        // when the clear button's visibility is about to change, so that change animates;
        // TransitionManager needs API 19 (KITKAT).
        if (s == null || s.toString().isEmpty()) {
            if (mButtonClearUrl.getVisibility() != View.GONE && Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(mLayoutRoot);
            }
            mLayoutUrlSource.setError(getString(R.string.err_add_url_source));
            mButtonClearUrl.setVisibility(View.GONE);
            mButtonReady.setEnabled(false);

        } else if (!StringUtils.isValidUrl(s.toString())) {
            if (mButtonClearUrl.getVisibility() != View.VISIBLE && Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(mLayoutRoot);
            }
            if (onErrorUrl) {
                mLayoutUrlSource.setError(getString(R.string.err_valid_url_source));
            }
            mButtonClearUrl.setVisibility(View.VISIBLE);
            mButtonReady.setEnabled(false);

        } else {
            if (mButtonClearUrl.getVisibility() != View.GONE && Build.VERSION.SDK_INT >= Build
                    .VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(mLayoutRoot);
            }
            // setTextNameSource may fire the name watcher while the URL error is still set. Ready
            // is therefore enabled by the activateButtonReady call below, after that error is
            // cleared.
            String domain = StringUtils.extractDomainUrl(s.toString());
            if (domain != null) {
                setTextNameSource(domain);
            }
            mLayoutUrlSource.setError(null);
            activateButtonReady();
            mButtonClearUrl.setVisibility(View.GONE);
        }
    }

    private void activateButtonReady() {
        // Only ever enables the button. Disabling is left to the callers, and each of them
        // disables Ready in its own failing cases.
        if (mLayoutNameSource.getError() == null
                && mLayoutUrlSource.getError() == null
                && mTextName.getText() != null
                && !mTextName.getText().toString().isEmpty()
                && mTextUrl.getText() != null
                && !mTextUrl.getText().toString().isEmpty()) {
            mButtonReady.setEnabled(true);
        }
    }

    private void setTextNameSource(String domain) {
        // An existing name is never overwritten by the domain.
        if (mTextName.getText() == null || mTextName.getText().toString().isEmpty()) {
            String nameSource = extractNameSource(domain);
            mTextName.setText(firstUpperCase(nameSource));
        }
    }

    @NonNull
    private String extractNameSource(@NonNull String domain) {
        String s = domain.replace("www.", "");
        int indexDot = s.indexOf(".");
        if (indexDot != -1) {
            return s.substring(0, indexDot);
        }
        return "";
    }

    @NonNull
    public String firstUpperCase(String word) {
        if (word == null || word.isEmpty()) return "";
        // toUpperCase uses the default locale.
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    private void triggerError(View v, boolean hasFocus) {
        if (!hasFocus) {
            validationUrl(((TextView) v).getEditableText(), true);
        }
    }

    private boolean onEnter(TextView textView, int actionId, KeyEvent keyEvent) {
        // A null key event comes from the keyboard's action button: the keyboard is hidden and the
        // action is consumed. A hardware key event returns false, so default handling goes on.
        if (keyEvent == null) {
            InputMethodManager in = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(textView.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }
        return false;
    }

    private void onClickClearUrl(View v) {
        // Emptying the field fires the URL watcher, which sets the empty-URL error and disables
        // Ready.
        mTextUrl.setText("");
    }

    private void onClickButtonReady(View v) {
        String sourceUrl = mTextUrl.getText().toString();
        // The result of concatSingleHttp, not the raw text, is what goes to analytics and to the
        // manager.
        String concatSingleHttp = StringUtils.concatSingleHttp(sourceUrl);
        Analytics.getInstance().sendEvent("add_new_source_screen", concatSingleHttp, "ADD_SITE_URL_DONE");

        detectTypeMode(concatSingleHttp);

        // The category is marked as changed before the result is set and the activity finishes.
        CategoriesDataManager.getInstance().addChangeId(mCategoryId);
        setResult(CODE_NOTIFY_CHANGE);
        finish();
    }

    private void detectTypeMode(String concatSingleHttp) {
        if (!mOnEditMode) {
            MagazinesManager.getInstance().createNewUserSite(Arrays.asList(mCategoryId), mTextName.getText().toString(), concatSingleHttp);
        } else {
            MagazinesManager.getInstance().editSiteCommit(mCategoryId, mSiteId, mTextName.getText().toString(), concatSingleHttp);
        }
    }

    /**
     * Gives empty implementations, so each watcher above overrides only afterTextChanged.
     */
    private abstract class CustomTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
