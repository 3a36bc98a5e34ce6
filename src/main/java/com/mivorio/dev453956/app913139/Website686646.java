/*
 * Hosts one WebView and sets it up for JavaScript, storage, cookies, zoom and downloads. It then
 * loads a bundled asset page named by an intent extra, or the saved WebView state, or a default
 * URL from resources. A custom chrome client answers page geolocation prompts, parking the
 * WebView's callback and origin in fields until the runtime permission result reaches
 * onRequestPermissionsResult. A custom view client sends each navigation through handleUrlLoad,
 * which hands dial, SMS, mail, map, market and app links to other activities and records lastUrl.
 * Page start and finish set the loading flag that drives the refresh menu item, and lifecycle
 * callbacks pause, resume and sync cookies.
 */
package com.mivorio.dev453956.app913139;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website686646 extends MivorioActivity {

    /**
     * Requested together under request code 1, so onRequestPermissionsResult sees one grant result
     * per entry and needs every one granted.
     */
    static private String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ParentNavigationChecker parentChecker = new MivorioActivity.ParentNavigationChecker();

    /**
     * -1 marks the id as unresolved, so onCreate asks ActivityIdResolver only while it still holds
     * -1.
     */
    int themeId = -1;
    private int pendingIndex = -1;
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * When false, sms/smsto links go to startIntentForUri and ordinary links load inside the
     * WebView; when true, the catch-all branch in handleUrlLoad sends most links out to a browser.
     */
    private boolean handleIntentUrls = false;
    private boolean loading = false;
    /**
     * While false, the WebView's geolocation setting stays off and any geolocation prompt that
     * arrives is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
     * the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Set together with geoOrigin when a page asks for location before permission is held, and
     * cleared in onRequestPermissionsResult; both must be non-null for a result to be routed to
     * the page.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and invokes it; a missing method or a
     * failed call is ignored, and nothing happens before webView is assigned in onCreate.
     */
    private void callWebViewMethod(final String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (final NoSuchMethodException e) {
                // Do nothing
            } catch (final IllegalAccessException e) {
                // Do nothing
            } catch (final InvocationTargetException e) {
                // Do nothing
            }
        }
    }

    /**
     * Called from onPageStarted and onCreateOptionsMenu; if a page starts before the menu exists,
     * the item is null here and onCreateOptionsMenu replays the call using the loading flag.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.b(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website686646_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        // The parent screens come from a string-array resource, so the list can be changed without
        // touching this class.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is resolved only while themeId still holds the -1 sentinel.
        if (themeId == -1) {
            themeId = ActivityIdResolver.getActivityId(this);
        }
        setToolbarTitle(R.string.Website686646_activity_title);


        // Must run before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance(), which fails if no instance has been created.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        // The chrome client is installed whatever geolocationEnabled says, because it also answers
        // storage-quota requests and denies prompts when geolocation is off.
        webView.setWebChromeClient(new GeolocationWebChromeClient());
        if(geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlLoadingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);

        // Database files go under the app's own data directory, derived from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and per-WebView third-party cookie control exist only from Lollipop
        // onward, so older devices keep the defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // setPluginState exists only above ECLAIR_MR1, so the check skips it on older releases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with the server's MIME type; when
        // no such app exists, the URL goes to a browser through IntentFactory instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentFactory.openInBrowser(webView.getContext(), url);
                }
            }

        });

        String navPage = "";
        final Intent intent = getIntent();
        if (intent != null){
            navPage = intent.getStringExtra("com.mivorio.dev453956.app913139.NAVIGATION_PAGE");
        }

        if(navPage != null && !navPage.equals(""))
        {
            String file = "file:///android_asset/Website686646" + navPage;
            webView.loadUrl(file);
        }
        else if (savedInstanceState != null) {
            // Restores the page and back/forward history that onSaveInstanceState wrote into this
            // bundle.
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Website686646_webview_content));
        }
        // The same content ad is requested again from onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so the refresh animation can be driven; a page already loading when the menu is
        // built would otherwise show no animation, since onPageStarted found no item.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Add delayed ad loading calls here if required
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass tears the activity down.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history; only when there is no earlier page does the
        // key reach the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()){
            case R.id.refresh: {
                if (webView != null) {
                    // Reloading fires onPageStarted again, which restarts the refresh animation.
                    webView.reload();
                }
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView by reflection, then stops cookie syncing until onResume starts it
        // again.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1 with a pending geolocation callback is answered here; every other
        // result goes to the superclass.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // An empty result array counts as denied; otherwise one denial is enough, so fine
            // denied and coarse granted gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The final false tells the WebView not to retain the decision; clearing the fields
            // afterwards sends any later result for code 1 to the superclass.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The superclass saves the views and fragments, and the WebView state goes in beside them.
        super.onSaveInstanceState(outState);
        // Written after the superclass state, into the same bundle that onCreate passes to
        // restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    private final class GeolocationWebChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimated 5 MB database gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If either location permission is missing, the callback and origin are stored
                // first, because the answer arrives later in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(Website686646.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(Website686646.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // With no rationale needed the system dialog opens directly; otherwise an
                    // explanation dialog comes first and its OK button makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website686646.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(Website686646.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website686646.this, locationPermissions, 1);
                    } else {
                        final String requestMessage = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the request for code 1; Cancel denies the page at once
                                // with the stored callback and origin.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website686646.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with Back or a touch outside denies the page just
                        // as Cancel does.
                        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website686646.this)
                                .setMessage(requestMessage)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
                else {
                    // Both permissions are already held, so the page is granted at once and
                    // nothing is stored.
                    callback.invoke(origin, true, false);
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }

    }

    private final class UrlLoadingWebViewClient extends WebViewClient {

        /**
         * Returning true means the app took the navigation and the WebView must not load it; false
         * lets the WebView load it. Checks run in a fixed order: app links first, then the fixed
         * schemes, then the handleIntentUrls catch-all, then the asset and about:blank cases. Most
         * branches record lastUrl so that a later about:blank can replay it.
         */
        private boolean handleUrlLoad(final WebView view, final Uri uri) {
                final String scheme = uri.getScheme();
                final String uriString = uri.toString();

            // App links go out through IntentFactory; if that fails, a toast shows the display
            // URL, and the WebView still does not load it.
            if(com.mivorio.dev453956.app913139.UrlUtils.isAppLink(uri)) {
                if(!com.mivorio.dev453956.app913139.IntentFactory.openAppLink(Website686646.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev453956.app913139.UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    startActionWithUri(Intent.ACTION_DIAL, UriHelper.prepareUri(UrlUtils.getDialUri(uri), 5432),  R.string.dialer_not_available);
                    return true;
                }
                else if (!handleIntentUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    startIntentForUri(UriHelper.prepareUri(uri, 5432), scheme);
                    return true;
                }
                else if ("mailto".equals(scheme)) {
                    // Mail
                    startActionWithUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                }
                else if ("geo".equals(scheme)) {
                    startActionWithUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                }
                else if ("market".equals(scheme)) {
                    startActionWithUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    startActionWithUri(Intent.ACTION_VIEW, UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                    return true;
                }
                else if (handleIntentUrls) {
                    String modifiedUri = null;
                    Uri modifiedUriObject = null;
                    try {
                        if (UrlUtils.shouldLoadInWebView(uri)) {
                            // This is a special URI. We don't use resolveUri on it - but also make sure to retain the original
                            // parsed URL literally rather than the parsed content that we do with resolveUri

                            lastUrl = uriString;
                            return false;
                        }

                        modifiedUriObject = UriHelper.toExternalUri(uri);
                        modifiedUri = modifiedUriObject.toString();
                        try {
                            IntentFactory.openInBrowser(view.getContext(), modifiedUri);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = modifiedUri;
                    } catch (Exception ex) {

                        // we failed to handle the URL at all!
                        if (UrlUtils.shouldLoadInWebView(uri)) {
                            // On any exception the toast and lastUrl use the original URI if the
                            // WebView could load it; otherwise they use the converted URI if
                            // conversion got that far, and else the original.
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(com.mivorio.dev453956.app913139.UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        } else if(modifiedUriObject != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev453956.app913139.UrlUtils.getDisplayUrl(modifiedUriObject)), Toast.LENGTH_SHORT).show();
                            lastUrl = modifiedUri;
                        }
                        else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, com.mivorio.dev453956.app913139.UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                        }

                    }
                    // Returns true even after a failure, so the WebView never loads a URL that
                    // reached this branch.
                    return true;
                }
                else if ("file:///android_asset/webkit/".equals(uriString)) {
                    // Let the WebView load this asset URL itself
                    return false;
                }
                else if ("about:blank".equalsIgnoreCase(uriString)){

                    // Re-handle the last URL when the WebView lands on a blank page
                    boolean handleLastUrl = false;
                    // On about:blank the last recorded URL is dispatched again.
                    Uri origUri = Uri.parse(lastUrl);
                    if(origUri != null){
                        final String lastUrlScheme = origUri.getScheme();
                        // A last URL with one of these schemes goes back through handleUrlLoad, so
                        // "tel:123" relaunches the dialer; any other URL, such as an https page,
                        // is reloaded in the WebView.
                        handleLastUrl = "mivorio".equals(lastUrlScheme) ||
                                        "tel".equals(lastUrlScheme) ||
                                        "mailto".equals(lastUrlScheme) ||
                                        "geo".equals(lastUrlScheme) ||
                                        "market".equals(lastUrlScheme) ||
                                        "vnd.youtube".equals(lastUrlScheme) ||
                                        "sms".equals(lastUrlScheme) ||
                                        "smsto".equals(lastUrlScheme);
                    }

                    if (handleLastUrl) {
                        this.handleUrlLoad(view, origUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }

                    return true;
                }
                else {
                    // Any other URL is recorded and left for the WebView to load.
                    lastUrl = uriString;
                }

            return false;
        }

        /**
         * Records the URI before launching so the about:blank replay can find it; any exception,
         * including no matching activity, shows the given message unless its id is 0.
         */
        private boolean startActionWithUri(final String action, final Uri uri, final int noFoundId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception e1) {
                if (noFoundId != 0) {
                    Toast.makeText(getApplicationContext(), noFoundId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        private boolean startIntentForUri(final Uri uri, final String scheme){
            lastUrl = uri.toString();
            try{
                // IntentFactory chooses the intent from the scheme; a failure to build or start it
                // shows the generic no-app toast.
                final Intent intent = IntentFactory.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Shared by handleUrlLoad and both launch helpers; it holds the last URL dispatched, which
         * may be the converted external form.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(final WebView view, String url) {
            // Do nothing
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // Clearing the flag keeps a menu created later from restarting the animation.
            loading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.a(refreshMenuItem);
            }
            // Flushes cookies to storage after each finished page instead of waiting for the next
            // periodic sync.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Set before the animation starts, so onCreateOptionsMenu can restart it if the menu
            // is built mid-load.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Do nothing
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Used on API 24 and above, while older releases call the String overload; both end in
         * handleUrlLoad.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {

            final Uri uri = request.getUrl();
            return handleUrlLoad(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            // A null or empty URL is swallowed without loading and stored as lastUrl.
            if (url == null || url.equals("")){
                lastUrl = url;
                return true;
            }
            final Uri uri = Uri.parse(url);
            return handleUrlLoad(view, uri);
        }
    }
}
