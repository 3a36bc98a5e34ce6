/*
 * Checks the four web screens and the launcher navigation between them under Robolectric, reading
 * the shadow WebView for loaded URLs, reloads and back steps. The link tests call a screen's
 * WebViewClient directly and read the intent that it starts. In this way each URL scheme is
 * checked for the action and data it maps to, and for the toast shown when no app can take the
 * link. One test also checks the decode format that the Glide modules declared in the manifest
 * choose.
 */
package com.mivorio.dev453956.app913139;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {

    /**
     * This extra names a page inside a screen's asset folder; a screen opened with it loads that
     * page instead of index.html.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev453956.app913139.NAVIGATION_PAGE";

    /**
     * WEB_SCREENS and TITLES are read in parallel: index i gives a screen class and the action bar
     * title it must show.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] WEB_SCREENS = new Class[] {
            Website686646.class, Website686723.class, Website689701.class, Website689710.class};

    private static final String[] TITLES = {"Home", "About", "Events", "Contact"};

    private static ShadowWebView webViewOf(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    private static Menu optionsMenu(Activity activity) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void eachWebScreenShowsItsPageAndSteps() {
        for (int i = 0; i < WEB_SCREENS.length; i++) {
            // Each screen loads from the asset folder named after its class's simple name, with
            // index.html as the default page.
            String folder = "file:///android_asset/" + WEB_SCREENS[i].getSimpleName();
            Activity activity = Robolectric.setupActivity(WEB_SCREENS[i]);
            ShadowWebView webView = webViewOf(activity);
            assertEquals(TITLES[i], activity.getActionBar().getTitle().toString());
            assertEquals(folder + "/index.html", webView.getLastLoadedUrl());

            // Refresh reloads the page instead of loading it again, so the reload count goes to 1.
            optionsMenu(activity).performIdentifierAction(R.id.refresh, 0);
            assertEquals(1, webView.getReloadInvocations());

            // Back steps through the WebView's history only while it can go back; with no history,
            // the go-back count stays at 1.
            webView.setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, webView.getGoBackInvocations());
            webView.setCanGoBack(false);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, webView.getGoBackInvocations());

            // The page extra "/contact.html" is appended to the same asset folder.
            Intent page = new Intent(RuntimeEnvironment.getApplication(), WEB_SCREENS[i]).putExtra(NAVIGATION_PAGE, "/contact.html");
            Activity paged = Robolectric.buildActivity(WEB_SCREENS[i], page).setup().get();
            assertEquals(folder + "/contact.html", webViewOf(paged).getLastLoadedUrl());
        }
    }

    @Test
    public void topLevelScreensReachEachOtherAndGoUpToTheLauncher() {
        // The launch intent must resolve to Website686646, which shows no up arrow and lists
        // Refresh, the other three screens and Podcast, so item 2 opens Events.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Website686646.class.getName(), launch.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(Website686646.class, launch).setup().get();
        assertEquals(0, home.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        Menu menu = optionsMenu(home);
        assertEquals(java.util.Arrays.asList("Refresh", "About", "Events", "Contact", "Podcast"), titles(menu));
        menu.performIdentifierAction(menu.getItem(2).getItemId(), 0);
        assertEquals(Website689701.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A screen other than the launcher shows the up arrow and leaves itself out of its menu;
        // pressing home starts the launcher screen with FLAG_ACTIVITY_CLEAR_TOP and finishes this
        // screen.
        Activity events = Robolectric.setupActivity(Website689701.class);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, events.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(titles(optionsMenu(events)).contains("Events"));
        shadowOf(events).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(events).getNextStartedActivity();
        assertEquals(Website686646.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(events.isFinishing());
    }

    @Test
    public void glideModulePrefersFullColour() {
        Context context = RuntimeEnvironment.getApplication();
        final List<DecodeFormat> chosen = new ArrayList<>();
        // The builder subclass records each decode format that the modules set, so the test can
        // require exactly one call, with PREFER_ARGB_8888.
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                chosen.add(format);
                return super.setDecodeFormat(format);
            }
        };
        for (GlideModule module : new ManifestParser(context).parse()) {
            module.applyOptions(context, builder);
        }
        assertEquals(java.util.Collections.singletonList(DecodeFormat.PREFER_ARGB_8888), chosen);
    }

    /**
     * The screen's client must claim the URL; the return value is the intent it started, or null
     * when it started none.
     */
    private static Intent follow(Activity activity, String url) {
        WebView view = activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(url, client.shouldOverrideUrlLoading(view, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksOfEachSchemeGoToTheirIntents() {
        for (Class<? extends Activity> screen : WEB_SCREENS) {
            Activity activity = Robolectric.setupActivity(screen);
            // tel becomes ACTION_DIAL, and sms becomes ACTION_SENDTO with the number as the
            // scheme-specific part and the URL-decoded body in sms_body; mailto, geo, market and
            // vnd.youtube become ACTION_VIEW with the URL unchanged.
            Intent dial = follow(activity, "tel:+15555550100");
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15555550100", dial.getDataString());
            Intent sms = follow(activity, "sms:+15555550100?body=Hello%20there");
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("+15555550100", sms.getData().getSchemeSpecificPart());
            assertEquals("Hello there", sms.getStringExtra("sms_body"));
            for (String url : new String[] {"mailto:hello@example.com", "geo:0,0?q=Town+Hall",
                    "market://details?id=x", "vnd.youtube:abc"}) {
                Intent view = follow(activity, url);
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(url, view.getDataString());
            }

            // The app's own scheme names a screen by its class's simple name; the path becomes the
            // page extra, a link without a path sets no extra, and an unknown screen starts
            // nothing and shows a failure toast.
            Intent appLink = follow(activity, "mivorio://Website689710/index.html");
            assertEquals(Website689710.class.getName(), appLink.getComponent().getClassName());
            assertEquals("/index.html", appLink.getStringExtra(NAVIGATION_PAGE));
            assertFalse(follow(activity, "mivorio://Website686646").hasExtra(NAVIGATION_PAGE));
            assertEquals(null, follow(activity, "mivorio://NoSuchScreen/index.html"));
            assertEquals("Failed to open mivorio://NoSuchScreen/index.html", ShadowToast.getTextOfLatestToast());

            WebView view = activity.findViewById(R.id.webView1);
            // A download offered by the page opens as a view intent with its MIME type, while
            // ordinary http links are left to the WebView.
            webViewOf(activity).getDownloadListener().onDownloadStart("http://localhost/a.mp3", "", "", "audio/mpeg", 10);
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals("audio/mpeg", download.getType());
            assertFalse(webViewOf(activity).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/page.html"));
        }
    }

    @Test
    public void blankPageReplaysTheLastLinkAndMissingAppsShowToasts() {
        for (Class<? extends Activity> screen : WEB_SCREENS) {
            Activity activity = Robolectric.setupActivity(screen);
            // about:blank replays the last external link as a new intent, but after an http link
            // it starts nothing and the WebView keeps the http page.
            follow(activity, "mailto:hello@example.com");
            assertEquals("mailto:hello@example.com", follow(activity, "about:blank").getDataString());

            WebView view = activity.findViewById(R.id.webView1);
            webViewOf(activity).getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/page.html");
            assertEquals(null, follow(activity, "about:blank"));
            assertEquals("http://localhost/page.html", webViewOf(activity).getLastLoadedUrl());

            // With checkActivities on, Robolectric throws when no activity resolves an intent, so
            // each scheme's missing-app toast shows; the toast record is reset before each link,
            // and the check is turned off again at the end of each pass.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            String[][] expected = {{"tel:1", "No dialer is available"}, {"mailto:a@b.c", "No email app is set up"},
                    {"geo:0,0", "No app found to open the map location"}, {"market://details?id=x", "No app found to open the store link"},
                    {"vnd.youtube:abc", "No app found to open the link"}, {"sms:1", "No app found to open the link"}};
            for (String[] link : expected) {
                ShadowToast.reset();
                assertEquals(null, follow(activity, link[0]));
                assertEquals(link[1], ShadowToast.getTextOfLatestToast());
            }
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }
}
