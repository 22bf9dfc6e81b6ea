package com.renmedor.renmedor;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class news_feed extends ActionBarActivity {
    private Menu menu;
    private WebView myWebView;
    private PlayStream player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed);

        // Get the WebView from the layout
        myWebView = (WebView) findViewById(R.id.webView);

        // Set a new WebViewCLient to handle page load errors & content loading decisions
        myWebView.setWebViewClient(new WebViewClient() {

            /**
             * Use this function to deside whether to handle the new URL being requested by the
             * new page load.
             *
             * @param view
             * @param url
             * @return true if overriding, false if allowing webview to handle
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself.
                boolean overrideLoading = false;
                Log.i("DEBUG", "Trying to load content");

                // Only pages on the news site stay in this WebView. Any other link opens in
                // article_view instead.
                if (!url.startsWith("http://www.newsapp.example")) {
                    loadContent(url);
                    overrideLoading = true;
                }
                return overrideLoading;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with the error page bundled in the app's assets.
                view.loadUrl("file:///android_asset/error.html");
            }
        });

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebView.loadUrl("http://www.newsapp.example/app");

        ActionBar actionBar = getSupportActionBar();
        // This instance only wraps static state, so playback survives this activity being
        // recreated.
        player = new PlayStream();

        actionBar.setDisplayUseLogoEnabled(true);
        // Runs a search when the activity was launched by a search intent.
        handleIntent(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // An already running instance receives later intents here, such as a repeated search.
        handleIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_news_feed, menu);

        // Get the search item
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Kept so play() and stop() can toggle the items later from onOptionsItemSelected.
        this.menu = menu;

        final MenuItem playItem = menu.findItem(R.id.action_play);
        final MenuItem stopItem = menu.findItem(R.id.action_stop);

        // A new menu starts with the layout's default visibility, so it has to reflect a stream
        // still playing from another activity.
        if(player.isPlaying()) {
            playItem.setVisible(false);
            stopItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean return_value = false;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_play) {
            // The application context is passed because the static player can outlive this
            // activity.
            player.play(getApplicationContext(), menu);
            return_value = true;
        } else if (id == R.id.action_stop) {
            player.stop(menu);
            return_value = true;
        } else {
            // Webcam and message box open in article_view rather than in this WebView.
            if (id == R.id.action_webcam) {
                loadContent("http://www.radio.example/player/webcam/");
                return_value = true;
            }

            if (id == R.id.action_camfm_contact) {
                loadContent("http://www.radio.example/player/message-box/");
                return_value = true;
            }

            if (id == R.id.home) {
                myWebView.loadUrl("http://www.newsapp.example/app");
                return_value = true;
            } else if (id == R.id.news) {
                myWebView.loadUrl("http://www.newsapp.example/app/news");
                return_value = true;
            } else if (id == R.id.sport) {
                myWebView.loadUrl("http://www.newsapp.example/app/sport");
                return_value = true;
            } else if (id == R.id.columns) {
                myWebView.loadUrl("http://www.newsapp.example/app/columns");
                return_value = true;
            } else if (id == R.id.features) {
                myWebView.loadUrl("http://www.newsapp.example/app/features");
                return_value = true;
            } else if (id == R.id.culture) {
                myWebView.loadUrl("http://www.newsapp.example/app/culture");
                return_value = true;
            } else if (id == R.id.opinion) {
                myWebView.loadUrl("http://www.newsapp.example/app/opinion");
                return_value = true;
            } else {
                // Ids not handled here go to the superclass.
                return_value = super.onOptionsItemSelected(item);
            }
        }

        return return_value;
    }

    //Process the search query, and use the results to load a URL in
    //the WebView
    private void handleIntent(Intent intent) {
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            //Clean kreates a safe URL to use
            String q = Uri.encode(query, "utf-8");
            String url = "http://www.newsapp.example/app/?search=" + q;
            myWebView.loadUrl(url);
            Log.i("DEBUG", url);
        } else {
            super.onNewIntent(intent);
        }
    }

    /**
     * Opens the URL in article_view, passing it as the "url" extra.
     */
    public void loadContent(String url) {
        Log.i("DEBUG", "trying to start intent");
        Intent in = new Intent(this, article_view.class);
        Log.i("DEBUG", "Loading modal view");
        in.putExtra("url", url);
        startActivity(in);
    }
}
