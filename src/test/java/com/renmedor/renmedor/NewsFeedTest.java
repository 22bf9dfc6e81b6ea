/*
 * Robolectric tests that start news_feed and article_view inside the JVM and check what they load,
 * which activities they launch and how the toolbar menu follows the radio stream. Each test builds
 * a fresh activity, drives it through menu items, WebViewClient callbacks or intents, and then
 * reads the result from Robolectric shadows. The helpers at the bottom are shared: menu idles the
 * main looper before reading the toolbar, loaded returns the shadow WebView's last URL, and
 * assertPlaying checks a PlayStream together with the play and stop items. Radio tests register
 * media info for STREAM before the activity starts.
 */
package com.renmedor.renmedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * Base URL that every expected page is built from, so it must equal the address news_feed
     * loads, or the equality checks fail.
     */
    private static final String APP = "http://www.newsapp.example/app";
    /**
     * ShadowMediaPlayer keys its registered MediaInfo and exceptions by data source, so this must
     * be the exact source the player is given.
     */
    private static final String STREAM = "http://stream.radio.example/stream";

    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity as Android does: from the manifest's MAIN/LAUNCHER entry. */
    @Test
    public void start() throws Exception {
        // The package manager resolves the manifest's MAIN/LAUNCHER activity, and the cast below
        // fails with ClassCastException if that activity is not news_feed.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        news_feed activity = (news_feed) Robolectric.buildActivity(type, launch).setup().get();

        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        // Masks one bit out of the display-option flags, so other options set alongside it do not
        // matter.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertEquals(APP, loaded(activity));
    }

    @Test
    public void sectionsLoadTheirPages() {
        news_feed activity = Robolectric.setupActivity(news_feed.class);
        // Parallel arrays: ids[i] must load APP + pages[i], and home maps to the empty suffix, so
        // it expects APP itself.
        int[] ids = {R.id.news, R.id.sport, R.id.columns, R.id.features, R.id.culture, R.id.opinion, R.id.home};
        String[] pages = {"/news", "/sport", "/columns", "/features", "/culture", "/opinion", ""};
        for (int i = 0; i < ids.length; i++) {
            // performIdentifierAction returns true only when some handler consumed the item.
            assertTrue(menu(activity).performIdentifierAction(ids[i], 0));
            assertEquals(APP + pages[i], loaded(activity));
        }
    }

    @Test
    public void newsLinksStayAndOtherLinksOpenArticleView() {
        news_feed activity = Robolectric.setupActivity(news_feed.class);
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();

        // False means the WebView keeps the link itself, and the null next-started intent confirms
        // that nothing was launched.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), APP + "/news/42"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "http://elsewhere.example/a"));
        assertArticle(activity, "http://elsewhere.example/a");
    }

    @Test
    public void loadErrorShowsBundledErrorPage() throws IOException {
        news_feed activity = Robolectric.setupActivity(news_feed.class);
        // Simulates a DNS failure for the main page; the bundled asset is then read directly to
        // check that it holds the error text.
        shadowOf(webView(activity)).getWebViewClient()
                .onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "lookup", APP);

        assertEquals("file:///android_asset/error.html", loaded(activity));
        try (InputStream page = context.getAssets().open("error.html")) {
            assertTrue(new String(page.readAllBytes()).contains("could not be loaded"));
        }
    }

    @Test
    public void searchLoadsResultsAtStartAndInRunningActivity() throws Exception {
        ActivityController<news_feed> controller =
                Robolectric.buildActivity(news_feed.class, search("radio & tv")).setup();
        // Expects the query percent-encoded with %20 for a space and %26 for the ampersand, for
        // example "radio & tv" becomes radio%20%26%20tv.
        assertEquals(APP + "/?search=radio%20%26%20tv", loaded(controller.get()));

        // newIntent hands the search to the already running instance, which the singleTop launch
        // mode checked below makes possible.
        controller.newIntent(search("late news"));
        assertEquals(APP + "/?search=late%20news", loaded(controller.get()));

        ActivityInfo info = context.getPackageManager()
                .getActivityInfo(controller.get().getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        assertTrue(info.metaData.containsKey("android.app.searchable"));
    }

    /** As on a device, stop() on a player that is still preparing throws. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        /**
         * Throws on stop() while the player is in PREPARING and otherwise defers to the normal
         * shadow, so a test using this shadow fails if news_feed stops a stream that has not
         * finished preparing.
         */
        @Implementation
        @Override
        protected void _stop() {
            if (getState() == State.PREPARING) {
                throw new IllegalStateException("stop() while preparing");
            }
            super._stop();
        }
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void radioPlaysRestartsAndStops() {
        // MediaInfo takes a duration and a preparation delay in milliseconds: a 60-second stream
        // that prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 0));
        news_feed activity = Robolectric.setupActivity(news_feed.class);

        play(activity);
        assertPlaying(activity, true);
        // A second play while the stream runs must leave it playing, not toggle it off.
        play(activity);
        assertPlaying(activity, true);

        menu(activity).performIdentifierAction(R.id.action_stop, 0);
        assertPlaying(activity, false);

        // A 1000 ms preparation delay means the second play below arrives while the first player
        // is still preparing, which DeviceMediaPlayer turns into an exception.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 1000));
        play(activity);
        play(activity);
        // Advancing two seconds of looper time lets the one-second preparation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertPlaying(activity, true);
    }

    @Test
    public void radioThatEndsOrFailsShowsPlayAgain() {
        // A one-second stream, so idling two seconds passes its end and the menu must offer play
        // again.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(1000, 0));
        news_feed activity = Robolectric.setupActivity(news_feed.class);
        play(activity);
        assertPlaying(activity, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertPlaying(activity, false);

        // A registered exception makes setting this data source throw, and after the failure stop
        // must stay hidden.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        play(activity);
        assertPlaying(activity, false);
    }

    @Test
    public void recreatedMenuShowsStopWhileStreamPlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 0));
        ActivityController<news_feed> controller = Robolectric.buildActivity(news_feed.class).setup();
        play(controller.get());

        // recreate destroys the activity and builds a new one, and idling lets its menu be created
        // before it is read.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // assertPlaying asks a fresh PlayStream, so passing here shows that the playing state is
        // not held per PlayStream instance.
        assertPlaying(controller.get(), true);
        menu(controller.get()).performIdentifierAction(R.id.action_stop, 0);
        assertPlaying(controller.get(), false);
    }

    @Test
    public void webcamAndMessageBoxOpenArticleView() {
        news_feed activity = Robolectric.setupActivity(news_feed.class);
        menu(activity).performIdentifierAction(R.id.action_webcam, 0);
        assertArticle(activity, "http://www.radio.example/player/webcam/");
        menu(activity).performIdentifierAction(R.id.action_camfm_contact, 0);
        assertArticle(activity, "http://www.radio.example/player/message-box/");
    }

    @Test
    public void articleViewShowsTheLinkedPage() {
        news_feed feed = Robolectric.setupActivity(news_feed.class);
        // An outside URL given to loadContent starts article_view, and that same intent is then
        // fed to article_view to check that it loads the "url" extra.
        feed.loadContent("http://elsewhere.example/story");
        Intent started = shadowOf(feed).getNextStartedActivity();

        article_view article = Robolectric.buildActivity(article_view.class, started).setup().get();
        assertEquals("http://elsewhere.example/story", loaded(article));
    }

    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    private static void play(news_feed activity) {
        menu(activity).performIdentifierAction(R.id.action_play, 0);
        // Idling runs work that the menu action posted, including menu invalidation, before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPlaying(news_feed activity, boolean playing) {
        // Play and stop visibility must always be opposite, and both must agree with the stream
        // state.
        assertEquals(playing, new PlayStream().isPlaying());
        assertEquals(!playing, menu(activity).findItem(R.id.action_play).isVisible());
        assertEquals(playing, menu(activity).findItem(R.id.action_stop).isVisible());
    }

    private static void assertArticle(Activity activity, String url) {
        // getNextStartedActivity removes the intent it returns, so each call sees a started
        // activity only once; a null result fails here with a NullPointerException.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(article_view.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
    }

    private static Menu menu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is read from the appcompat Toolbar found by its action_bar id, after idling so
        // that pending menu updates are applied.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static String loaded(Activity activity) {
        // Returns the argument of the most recent loadUrl call on the shadow WebView.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }
}
