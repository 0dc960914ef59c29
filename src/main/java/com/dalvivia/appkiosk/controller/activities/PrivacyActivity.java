/*
 * Shows the privacy policy page in a WebView when a network connection is reported. Otherwise it
 * hides the WebView and shows a scroll view from the layout instead. newInstance builds the
 * launching intent with an empty extras bundle.
 */
package com.dalvivia.appkiosk.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvivia.appkiosk.R;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

public class PrivacyActivity extends BaseNavigationBarActivity {

    public static Intent newInstance(Context context) {
        Bundle args = new Bundle();
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtras(args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        setupNavigationBar();

        WebView webView = findViewById(R.id.webview);
        if(HelperUtils.isNetworkConnected()){
            // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl("https://privacy-host.example/privacy");
        }else{
            View scrollView = findViewById(R.id.scrollView);
            webView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }
}
