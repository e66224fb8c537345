/*
 * Shows one page in a WebView with JavaScript on and closes when button1 is clicked. The page is
 * the intent's data URL when there is one, otherwise the app_information string as UTF-8 plain
 * text. WebAppActivity starts it both ways: with a viewer URL for documents, and without data for
 * its information button.
 */
package com.quarobex.knweeconstruction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the URL it is given as data (a document in the Google Docs viewer), or the app's
 * information without one.
 */
public class AppActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup);

        WebView webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // handing them to another app.
        webview.setWebViewClient(new WebViewClient());
        Uri data = getIntent().getData();
        if (data != null) {
            webview.loadUrl(data.toString());
        } else {
            webview.loadData(getString(R.string.app_information), "text/plain; charset=utf-8", null);
        }

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
