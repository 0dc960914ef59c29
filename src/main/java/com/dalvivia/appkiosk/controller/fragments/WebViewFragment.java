/*
 * Shows one open tab's page in a WebView and runs the browser controls around it: progress bar,
 * error panel, pull-to-refresh, overflow-menu navigation and bookmark buttons, text-size panel,
 * link context menu and an ad block. onCreateView looks up the tab by the id that instantiate
 * stored, configures the WebView from the "Kiosk" preferences and loads the tab's URL. If no tab
 * is found, it returns the bare layout and leaves the WebView and most views unset. The anonymous
 * WebViewClient turns page-start, page-finish and error callbacks into pageDownloadingStarted and
 * pageLoaded, which share the flags mLoadedSuccessfulNetPage, mErrorsCount and mCurrentPageState.
 * A private stack of visited URLs backs onKeyDown's fallback, which loads an earlier URL itself
 * when going back in the WebView starts no new load.
 */
package com.dalvivia.appkiosk.controller.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.controller.Newsstand;
import com.dalvivia.appkiosk.controller.activities.BookmarksActivity;
import com.dalvivia.appkiosk.controller.activities.WebViewActivity;
import com.dalvivia.appkiosk.controller.mvp.presenres.WebViewPresenter;
import com.dalvivia.appkiosk.controller.mvp.presenres.WebViewPresenter.TxtConstant;
import com.dalvivia.appkiosk.controller.mvp.views.WebViewView;
import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;
import com.dalvivia.appkiosk.model.data_access_layer.managers.BookmarksManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.data_access_layer.managers.OpenTabsManager;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.HelperUtils;
import com.dalvivia.appkiosk.model.utils.MyLog;
import com.dalvivia.appkiosk.model.utils.NetworkUtils;
import com.dalvivia.appkiosk.model.utils.StringUtils;
import com.dalvivia.appkiosk.model.utils.VideoEnabledWebChromeClient;
import com.dalvivia.appkiosk.view.CustomWebViewScrollListener;
import com.dalvivia.appkiosk.view.LockableScrollView;
import com.dalvivia.appkiosk.view.OverflowWebView;
import com.dalvivia.appkiosk.view.WebPageError;
import com.dalvivia.appkiosk.view.WebViewSwipeToRefreshLayout;

import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements WebViewView so the presenter can reach setupAdBlock and getContext, and
 * OverflowWebView.Callback so the overflow menu's buttons land in the onClick... methods below;
 * instances are meant to come from instantiate, because onCreateView reads the tab id from the
 * arguments bundle.
 */
public class WebViewFragment extends Fragment implements WebViewView, OverflowWebView.Callback {

    /**
     * Handed to the activity's chrome client in initWebView as a reference to onProgressChanged,
     * so progress reported by the page can only push the bar forward.
     */
    public interface ProgressLoadCallback {
        void onProgressChanged(int progress);
    }

    public static final String TAG = "Merov";
    /**
     * canGoBack and canGoForward treat a neighbouring history entry with this URL as not
     * navigable.
     */
    private static final String ABOUT_BLANK = "about:blank";
    /**
     * Key under which the context-menu intents carry the link URL from onCreateContextMenu to
     * onContextItemSelected.
     */
    private static final String EXTRA_URL = "EXTRA_URL";
    /**
     * Set on both context-menu intents; onContextItemSelected dispatches on the item id and reads
     * only the URL extra.
     */
    private static final String ACTION_BROWSER_CONTEXT_MENU = "ACTION_BROWSER_OPEN";
    /**
     * Item ids for the two link actions; onContextItemSelected switches on them, and any other id
     * falls through to the superclass.
     */
    private static final int ACTION_ID_CONTEXT_MENU_OPEN_TAB = 1111;
    private static final int ACTION_ID_CONTEXT_MENU_COPY_LINK = 2222;
    /**
     * Argument keys written by instantiate; this class reads the tab id in onCreateView and only
     * writes the removal flag, clearing it before the bookmarks and kiosk menu items finish the
     * activity.
     */
    public static final String OPEN_TAB_ID_EXTRA = "kOPEN_TAB_ID_EXTRA";
    public static final String REMOVE_TAB_AFTER_CLOSING_EXTRA = "kRemoveTabAfterClosing";
    /**
     * Enum описывает варианты загрузки Web страниц
     */
    private enum WebPageLoadingState {
        /**
         * switchWebViewGag has no branch for STATE_DEFAULT, so passing it to pageLoaded leaves the
         * error panel as it already was.
         */
        STATE_DEFAULT,              // начало загрузки (старт экрана) ошибок нет
        STATE_ERROR_404,            // при загрузке произошла ошибка 404
        STATE_ERROR_CONNECTION,     // при загрузке произошла ошибка нет связи с интернетом
        STATE_NORMAL                // после загрузки часть данных получилось загрузить (успешное отображение экрана)
    }

    /**
     * Evaluated once when the class loads; on tablets initToolbar swaps the up arrow for a close
     * icon.
     */
    private static final boolean IS_TABLET = HelperUtils.isTablet();
    public static final String WEBVIEW_LOAD_COUNT_KEY = "webview_load_count";

    /**
     * In full-site mode, an original URL matching this pattern is reloaded as it is, without the
     * mobile-to-full host rewrite that updateSettings otherwise tries.
     */
    private static final String HARD_URL = "https?://(m\\.|www\\.)?((huffingtonpost\\.com)|(huffpost\\.com)|(echo\\.msk\\.ru)).*";
    /**
     * Static, so shared by every instance; written back as the user agent when onPageStarted or
     * updateSettings drop the desktop agent.
     */
    private static String sDefaultUserAgent = null;
    /**
     * Desktop user agent used for full-site mode and for the host checked in onPageStarted;
     * equality with the current agent string is how both places tell whether it is active.
     */
    private static final String PC_USER_AGENT = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
    /**
     * Comes from ActivityCallback; when no callback was set before onCreateView it stays null,
     * full-screen checks report false and pauseVideo does nothing.
     */
    private VideoEnabledWebChromeClient mWebChromeClient;
    private ViewGroup mProgressBarContainer;
    private ProgressBar mProgressBar;
    /**
     * Either the WebView inside the scroll container or the one outside it, chosen in initWebView;
     * null when the tab id has no open tab.
     */
    private WebView mWebView;
    /**
     * Preference keys read by index: 0 is full-site mode, 1 blocks network images and 2 switches
     * JavaScript off, as wired in initWebView, onClickItemMenu and updateSettings.
     */
    private String[] mSharedPreferencesTitles;

    private View mRootView;

    /**
     * Set by onKeyDown right after goBack; onLoadResource and onPageStarted clear it, so if it is
     * still set 250 ms later the back press started no load and the URL stack fallback runs.
     */
    private boolean mNeedLoadUrlInsteadBackstack;
    /**
     * Set by the WebView's layout listener and cleared by onKeyDown; the second delayed check in
     * onKeyDown falls back to the URL stack only if no layout happened meanwhile.
     */
    private boolean mIsLayoutRefreshed;
    /**
     * Must be set through setActivityCallback before onCreateView, otherwise the WebView gets no
     * chrome client.
     */
    private ActivityCallback mActivityCallback;
    /**
     * True once a page finished without error; cleared at every page start and by a handled error.
     * It gates canRefresh and makes handleError ignore failures after a good load.
     */
    private boolean mLoadedSuccessfulNetPage = false;
    /**
     * Raised by each handled error and reset to zero when a page finishes well; pageLoaded reads
     * it to pick its branch.
     */
    private int mErrorsCount = 0;
    /**
     * Key into OpenTabsManager for title updates, screenshots, new tabs and bookmarks.
     */
    private String mOpenTabId;
    /**
     * The tab's first URL; initWebView picks the WebView by it and handleError only reacts to
     * failures that reduce to it through cutUrl.
     */
    private String mMainUrl;
    /**
     * Holds the state chosen by the last handled error; a successful finish passes STATE_NORMAL
     * directly without changing it, and error finishes reuse it.
     */
    private WebPageLoadingState mCurrentPageState = WebPageLoadingState.STATE_DEFAULT;
    /**
     * Snapshot taken in onCreateView, used for the share title fallback; bookmark and context-menu
     * code fetch the tab again from the manager instead.
     */
    private OpenTabObject mOpenTabObject;
    private WebViewSwipeToRefreshLayout mSwipeToRefreshLayout;
    private OverflowWebView mOverflowWebView;
    /**
     * Stores the tab id and the removal flag in the arguments bundle; setRetainInstance in
     * onCreate keeps this same instance, and so these arguments, across configuration changes.
     */
    public static WebViewFragment instantiate(String openTabId, boolean removeTabAfterClosing) {
        WebViewFragment result = new WebViewFragment();
        Bundle extrasBundle = new Bundle();
        extrasBundle.putString(OPEN_TAB_ID_EXTRA, openTabId);
        extrasBundle.putBoolean(REMOVE_TAB_AFTER_CLOSING_EXTRA, removeTabAfterClosing);
        result.setArguments(extrasBundle);
        return result;
    }

    /**
     * The intent only carries the URL: setIntent on a menu item lets onContextItemSelected read it
     * back with getStringExtra.
     */
    private static Intent createIntent(String action, String data) {
        Intent rVal = new Intent();
        rVal.setAction(action);
        rVal.putExtra(EXTRA_URL, data);
        return rVal;
    }

    /**
     * Returns the host activity, so every getContext call in this class means the activity and
     * yields null once the fragment is detached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as the counters and throttle times across configuration changes while
        // the view is rebuilt; onCreateView still recreates the presenter, URL stack and client.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView's history goes into the saved state bundle. A fragment without an open tab
        // has no WebView.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    /**
     * Builds the view in a fixed order: presenter and URL stack first because client callbacks use
     * them, overflow menu and preference titles before initWebView reads them, then toolbar,
     * progress bar, error panel and pull-to-refresh. Without an open tab it returns right after
     * the lookup.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MyLog.d(TAG, "onCreateView: ");
        mRootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        mPresenter = new WebViewPresenter();
        // Each new view gets its own presenter bound to this fragment, which later calls back into
        // setupAdBlock.
        mPresenter.onCreate(this);

        mUrlBackStack = new Stack<>();
        // The view brings a new WebView, whose history starts anew: its client must count it anew.
        mWebViewClient = null;

        mAdViewContainer = (LinearLayout) mRootView.findViewById(R.id.ad_view_conteiner);
        ViewGroup videoContainer = (ViewGroup) mRootView.findViewById(R.id.videoContainer);

        mOverflowWebView = createOverflowMenu();
        mOverflowWebView.setCallback(this);

        // Loaded before initWebView, which indexes this array for the image and JavaScript
        // settings.
        mSharedPreferencesTitles = getResources().getStringArray(R.array.sliding_menu_checkbox_state_preferences);
        SharedPreferences sharedPreferences = getSharedPreferences();

        // Assumes the arguments set by instantiate; a fragment built without them has none and
        // this call throws.
        mOpenTabId = getArguments().getString(OPEN_TAB_ID_EXTRA);

        mOpenTabObject = OpenTabsManager.getInstance().getOpenTab(mOpenTabId);

        // Without a tab the WebView, progress bar, refresh layout and error panel stay null, so
        // the later helpers that touch them must not be reached.
        if (mOpenTabObject == null) {
            return mRootView;
        }

        mMainUrl = mOpenTabObject.getUrl();
        // One text size for all tabs, stored as a WebView text zoom percentage; with nothing
        // stored it starts at the minimum.
        int currentSize = sharedPreferences.getInt(TxtConstant.KEY_CURRENT_SIZE_TXT, TxtConstant.MIN_SIZE_TXT);

        // Loading starts here, but client callbacks arrive later on the main thread, after the
        // progress bar and refresh layout below exist.
        initWebView(videoContainer, mOpenTabObject, sharedPreferences, currentSize);

        initTextFormatBlock(currentSize);

        RelativeLayout rootScrolling = (RelativeLayout) mRootView.findViewById(R.id.root_scrolling);

        // The listener moves the toolbar against finger movement reported by onTouchWebView; the
        // toolbar argument is null when the layout has none.
        mScrollListener = new CustomWebViewScrollListener(rootScrolling, initToolbar(mOpenTabObject));

        initProgressBar();

        mWebPageError = (WebPageError) mRootView.findViewById(R.id.webViewGag);
        // Back closes the activity through its own back handling; retry reloads the current page.
        mWebPageError.setEventClickListener(new WebPageError.EventClickListener() {
            @Override
            public void onBack() {
                ((WebViewActivity) getContext()).onBackPressed();
            }

            @Override
            public void onRetry() {
                // Throttles retries to one per second; the limit starts at Long.MIN_VALUE so the
                // first tap always passes. Example: a retry at 5000 ms sets the limit to 6000, a
                // tap at 5800 is ignored and one at 6001 reloads.
                if (System.currentTimeMillis() > mLimitToRetry) {
                    if (null != mProgressBar) {
                        // The pull-to-refresh spinner stands in for the bar during a retry;
                        // onPageStarted shows the bar again anyway.
                        mProgressBar.setVisibility(View.GONE);
                    }
                    // Bookmarking stays off until pageLoaded turns it back on.
                    setAddBookmarksEnabled(false);
                    mSwipeToRefreshLayout.setRefreshing(true);
                    mWebView.reload();
                    mLimitToRetry = System.currentTimeMillis() + 1000;
                }
            }
        });

        initSwipeToRefresh();

        // Long presses on the page reach onCreateContextMenu, which decides from the WebView's hit
        // test whether to offer link actions.
        registerForContextMenu(mRootView);
        return mRootView;
    }

    /**
     * Builds the client only when none exists; its private fields track zoom, error and
     * history-size state for the WebView it serves, which is why onCreateView drops it together
     * with the old view.
     */
    private void createWebViewClient() {
        if (mWebViewClient == null) {

            mWebViewClient = new WebViewClient() {

                // Scale recorded at the first scale event after each new history entry; zooming
                // back to it or below counts as not zoomed.
                private float mInitScale;
                // URL recorded by handleError; a later finish on it is treated as an error page.
                private String mErrorURL = "";
                // Set after an error finish so the next onPageStarted clears mErrorURL.
                private boolean mErrorTriggered = false;
                // When set, the next non-error finish is skipped once.
                private boolean mShouldIgnoreLoad = false;
                // Last URL handled by onPageFinished; a repeat finish for the same URL is ignored
                // until onPageStarted clears it.
                private String mLastProcessedURL = "";

                // Last video id seen in a resource URL; a different id triggers a page-finished
                // pass.
                private String mId = "";
                // Finds a video_id or docid query parameter made of letters and digits in a
                // resource URL.
                private Pattern mPattern = Pattern.compile("(video_id|docid)=[a-zA-Z0-9]+");
                // Largest history size seen so far; only growth beyond it counts as a new page.
                private int mLastCountBackList = 0;
                private boolean mZoomed = false;
                private boolean mFirstRun = true;


                // The first scale after each new page becomes the baseline. Example with baseline
                // 1.0: 1.0 to 1.5 sets zoomed, 1.5 to 1.2 keeps it (not larger, not at or below
                // 1.0), 1.2 to 1.0 clears it. While zoomed the outer scroll view is locked so
                // panning goes to the WebView.
                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    if (mFirstRun) {
                        mFirstRun = false;
                        mInitScale = newScale;
                        mZoomed = false;
                    } else {
                        if (newScale > oldScale) {
                            mZoomed = true;
                        } else if (newScale <= mInitScale) {
                            mZoomed = false;
                        }
                    }

                    if (mScrollViewWithWebView != null) {
                        mScrollViewWithWebView.setScrollable(mZoomed ? false : true);
                    }
                    super.onScaleChanged(view, oldScale, newScale);
                }

                // Any resource load after a back press shows the WebView is loading, so the URL
                // stack fallback in onKeyDown is cancelled.
                @Override
                public void onLoadResource(WebView pView, String pUrl) {
                    MyLog.d(TAG, "onLoadResource: ");
                    mNeedLoadUrlInsteadBackstack = false;
                    super.onLoadResource(pView, pUrl);
                    checkIfNeedResetScrollPosition(pUrl);

                    // On the host named here, a resource URL with a new video id is treated as a
                    // finished page, so title, screenshot and state update even without a full
                    // page load. Example: "video_id=abc123" gives group "video_id=abc123" and,
                    // after the name is removed, id "=abc123".
                    if (pUrl.contains("youtube.com")) {
                        /*
                         *  Если открыли через ссылку видео стрица не загруженна полностью
                         */
                        Matcher matcher = mPattern.matcher(pUrl); // ищем ID
                        if (matcher.find()) {
                            String bufId = matcher.group(0).replaceAll("video_id|docid", "");
                            if (!bufId.equals(mId)) {
                                mId = bufId;
                                // Passes the WebView's current URL, so the mLastProcessedURL check
                                // inside skips it when that URL was already handled.
                                onPageFinished(pView, pView.getUrl());
                            }
                        }
                    }
                }

                // Runs only when the history list grows past its largest size seen. Example: with
                // the last size 2 and now 3, it counts a load, checks for an ad, pushes the
                // current URL, resets the zoom baseline and scrolls to the top; going back keeps
                // the size at 3, so nothing happens.
                private void checkIfNeedResetScrollPosition(String pUrl) {
                    WebBackForwardList webViewHistory = mWebView.copyBackForwardList();
                    int currentHistoryListSize = webViewHistory.getSize();
                    // Обновить ScrollY при каждом обновлении WebView
                    if (currentHistoryListSize > 0 && currentHistoryListSize > mLastCountBackList) {
                        mPresenter.incrementWebViewLoad(getContext());
                        mPresenter.checkIfNeedDisplayAd(pUrl, getContext());
                        mUrlBackStack.add(webViewHistory.getCurrentItem().getUrl());
                        mFirstRun = true;
                        mLastCountBackList = currentHistoryListSize;
                        // Both the outer scroll container and the WebView are reset to the top for
                        // the new page.
                        mScrollViewWithWebView.scrollTo(0, 0);
                        // The white cover hides the page for 2.5 s while it settles; each new page
                        // posts its own hide.
                        mWhiteScreen.setVisibility(View.VISIBLE);
                        new Handler(Looper.getMainLooper()).postDelayed(() -> mWhiteScreen.setVisibility(View.GONE), 2500);
                        mWebView.scrollTo(0, 0);
                    }
                }

                // After de-duplication by URL, an error page keeps the current error state;
                // otherwise the tab title and screenshot are updated, the load is marked good, the
                // error count is reset and pageLoaded gets STATE_NORMAL.
                @Override
                public void onPageFinished(WebView view, String url) {
                    MyLog.d(TAG, "onPageFinished: ");
                    super.onPageFinished(view, url);
                    String title = view.getTitle();
                    String viewUrl = view.getUrl();
                    if (!((viewUrl != null) && (viewUrl.equals(mLastProcessedURL)))) {
                        mLastProcessedURL = viewUrl;
                        MyLog.d(getClass().getSimpleName(), "Page Finished " + viewUrl);
                        // A null URL, the URL recorded by handleError, or a URL containing the
                        // data: marker tested here all count as an error page.
                        boolean lErrorTriggered = ((viewUrl == null) || viewUrl.equals(mErrorURL) || (viewUrl.equals("data:text/html,chromewebdata")) || (viewUrl.contains("data:text/html,chromewebdata")));
                        if (lErrorTriggered) {
                            MyLog.d("Error triggered " + viewUrl);
                            // Re-sends the stored error state so the panel stays up, and flags
                            // that the next page start must forget the error URL.
                            pageLoaded(mCurrentPageState);
                            mErrorTriggered = true; // предыдущая функция выдала ошибку
                            return;
                        } else if (mShouldIgnoreLoad) {
                            mShouldIgnoreLoad = false;
                            return;
                        }

                        // A title equal to the URL means the page has no title of its own, so the
                        // tab keeps its previous title.
                        if ((title != null) && !title.equals(view.getUrl())) {
                            OpenTabsManager
                                    .getInstance()
                                    .updateTabTitle(mOpenTabId, title, viewUrl);
                        }
                        mPresenter.screenshotFromWebView(view, mOpenTabId, getContext()); // Скриншот вебвью для таб
                        mLoadedSuccessfulNetPage = true;
                        if (mLoadedSuccessfulNetPage) {
                            mErrorsCount = 0;
                        }
                        pageLoaded(WebPageLoadingState.STATE_NORMAL);
                    }
                }


                // Resets the per-load flags, clears a recorded error URL after an error page,
                // starts the simulated progress only if the bar was hidden, and refreshes the
                // buttons. It then switches the user agent: the host named below forces the
                // desktop agent, and leaving it with full-site mode off restores the default. Each
                // switch reloads once, and the equality checks stop a reload loop.
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    MyLog.d(TAG, "onPageStarted: ");
                    super.onPageStarted(view, url, favicon);
                    mNeedLoadUrlInsteadBackstack = false;
                    mLoadedSuccessfulNetPage = false;
                    mLastProcessedURL = "";
                    MyLog.d(getClass().getSimpleName(), "Page started " + url);
                    if (mErrorTriggered) {
                        mErrorURL = "";
                        mErrorTriggered = false;
                    }

                    // Checked before pageDownloadingStarted makes the bar visible, so a load that
                    // starts while the bar already shows gets no second simulation thread.
                    if (mProgressBar.getVisibility() != View.VISIBLE) {
                        emulateProgress();
                    }
                    pageDownloadingStarted();

                    // After the fragment is detached, getContext returns null and the preference
                    // lookup throws; the catch ends the callback quietly in that case.
                    try {
                        final SharedPreferences sharedPreferences = getSharedPreferences();
                        String originalUrl = view.getOriginalUrl();
                        if (url.contains("hollywoodlife.com")) {
                            if (!view.getSettings().getUserAgentString().equals(PC_USER_AGENT)) {
                                view.getSettings().setUserAgentString(PC_USER_AGENT);
                                view.reload();
                            }
                        } else if (view.getSettings().getUserAgentString().equals(PC_USER_AGENT) &&
                                !sharedPreferences.getBoolean("full_site_version", false) && originalUrl != null && !originalUrl.contains("hollywoodlife.com")) {
                            view.getSettings().setUserAgentString(sDefaultUserAgent);
                            view.reload();
                        }

                    } catch (NullPointerException err) {
                    }
                }

                // Forwards the request URL and its error description to handleError, which filters
                // out everything but failures of the tab's main URL.
                @TargetApi(android.os.Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    MyLog.d(TAG, "onReceivedError: ");
                    super.onReceivedError(view, req, rerr);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        handleError(req.getUrl().toString(), rerr.getDescription().toString());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        handleError(req.getUrl().toString(), "");
                    }
                }

                /**
                 * Обработка ошибки
                 */
                private void handleError(String failingUrl, String description) {
                    MyLog.d(TAG, "handleError: ");
                    // Acts only before any good load and only when the failing URL reduces,
                    // through cutUrl, to the same text as the main URL, case ignored. Online, a
                    // timeout, unresolved name, redirect loop or blocked response is still ignored
                    // unless the failing URL equals the main URL exactly; offline, any such
                    // failure counts.
                    if ((!mLoadedSuccessfulNetPage) && (mPresenter.cutUrl(failingUrl).equalsIgnoreCase(mPresenter.cutUrl(mMainUrl)))) {
                        boolean hasInternetConnection = NetworkUtils.isNetworkConnected();
                        if (!hasInternetConnection || !description.matches("net::ERR_(CONNECTION_TIMED_OUT|TIMED_OUT|NAME_NOT_RESOLVED|TOO_MANY_REDIRECTS|BLOCKED_BY_RESPONSE)") || failingUrl.equals(mMainUrl)) {
                            mErrorURL = failingUrl;
                            mErrorTriggered = false; // это не первый обратный вызов
                            mErrorsCount++;
                            mLoadedSuccessfulNetPage = false;
                            mShouldIgnoreLoad = true; // игнорируем следующий вызов onLoad
                            // Online failures show the not-found panel and offline ones the
                            // no-connection panel.
                            mCurrentPageState = hasInternetConnection ? WebPageLoadingState.STATE_ERROR_404 : WebPageLoadingState.STATE_ERROR_CONNECTION;
                            mShouldIgnoreLoad = false;
                            // Shows the panel now; because mErrorURL is set, the finish that
                            // follows for that URL is also treated as an error.
                            pageLoaded(mCurrentPageState);
                        }
                    }
                }

                // Older callback carrying a raw error code and description; the description goes
                // to handleError unchanged.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    MyLog.d(TAG, "onReceivedError: ");
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    handleError(failingUrl, description);
                }

                // Loads the link in this same WebView and returns false, which lets the WebView
                // carry on with the navigation itself instead of handing it elsewhere.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    MyLog.d(TAG, "shouldOverrideUrlLoading: " + "shouldOverrideUrlLoading: " + " ----------------------------------");
                    view.loadUrl(url);
                    return false;
                }

                // Request-based variant of the same rule: the link is loaded in this WebView on
                // API 21 and later, and older versions fall back to the superclass.
                @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    boolean rVal = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        view.loadUrl(request.getUrl().toString());
                        rVal = false;
                    } else {
                        rVal = super.shouldOverrideUrlLoading(view, request);
                    }
                    return rVal;
                }

                // Adds an Accept-Encoding header to the request's header map and then returns the
                // default response, so the WebView fetches the resource itself.
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Map<String, String> headers = request.getRequestHeaders();
                        headers.put("Accept-Encoding", "gzip");
                    }
                    return super.shouldInterceptRequest(view, request);
                }
            };
        }
    }

    //  WebView method
    private OverflowWebView createOverflowMenu() {
        // Inflated without a parent; onShowOverflow later shows it anchored to the activity's
        // overflow menu item.
        return (OverflowWebView) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overflow_menu_webview, null);
    }

    private SharedPreferences getSharedPreferences() {
        // Private preference file holding the text size and the menu toggles for every tab; needs
        // the fragment attached, since getContext is the activity.
        return getContext().getSharedPreferences("Kiosk", Context.MODE_PRIVATE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(ViewGroup videoContainer, OpenTabObject openTabObject, SharedPreferences pref, int currentSize) {
        mWebView = (WebView) mRootView.findViewById(R.id.webview);
        mWhiteScreen = mRootView.findViewById(R.id.whiteScreen);
        mScrollViewWithWebView = (LockableScrollView) mRootView.findViewById(R.id.scrollViewWithWebView);

        if ((mMainUrl.contains("vk.com") || (mMainUrl.matches(".*?youtube.(com|ru|ua).*?")))) {
            // use the webview outside the scroll view
            mWebView = (WebView) mRootView.findViewById(R.id.webViewNotInsideScroll);
            mWebView.setVisibility(View.VISIBLE);
            mScrollViewWithWebView.setVisibility(View.GONE);
        }

        if (mActivityCallback != null) {
            mWebChromeClient = mActivityCallback.getWebChromeClient(mRootView, videoContainer, mWebView, this::onProgressChanged);
            mWebView.setWebChromeClient(mWebChromeClient);
        }

        WebSettings webSettings = mWebView.getSettings();

        // JavaScript is off when the third toggle is on; images are blocked when the second is on.
        webSettings.setJavaScriptEnabled(!pref.getBoolean(mSharedPreferencesTitles[2], false));
        webSettings.setBlockNetworkImage(pref.getBoolean(mSharedPreferencesTitles[1], false));
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);//нормализация страницы под тачскрин +
        // Text zoom is a percentage shared by all tabs through the "Kiosk" preferences.
        webSettings.setTextZoom(currentSize);

        webSettings.setDisplayZoomControls(false);                      //скрываем кнопки зума
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        // Cached copies are used even when stale; the reload menu item and clearCache switch this
        // WebView to LOAD_DEFAULT.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webSettings.setSaveFormData(true);                              //Сохранять заполняемые формы на сайте +
        webSettings.setSavePassword(true);                              //Сохранить пароль +


        webSettings.setAppCacheEnabled(true);                           // Включить кэш
        webSettings.setAppCachePath(getContext().getCacheDir().getAbsolutePath()); // Путь к кэшу

        // The client is created once per view and must exist before setWebViewClient below.
        createWebViewClient();
        // Any layout pass marks the page as refreshed, which the second delayed check in onKeyDown
        // reads.
        mWebView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> mIsLayoutRefreshed = true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
        // The touch listener returns false, so the WebView still scrolls and zooms while the
        // toolbar follows the finger.
        mWebView.setOnTouchListener((View v, MotionEvent event) -> onTouchWebView(event));
        mWebView.loadUrl(openTabObject.getUrl());
    }

    /**
     * Wires the text-size panel and greys out a button already at its limit: a stored size at the
     * minimum disables minus, one at the maximum disables plus.
     */
    private void initTextFormatBlock(int currentSize) {
        // text format body
        mTextFormatBottomLayout = mRootView.findViewById(R.id.relative_layout_bottom);
        mTextFormatPlusImageView = (ImageView) mRootView.findViewById(R.id.format_text_plus);
        mTextFormatMinusImageView = (ImageView) mRootView.findViewById(R.id.format_text_minus);

        // Tapping the panel's own background hides it.
        mTextFormatBottomLayout.setOnClickListener(v -> onTouchBlockRoot());
        mTextFormatMinusImageView.setOnClickListener(this::onClickFormatMinus);
        mTextFormatPlusImageView.setOnClickListener(this::onClickFormatPlus);

        if (currentSize > TxtConstant.MIN_SIZE_TXT) {
            mTextFormatMinusImageView.setImageResource(R.drawable.ic_toolbar_circle_minus_normal);
            mTextFormatMinusImageView.setEnabled(true);
        } else {
            mTextFormatMinusImageView.setImageResource(R.drawable.ic_toolbar_circle_minus_dissabled);
            mTextFormatMinusImageView.setEnabled(false);
        }
        if (currentSize < TxtConstant.MAX_SIZE_TXT) {
            mTextFormatPlusImageView.setImageResource(R.drawable.ic_toolbar_circle_plus_normal);
            mTextFormatPlusImageView.setEnabled(true);
        } else {
            mTextFormatPlusImageView.setImageResource(R.drawable.ic_toolbar_circle_plus_dissabled);
            mTextFormatPlusImageView.setEnabled(false);
        }

    }


    @Nullable
    private Toolbar initToolbar(OpenTabObject openTabObject) {
        Toolbar toolbar = (Toolbar) mRootView.findViewById(R.id.toolbar);
        if (toolbar != null && getActivity() != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();


            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(openTabObject.getSource());
                actionBar.setSubtitle(openTabObject.getTitle());

                if (IS_TABLET) {
                    actionBar.setHomeAsUpIndicator(R.drawable.ic_close_app_bar);
                }

            }
        }
        return toolbar;
    }

    /**
     * The bar is 4 pixels high, replacing the WRAP_CONTENT height from createProgressBar, starts
     * hidden and is raised above the page content.
     */
    private void initProgressBar() {
        mProgressBarContainer = (ViewGroup) mRootView.findViewById(R.id.progressbar_container);

        mProgressBar = createProgressBar();
        mProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
        mProgressBar.setVisibility(View.GONE);
        mProgressBarContainer.addView(mProgressBar);
        mProgressBarContainer.bringToFront();
    }

    private void setAddBookmarksEnabled(boolean enabled) {
        // Enables or disables the overflow menu's bookmark button; it is off from each page start
        // until pageLoaded.
        mOverflowWebView.setButtonBookmarkEnabled(enabled);
    }

    private void initSwipeToRefresh() {
        // Pull-to-refresh reloads the page; the spinner stops when setProgressBarVisibility hides
        // the progress bar.
        mSwipeToRefreshLayout = (WebViewSwipeToRefreshLayout) mRootView.findViewById(R.id.swipeToRefresh);
        mSwipeToRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.refresh_layout_orange));
        mSwipeToRefreshLayout.setOnRefreshListener(() -> {
            setAddBookmarksEnabled(false);
            mSwipeToRefreshLayout.setRefreshing(true);
            if (null != mWebView) {
                mWebView.reload();
            }
        });

        // Reports that the page can scroll up while the WebView is scrolled down and for 1000 ms
        // after each true answer. Example: true at 0 ms with scrollY 50 sets the limit to 1000; at
        // 500 ms with scrollY 0 it is still true and the limit becomes 1500; only a gap of over a
        // second lets a pull start refreshing.
        mSwipeToRefreshLayout.setCanChildScrollUpCallback(new WebViewSwipeToRefreshLayout.CanChildScrollUpCallback() {
            private boolean flagNew = false;
            final static int DELAY_MILLIS = 1000; //ms
            private long limitTime = Long.MIN_VALUE;

            @Override
            public boolean canSwipeRefreshChildScrollUp() {
                flagNew = (null != mWebView) && (mWebView.getScrollY() > 0);

                // keep reporting "can scroll up" for a while after the page was scrolled
                boolean flagOld = flagNew || (System.currentTimeMillis() <= limitTime);
                if (flagOld) {
                    limitTime = System.currentTimeMillis() + DELAY_MILLIS;
                }

                return flagOld;
            }
        });
    }

    // ALL touch references
    private boolean onTouchWebView(MotionEvent event) {
        if (null != mScrollListener) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mScrollListener.scrollModeChanged(0, (int) event.getRawY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    mScrollListener.onTouch((int) (event.getRawY()));
                    break;

                default:
                    mScrollListener.scrollModeChanged(1, (int) event.getRawY());
                    break;
            }
        }

        return false;
    }

    /**
     * Scroll container around the main WebView, locked while the page is zoomed in.
     */
    private LockableScrollView mScrollViewWithWebView;
    /**
     * Cover shown for 2.5 s over each newly added page.
     */
    private View mWhiteScreen;

    // begin block format text view
    private void onTouchBlockRoot() {
        if (mTextFormatBottomLayout.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                TransitionManager.beginDelayedTransition((ViewGroup) mRootView, new Slide());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition((ViewGroup) mRootView, new Fade());
            }
            mTextFormatBottomLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Builds a transparent track with a clip layer that reveals the fixed colour from the start
     * edge in proportion to progress; the two layer ids let ProgressBar find the background and
     * progress layers.
     */
    private ProgressBar createProgressBar() {
        Drawable backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
        Drawable progressDrawable = new ColorDrawable(0xFFDC3F02);
        ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
        Drawable[] drawables = new Drawable[]{backgroundDrawable, clipDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressBar.setProgressDrawable(layerDrawable);
        return progressBar;
    }

    //ADWebView
    private Stack<String> mUrlBackStack;
    private LinearLayout mAdViewContainer;
    private WebViewClient mWebViewClient;
    private WebViewPresenter mPresenter;
    private View mTextFormatBottomLayout;
    private ImageView mTextFormatPlusImageView;
    private ImageView mTextFormatMinusImageView;
    private CustomWebViewScrollListener mScrollListener;
    private WebPageError mWebPageError;
    private long mLimitToExit = Long.MIN_VALUE;
    /**
     * Earliest time for the next retry from the error panel; Long.MIN_VALUE lets the first retry
     * through.
     */
    private long mLimitToRetry = Long.MIN_VALUE;

    @Override
    public void setupAdBlock(String adMobBannerId, boolean needShow) {
        if (needShow) {
            NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(Newsstand.applicationContext);
            nativeExpressAdView.setAdSize(new AdSize(360, 80));
            nativeExpressAdView.setAdUnitId(adMobBannerId);
            mAdViewContainer.addView(nativeExpressAdView);
            mAdViewContainer.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            nativeExpressAdView.loadAd(adRequest);
        } else {
            mAdViewContainer.setVisibility(View.GONE);
        }
    }

    //PageLoadListener
    private void pageDownloadingStarted() {
        // Each load starts the bar from zero.
        mProgressBar.setProgress(0);
        // canRefresh is false during a load, because onPageStarted has just cleared the success
        // flag, so refresh and pull-to-refresh stay off until pageLoaded.
        setProgressBarVisibility(View.VISIBLE);
        updateBookmarkIcon(mWebView.getUrl());
        setNavigationEnable(canGoBack(), canGoForward(), canRefresh());
        mSwipeToRefreshLayout.setEnabled(canRefresh());
        setAddBookmarksEnabled(false);
    }

    private void setProgressBarVisibility(int visibility) {
        // Hiding the bar also stops the pull-to-refresh spinner; showing it leaves the spinner as
        // it is.
        mProgressBar.setVisibility(visibility);
        if (View.VISIBLE != visibility) {
            mSwipeToRefreshLayout.setRefreshing(false);
        }
    }

    private void updateBookmarkIcon(String pageUrl) {
        // The icon reflects whether a bookmark exists for exactly this URL.
        boolean exists = BookmarksManager.getInstance().bookmarkExists(pageUrl);
        int iconRes = exists ? R.drawable.selector_add_to_bookmarks_exists : R.drawable.selector_add_to_bookmarks_not_exists;
        mOverflowWebView.setButtonBookmarkSelectot(iconRes);
    }

    private void setNavigationEnable(boolean canGoBack, boolean canGoForward, boolean canRefresh) {
        mOverflowWebView.setButtonLeftEnabled(canGoBack);
        mOverflowWebView.setButtonRightEnabled(canGoForward);
        mOverflowWebView.setButtonReloadEnabled(canRefresh);
    }

    /**
     * False on the user-page URL pattern or when the previous entry is null, about:blank or a
     * saved page archive. Example: history [X, A, B] at index 2 looks at A; at index 1 the check 0
     * > 0 fails, so the plain WebView answer is returned without looking at X.
     */
    private boolean canGoBack() {
        if (mWebView != null) {
            boolean mainState = mWebView.canGoBack() && !mWebView.getUrl().matches("^https://m\\.youtube\\.com/user/[a-zA-Z0-9]*/*$");
            WebBackForwardList webViewHistory = mWebView.copyBackForwardList();
            if (webViewHistory.getCurrentIndex() - 1 > 0) {
                String backUrl = webViewHistory.getItemAtIndex(webViewHistory.getCurrentIndex() - 1).getUrl();
                if (backUrl == null || backUrl.matches("^.*savedData\\d+\\.mht.*$") || backUrl.equals(ABOUT_BLANK) || (!mainState)) {
                    return false;
                }
                return true;
            }
            return mainState;

        }
        return false;
    }

    /**
     * Forward counterpart of canGoBack: the next entry must exist and be a real page, and the
     * WebView must agree it can go forward.
     */
    private boolean canGoForward() {
        if (mWebView != null) {
            boolean rVal = mWebView.canGoForward();
            WebBackForwardList webViewHistory = mWebView.copyBackForwardList();
            if (webViewHistory.getCurrentIndex() + 1 < webViewHistory.getSize()) {
                String forwardUrl = webViewHistory.getItemAtIndex(webViewHistory.getCurrentIndex() + 1).getUrl();
                if (forwardUrl == null || forwardUrl.matches("^.*savedData\\d+\\.mht.*$") || forwardUrl.equals(ABOUT_BLANK) || (!rVal)) {
                    return false;
                }
                return true;
            }
            return rVal;
        }
        return false;
    }

    private boolean canRefresh() {
        // Refresh is offered only once the current page has finished without error.
        return ((null != mWebView) && isLoadedSuccessfulNetPage());
    }

    private boolean isLoadedSuccessfulNetPage() {
        return mLoadedSuccessfulNetPage;
    }

    /**
     * Normally refreshes the buttons, turns bookmarking on, hides the bar and shows or hides the
     * error panel for the given state. Only when a page finished well while the error count is
     * above zero, on API 19 and later, it instead empties the refresh layout and the progress
     * container on the next frame.
     */
    private void pageLoaded(WebPageLoadingState errWebPageGag) {
        MyLog.d(TAG, "pageLoaded: ");
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) || (!isLoadedSuccessfulNetPage()) || (getErrorsCount() <= 0)) {
            updateBookmarkIcon(mWebView.getUrl());
            setNavigationEnable(canGoBack(), canGoForward(), canRefresh());
            mSwipeToRefreshLayout.setEnabled(canRefresh());
            setAddBookmarksEnabled(true);
            setProgressBarVisibility(View.GONE);
            switchWebViewGag(errWebPageGag, true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mRootView.post(() -> {
                    if (mSwipeToRefreshLayout != null) {
                        mSwipeToRefreshLayout.removeAllViews();
                    }
                    if (mProgressBarContainer != null) {
                        mProgressBarContainer.removeAllViews();
                    }
                });
            }
        }
    }

    private int getErrorsCount() {
        return mErrorsCount;
    }

    /**
     * Does nothing while detached, since the messages come from resources. Both panels start
     * simulated progress; for no connection this depends on the flag, and every caller here passes
     * true.
     */
    private void switchWebViewGag(WebPageLoadingState pState, boolean showProgressInFlashes) {
        if (isAdded()) {
            switch (pState) {
                case STATE_ERROR_CONNECTION: {
                    if (showProgressInFlashes) {
                        emulateProgress();
                    }
                    mWebPageError.setMessage(getResources().getString(R.string.message_title_gag_no_connect));
                    mWebPageError.setVisibility(View.VISIBLE);
                }
                break;
                case STATE_ERROR_404: {
                    emulateProgress();
                    mWebPageError.setMessage(getResources().getString(R.string.message_title_gag_404));
                    mWebPageError.setVisibility(View.VISIBLE);
                }
                break;
                case STATE_NORMAL: {
                    mWebPageError.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    /**
     * A background thread walks the bar from 0 to 99 in about five seconds (100 steps of 50 ms)
     * and hides it at the end; every change is posted to the UI thread. A step never lowers
     * progress, so with real progress at 60 the steps up to 60 are dropped.
     */
    private void emulateProgress() {
        new Thread(() -> {
            if (null != mProgressBar)
                mProgressBar.post(() -> {
                    if (null != mProgressBar) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            for (int i = 0; i < 100; i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupted sleep only logs, and the walk goes on with the next step.
                    e.printStackTrace();
                }
                int finalI = i;
                if (null != mProgressBar)
                    mProgressBar.post(() -> {
                        if ((null != mProgressBar) && (finalI > mProgressBar.getProgress())) {
                            mProgressBar.setProgress(finalI);
                        }
                    });
            }
            if (null != mProgressBar)
                mProgressBar.post(() -> {
                    if (null != mProgressBar) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
        }).start();
    }

    /**
     * Returns this so it can be chained onto instantiate; it has to run before onCreateView for
     * the chrome client to exist.
     */
    public WebViewFragment setActivityCallback(ActivityCallback pActivityCallback) {
        mActivityCallback = pActivityCallback;
        return this;
    }

    /**
     * Uses the hit test of the last touch on the page; only link-type hits add the open-in-tab and
     * copy items, each carrying the link URL. Any failure is logged and the superclass still
     * builds the menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            if (null != mWebView) {
                WebView.HitTestResult hr = mWebView.getHitTestResult();
                if ((null != hr) && (null != menu)) {
                    int type = hr.getType();
                    if (type == WebView.HitTestResult.ANCHOR_TYPE || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                            || type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                            ) {
                        MenuItem item = menu.add(0, ACTION_ID_CONTEXT_MENU_OPEN_TAB, 0, R.string.context_menu_wv_open_tab);
                        item.setIntent(createIntent(ACTION_BROWSER_CONTEXT_MENU, hr.getExtra()));

                        item = menu.add(0, ACTION_ID_CONTEXT_MENU_COPY_LINK, 0, R.string.context_menu_wv_copy_link);
                        item.setIntent(createIntent(ACTION_BROWSER_CONTEXT_MENU, hr.getExtra()));

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Open-in-tab creates a new background tab through OpenTabsManager with a fresh id and this
     * tab's source, keeps the current page and updates the activity's tab counter. It returns
     * false if the current tab has gone; copy-link puts the URL on the clipboard.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case ACTION_ID_CONTEXT_MENU_OPEN_TAB: {
                String url = item.getIntent().getStringExtra(EXTRA_URL);
                if (url != null) {
                    OpenTabObject openTabObject = OpenTabsManager.getInstance().getOpenTab(mOpenTabId);
                    if (openTabObject == null) {
                        return false;
                    }
                    OpenTabsManager
                            .getInstance()
                            .getWebViewFragment(GenerateID.generate(), url, openTabObject.getSource());  // Создаем новую табу
                    String msg_text = getString(R.string.open_new_tab_vw);
                    Snackbar.make(mWebView, msg_text, Snackbar.LENGTH_SHORT).show();
                    FragmentActivity activity = getActivity();
                    if (activity instanceof WebViewActivity) {
                        ((WebViewActivity) activity).updateTextCountOpenTabs();
                    }
                    Analytics.getInstance().sendEvent("Webpage screen", "PRESSED_CONTEXT_MENU_WV_OPEN_TAB");
                }
                return true;
            }

            case ACTION_ID_CONTEXT_MENU_COPY_LINK: {
                final Intent intent = item.getIntent();
                StringUtils.copyUrlToClipboard(getContext(), intent.getStringExtra(EXTRA_URL));
                Analytics.getInstance().sendEvent("Webpage screen", "PRESSED_CONTEXT_MENU_WV_COPY_LINK");
                return true;
            }

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Steps the stored size up; a step that would reach or pass the maximum stores the maximum and
     * disables plus. Example: with size plus STEP exactly equal to MAX, the else branch runs, so
     * plus is disabled right away. Minus is always re-enabled.
     */
    private void onClickFormatPlus(View v) {
        SharedPreferences pref = getSharedPreferences();
        int currentSize = pref.getInt(TxtConstant.KEY_CURRENT_SIZE_TXT, TxtConstant.MIN_SIZE_TXT);
        mTextFormatMinusImageView.setImageResource(R.drawable.ic_toolbar_circle_minus_normal);
        mTextFormatMinusImageView.setEnabled(true);
        if (currentSize + TxtConstant.STEP < TxtConstant.MAX_SIZE_TXT) {
            currentSize += TxtConstant.STEP;
            pref.edit().putInt(TxtConstant.KEY_CURRENT_SIZE_TXT, currentSize).apply();
            mWebView.getSettings().setTextZoom(currentSize);
        } else {
            pref.edit().putInt(TxtConstant.KEY_CURRENT_SIZE_TXT, TxtConstant.MAX_SIZE_TXT).apply();
            mWebView.getSettings().setTextZoom(TxtConstant.MAX_SIZE_TXT);
            ((ImageView) v).setImageResource(R.drawable.ic_toolbar_circle_plus_dissabled);
            v.setEnabled(false);
        }
        Analytics.getInstance().sendEvent("Webpage screen", "text_size_webview_plus");
    }

    /**
     * Mirror of the plus handler: a step that would reach or pass the minimum stores the minimum
     * and disables minus; the new size is applied and saved in both cases.
     */
    private void onClickFormatMinus(View v) {
        SharedPreferences pref = getSharedPreferences();
        int currentSize = pref.getInt(TxtConstant.KEY_CURRENT_SIZE_TXT, TxtConstant.MIN_SIZE_TXT);
        mTextFormatPlusImageView.setImageResource(R.drawable.ic_toolbar_circle_plus_normal);
        mTextFormatPlusImageView.setEnabled(true);
        if (currentSize - TxtConstant.STEP > TxtConstant.MIN_SIZE_TXT) {
            currentSize -= TxtConstant.STEP;
        } else {
            currentSize = TxtConstant.MIN_SIZE_TXT;
            ((ImageView) v).setImageResource(R.drawable.ic_toolbar_circle_minus_dissabled);
            v.setEnabled(false);
        }
        mWebView.getSettings().setTextZoom(currentSize);
        pref.edit().putInt(TxtConstant.KEY_CURRENT_SIZE_TXT, currentSize).apply();
        Analytics.getInstance().sendEvent("Webpage screen", "text_size_webview_minus");
    }

    @Override
    public void onDestroyView() {
        pauseVideo();
        super.onDestroyView();
    }

    /**
     * A full-screen video is just closed; otherwise the page's video is paused and the WebView is
     * paused as well. Nothing happens without a chrome client.
     */
    private void pauseVideo() {
        if (mWebChromeClient != null) {
            if (mWebChromeClient.isVideoFullscreen()) {
                mWebChromeClient.hideCustomView(false);
            } else {
                mWebChromeClient.pauseVideo(mWebView);
                webViewPause();
            }
        }
    }

    /**
     * Calls WebView.onPause by reflection; any failure is logged and ignored.
     */
    private void webViewPause() {
        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Progress can only rise within a load; pageDownloadingStarted sets it back to zero at each
     * page start.
     */
    private void onProgressChanged(int progress) {
        if ((null != mProgressBar) && (progress > mProgressBar.getProgress())) {
            mProgressBar.setProgress(progress);
        }
    }

    @Override
    public void onClickHeaderBookmarkItem(View view) {
        onButtonBookmark(true);
    }

    /**
     * Toggles a bookmark for the URL stored on the open tab. Adding happens only if addBookmark
     * succeeds; removing deletes it locally and on the server and offers an undo, which calls back
     * here with false so the bookmark is added again without a message.
     */
    private void onButtonBookmark(boolean pIsAddToastMessage) {
        MyLog.d(TAG, "onButtonBookmark: ");

        OpenTabObject openTabObject = OpenTabsManager.getInstance().getOpenTab(mOpenTabId);
        if (openTabObject != null && openTabObject.getUrl() != null) {
            if (!BookmarksManager.getInstance().bookmarkExists(openTabObject.getUrl())) {
                if (addBookmark()) {
                    Analytics.getInstance().sendEvent("Webpage screen", "Add to bookmarks");
                    mOverflowWebView.setButtonBookmarkSelectot(R.drawable.selector_add_to_bookmarks_exists);
                    mOverflowWebView.closePopup();
                    if (pIsAddToastMessage) {
                        showSnackBarBookmark(getView(), getString(R.string.msg_bookmark_added), false);
                    }
                }
            } else {
                BookmarksManager.getInstance().deleteBookmarksByUrl(openTabObject.getUrl());
                BookmarksManager.getInstance().deleteBookmarksServer();
                Analytics.getInstance().sendEvent("Webpage screen", "Remove_from_bookmarks");
                mOverflowWebView.setButtonBookmarkSelectot(R.drawable.selector_add_to_bookmarks_not_exists);
                mOverflowWebView.closePopup();
                if (pIsAddToastMessage) {
                    showSnackBarBookmark(getView(), getString(R.string.msg_bookmark_deleted), true);
                }
            }
        }
    }

    /**
     * Only a deletion gets the coloured undo action.
     */
    private void showSnackBarBookmark(View anchr, String msg, boolean isDelete) {
        Snackbar snackbar = Snackbar.make(anchr, msg, Snackbar.LENGTH_LONG);
        if (isDelete) {
            snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.snack_bar_undo));
            snackbar.setAction(R.string.msg_snack_bar_undo, v -> onButtonBookmark(false));
        }
        snackbar.show();
    }

    /**
     * Refuses while the progress bar is visible, so nothing is bookmarked mid-load; false leaves
     * the icon and popup unchanged and shows no message.
     */
    private boolean addBookmark() {
        if ((mProgressBar != null) && (mProgressBar.getVisibility() != View.VISIBLE)) {
            OpenTabObject openTabObject = OpenTabsManager.getInstance().getOpenTab(mOpenTabId);
            if (openTabObject != null) {
                BookmarksManager.getInstance()
                        .addNewBookmark(
                                GenerateID.generate(),
                                openTabObject.getSource(),
                                openTabObject.getTitle(),
                                openTabObject.getUrl(),
                                openTabObject.getOriginalObjectId()
                        );
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClickHeaderLeftkItem(View view) {
        Analytics.getInstance().sendEvent("Webpage screen", "Go_back_menu");
        goBack();
    }

    /**
     * A full-screen video is left first and counts as handled; otherwise it goes back only when
     * canGoBack allows it and reports whether it did.
     */
    private boolean goBack() {
        if (mWebView != null) {
            if (!isInFullScreenMode()) {
                if (canGoBack()) {
                    mWebView.goBack();
                    return true;
                } else {
                    return false;
                }
            } else {
                leaveFullScreen();
                return true;
            }
        } else {
            return false;
        }
    }

    private boolean isInFullScreenMode() {
        // Needs a chrome client; without one this is always false.
        return (null != mWebChromeClient) && mWebChromeClient.isVideoFullscreen();
    }

    private void leaveFullScreen() {
        if (null != mWebChromeClient) {
            mWebChromeClient.onHideCustomView();
        }
    }

    @Override
    public void onClickHeaderRightItem(View view) {
        Analytics.getInstance().sendEvent("Webpage screen", "Go forward");
        goForward();
    }

    private void goForward() {
        if (canGoForward()) {
            mWebView.goForward();
        }

    }

    @Override
    public void onClickHeaderReloadItem(View view) {
        Analytics.getInstance().sendEvent("Webpage screen", "Refresh page");
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.reload();
    }

    @Override
    public void onClickItemMenu(View view) {
        switch (view.getId()) {
            case R.id.item_format_text:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TransitionManager.beginDelayedTransition((ViewGroup) mRootView, new Slide());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition((ViewGroup) mRootView, new Fade());
                }
                mTextFormatBottomLayout.setVisibility(mTextFormatBottomLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                Analytics.getInstance().sendEvent("Webpage screen", "menu_text_size_format");
                break;
            case R.id.item_copy_link:
                StringUtils.copyUrlToClipboard(getContext(), mWebView.getUrl());
                break;
            case R.id.item_share: {
                Analytics.getInstance().sendEvent("Webpage screen", "Share link");
                String resultTitle = mWebView.getTitle();
                // Share title falls back from the page title to the tab title to the tab source.
                if (resultTitle == null) resultTitle = mOpenTabObject.getTitle();
                if (resultTitle == null) resultTitle = mOpenTabObject.getSource();
                HelperUtils.share(getContext(), mWebView.getUrl(), resultTitle);
                break;
            }
            case R.id.item_full_site:
                Analytics.getInstance().sendEvent("Webpage screen", "full_site_version");
                changeParameter(0, view);
                break;
            case R.id.item_without_image:
                Analytics.getInstance().sendEvent("Webpage screen", "no_images");
                changeParameter(1, view);
                break;
            case R.id.item_without_animation:
                Analytics.getInstance().sendEvent("Webpage screen", "no_animations");
                changeParameter(2, view);
                break;
            case R.id.item_bookmark:
                getArguments().putBoolean(REMOVE_TAB_AFTER_CLOSING_EXTRA, false);
                startActivity(BookmarksActivity.instantiate(getContext()));
                Analytics.getInstance().sendEvent("Webpage screen", "CLICK_BOOKMARKS");
                getActivity().finish();
                break;
            case R.id.item_kiosk:
                Analytics.getInstance().sendEvent("Webpage screen", "Clicking on the Kiosk menu");
                getArguments().putBoolean(REMOVE_TAB_AFTER_CLOSING_EXTRA, false);
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    /**
     * Flips the boolean preference at index i (0 full site, 1 no images, 2 no JavaScript), updates
     * the matching menu check and applies the change to the WebView through updateSettings.
     */
    private void changeParameter(int i, View v) {
        boolean enabled = false;
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (!sharedPreferences.getBoolean(mSharedPreferencesTitles[i], false)) {
            enabled = true;
        }
        sharedPreferences.edit().putBoolean(mSharedPreferencesTitles[i], enabled).apply();
        switch (v.getId()) {
            case R.id.item_full_site:
                mOverflowWebView.setItemFullSite(enabled);
                break;
            case R.id.item_without_image:
                mOverflowWebView.setItemNotImage(enabled);
                break;
            case R.id.item_without_animation:
                mOverflowWebView.setItemNotAnimate(enabled);
                break;
        }
        updateSettings(i);
    }

    /**
     * Applies one toggled preference to the live WebView, with the same indices as
     * changeParameter.
     */
    private void updateSettings(int which) {
        SharedPreferences sharedPreferences = getSharedPreferences();
        WebSettings webSettings = mWebView.getSettings();

        switch (which) {
            case 0: {
                String urlToLoad = mWebView.getOriginalUrl();
                if (urlToLoad != null) {
                    // Full-site on sets the desktop agent and, unless the original URL matches
                    // HARD_URL, swaps the current URL's protocol-and-domain part for the full-site
                    // one from MagazinesManager; a trailing slash on that value is dropped first.
                    // With no match the original URL is reloaded under the desktop agent, and with
                    // full-site off under the default agent.
                    if (sharedPreferences.getBoolean(mSharedPreferencesTitles[0], false)) {
                        webSettings.setUserAgentString(PC_USER_AGENT);
                        if (!urlToLoad.matches(HARD_URL)) {
                            String mobileURL = mWebView.getUrl();
                            mobileURL = StringUtils.extractProtocolDomainUrl(mobileURL);
                            if (mobileURL != null) {
                                String fullURL = MagazinesManager.getInstance()
                                        .getFullUrl(mobileURL.replaceAll("https?", ""));
                                if (fullURL != null) {
                                    if (fullURL.charAt(fullURL.length() - 1) == '/')
                                        fullURL = fullURL.substring(0, fullURL.length() - 1);
                                    fullURL = StringUtils.extractProtocolDomainUrl(fullURL);
                                    urlToLoad = mWebView.getUrl().replace(mobileURL, fullURL);
                                }
                            }
                        }
                    } else {
                        webSettings.setUserAgentString(sDefaultUserAgent);
                    }
                    mWebView.loadUrl(urlToLoad);
                }
                break;
            }
            case 1: {
                // Reloads only when images become allowed again; turning blocking on leaves the
                // shown page as it is.
                webSettings.setBlockNetworkImage(sharedPreferences.getBoolean(mSharedPreferencesTitles[1], false));
                if (!webSettings.getBlockNetworkImage()) {
                    mWebView.reload();
                }
                break;
            }
            case 2: {
                // JavaScript is on unless the toggle is set, and a reload applies the change to
                // the page.
                webSettings.setJavaScriptEnabled(
                        sharedPreferences.getBoolean(mSharedPreferencesTitles[2], false) ? false : true
                );
                mWebView.reload();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Switches the WebView to LOAD_DEFAULT and reloads; does nothing when the tab had no WebView.
     */
    public void clearCache() {
        if (mWebView != null) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.reload();
        }
    }

    /**
     * Implemented by the host activity to build the chrome client from the full-screen view, the
     * video container, the WebView and the progress callback.
     */
    public interface ActivityCallback {
        VideoEnabledWebChromeClient getWebChromeClient(View pFullScreenView, ViewGroup pVideoContainer, WebView pWebView, ProgressLoadCallback progressLoadCallback);
    }

    /**
     * Handles back inside the page, using the WebView's own canGoBack rather than the filtered
     * one; mWebView must exist. If 250 ms later no load has cleared the flag, it loads a URL from
     * the stack; otherwise, after another second with no layout change, it does the same. Either
     * way one load and an ad check are counted.
     */
    public boolean onKeyDown(int keyCode) {
        boolean rVal = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            mNeedLoadUrlInsteadBackstack = true;
            mIsLayoutRefreshed = false;
            rVal = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if ((mNeedLoadUrlInsteadBackstack) && (null != mWebView) && (!mUrlBackStack.isEmpty())) {
                    mNeedLoadUrlInsteadBackstack = false;
                    popBackStackCustom();
                    checkNeedShowAdOnBackPressed();
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            ()->{
                                if ( ( null!= mWebView) && (!mUrlBackStack.isEmpty()) && (!mIsLayoutRefreshed) )
                                {
                                    mIsLayoutRefreshed = true;
                                    popBackStackCustom();
                                }
                                checkNeedShowAdOnBackPressed();
                            }, 1000);
                }
            }, 250);
        }
        return rVal;
    }

    /**
     * Counts a page load and lets the presenter decide on an ad for the URL on top of the stack,
     * or for an empty string when the stack is empty.
     */
    private void checkNeedShowAdOnBackPressed() {
        mPresenter.incrementWebViewLoad(getContext());
        mPresenter.checkIfNeedDisplayAd(!mUrlBackStack.isEmpty() ? mUrlBackStack.peek() : "", getContext());
    }
    /**
     * Drops the top entry, taken as the current page, then pops and loads the one below it.
     * Example: [A, B, C] pops C, loads B and leaves [A]; a lone [A] loads A and leaves the stack
     * empty. If the load adds a history entry, checkIfNeedResetScrollPosition pushes it again.
     */
    private void popBackStackCustom() {
        String url = ""; // url предпоследней страницы
        if (mUrlBackStack.size() > 1) {
            url = mUrlBackStack.pop();
        }
        if (!mUrlBackStack.isEmpty()) {
            url = mUrlBackStack.pop();
        }
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Anchors the overflow popup to the activity's overflow menu item, so the fragment must be
     * attached.
     */
    public void onShowOverflow() {
        mOverflowWebView.showOwerflowMenu(
                getActivity().findViewById(R.id.item_owerflow_menu),
                (AppCompatActivity) getActivity()
        );

    }
}
