package com.dalvivia.appkiosk.controller.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.utils.Analytics;
import com.dalvivia.appkiosk.model.utils.VideoEnabledWebChromeClient;

/**
 * Plays a video by loading its page in a WebView; the page's full-screen video goes to the video
 * container.
 */
public class YouTubePlayerActivity extends BaseNavigationBarActivity {

    private static final String VIDEO_URL_EXTRA = "kVideoUrl";

    private WebView mWebView;
    private VideoEnabledWebChromeClient mWebChromeClient;

    public static Intent instantiate(Context context, String videoUrl) {
        Analytics.getInstance().sendScreen(Analytics.Screens.YOUTUBE_PLAYER);
        Intent intent = new Intent(context, YouTubePlayerActivity.class);
        intent.putExtra(VIDEO_URL_EXTRA, videoUrl);
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        setupNavigationBar();

        mWebView = (WebView) findViewById(R.id.web_view_player);
        ViewGroup videoContainer = (ViewGroup) findViewById(R.id.video_container);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebChromeClient = new VideoEnabledWebChromeClient(mWebView, videoContainer, null, mWebView);
        mWebChromeClient.setOnToggledFullscreen(fullscreen -> {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (fullscreen) {
                    actionBar.hide();
                } else {
                    actionBar.show();
                }
            }
        });
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(new WebViewClient());
        String videoUrl = getIntent().getStringExtra(VIDEO_URL_EXTRA);
        if (videoUrl != null) {
            mWebView.loadUrl(videoUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves the full-screen video.
        if (!mWebChromeClient.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
