package com.talvitia.sushipass.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvitia.sushipass.R;

import java.util.Collections;

/**
 * Shows the web page of the "url" extra (terms, privacy, FAQ, pushed pages, the maido page) under
 * the app's header and side menu. Links open in the same view.
 */
public class WebViewActivity extends GeneralActivity {

    /** An Authorization header value for the page, e.g. the member's login for the maido page. */
    public static final String AUTHORIZATION_EXTRA = "authorization";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMainView(getLayoutInflater().inflate(R.layout.activity_webview, null));

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("url");
        String authorization = getIntent().getStringExtra(AUTHORIZATION_EXTRA);
        if (authorization != null) {
            webView.loadUrl(url, Collections.singletonMap("Authorization", authorization));
        } else {
            webView.loadUrl(url);
        }
    }
}
