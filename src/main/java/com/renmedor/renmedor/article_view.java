package com.renmedor.renmedor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

// Shows a page that news_feed opens outside its own WebView, passed in the "url" extra
public class article_view extends ActionBarActivity {
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_view);

        // Get the WebView from the layout
        myWebView = (WebView) findViewById(R.id.webView);
        myWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
