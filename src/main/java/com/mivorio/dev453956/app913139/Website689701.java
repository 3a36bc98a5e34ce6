/*
 * Shows one WebView screen, loading a bundled asset page named by an intent extra, a saved WebView
 * state, or a URL from a string resource. WebClient intercepts each navigation and sends special
 * schemes (app links, tel, sms, mailto, geo, market, vnd.youtube) to other apps, remembering the
 * last handled URL in lastUrl so an about:blank navigation can be replayed. ChromeClient grows
 * database quota and answers geolocation prompts. A prompt that needs runtime permission parks its
 * callback and origin in geoCallback and geoOrigin until onRequestPermissionsResult answers
 * request code 1. pageLoading, set on page start and finish, lets onCreateOptionsMenu call
 * startRefreshAnimation when the menu is built during a load.
 */
package com.mivorio.dev453956.app913139;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.MenuItem;
import android.webkit.CookieManager;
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

public class Website689701 extends MivorioActivity {
    /**
     * Both location permissions go out in one request with code 1, and onRequestPermissionsResult
     * grants only if every entry came back granted.
     */
    private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Static, so one checker serves every instance; isParentReachable consults it.
     */
    private static MivorioActivity.ParentNavigationChecker helper = new MivorioActivity.ParentNavigationChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIdResolver only while it still
     * holds -1.
     */
    int themeId = -1;
    private int savedIndex = -1;
    /**
     * When true, handleUrl skips the dedicated sms/smsto handling and sends any URL that
     * shouldLoadInWebView rejects to a browser.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; read by onCreateOptionsMenu, which
     * may run after a load has already begun.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView setting in onCreate and every geolocation prompt; when false, each
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together, while
     * on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, set together with geoOrigin while a permission request is
     * outstanding and cleared by onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Invokes a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        if(this.webView != null) {
            try {
                // getMethod finds only public methods, so a WebView lacking the named method ends
                // in NoSuchMethodException and the call is skipped.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
                ;
            } catch (IllegalAccessException e) {
                ;
            } catch (InvocationTargetException e) {
                ;
            }
        }

    }

    /**
     * Does nothing until onCreateOptionsMenu has stored refreshMenuItem; that method calls this
     * again if a load is already under way.
     */
    protected final void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.b(this.refreshMenuItem);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website689701_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.themeId == -1) {
            this.themeId = ActivityIdResolver.getActivityId(this);
        }

        this.setToolbarTitle(R.string.Website689701_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new Website689701.ChromeClient());
        // Geolocation is enabled in the settings only when the flag allows, and the prompt handler
        // checks the same flag again.
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new Website689701.WebClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private databases folder, built from its package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance exist only from Lollipop (API 21),
        // so they are applied only there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        // Plugin state is set on every release newer than ECLAIR_MR1 (API 7).
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to another app as a VIEW intent carrying the server's MIME type; if
        // no app accepts it, the URL goes to a browser instead.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Website689701.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentFactory.openInBrowser(Website689701.this.webView.getContext(), url);
                }

            }
        });
        String page = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            page = intent.getStringExtra("com.mivorio.dev453956.app913139.NAVIGATION_PAGE");
        }

        if(page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/" + "Website689701" + page);
        } else {
            // Without a page extra, a recreated activity restores its history from the saved
            // bundle, and a fresh one loads the URL held in the string resource.
            if(savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(this.getString(R.string.Website689701_webview_content));
            }

        }
        // Ads load into contentAdLayout here and again in onDelayedAdLoad when the superclass
        // signals a later load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks and startRefreshAnimation can reach the refresh item later.
        this.refreshMenuItem = menu.findItem(R.id.refresh);
        // Without this, a load that began before the menu was built would not reach
        // startRefreshAnimation for the new item.
        if(this.pageLoading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown runs; nothing may use webView
        // after this.
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps back through WebView history first and leaves the activity only when there is
        // none.
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reloading fires onPageStarted again, so pageLoading and the menu item follow the new
        // load.
        if(item.getItemId() == R.id.refresh) {
            if(this.webView != null) {
                this.webView.reload();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops periodic cookie syncing; onResume
        // restarts both.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with both a parked callback and an origin is handled here; every
        // other result goes to the superclass.
        if(requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
            boolean granted;
            // An empty results array is treated as a denial.
            if(grantResults.length > 0) {
                int count = grantResults.length;

                // Any entry not equal to 0 (PERMISSION_GRANTED) denies, so {0, -1} answers false
                // and {0, 0} answers true. Each path passes retain=false, so the origin is asked
                // again next time, then clears the parked pair.
                for(int index = 0; index < count; ++index) {
                    if(grantResults[index] != 0) {
                        granted = false;
                        this.geoCallback.invoke(this.geoOrigin, granted, false);
                        this.geoCallback = null;
                        this.geoOrigin = null;
                        return;
                    }
                }

                granted = true;
                this.geoCallback.invoke(this.geoOrigin, granted, false);
                this.geoCallback = null;
                this.geoOrigin = null;
                return;
            }

            granted = false;
            this.geoCallback.invoke(this.geoOrigin, granted, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView state is written beside the superclass's, and onCreate passes it to
        // restoreState.
        super.onSaveInstanceState(outState);
        this.webView.saveState(outState);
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
        this.setContentView(R.layout.webview_main);
    }

    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each quota request is met with double the estimated size, e.g. an estimate of 5 MB
            // yields 10 MB, whatever the current quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the flag on, a prompt is granted at once if the permissions are held, or else
            // parked while permission is sought; with the flag off, the origin is denied.
            if(Website689701.this.geolocationEnabled) {
                // Both fine and coarse location must be granted (0 is PERMISSION_GRANTED) for an
                // immediate answer.
                if(ContextCompat.checkSelfPermission(Website689701.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Website689701.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    callback.invoke(origin, true, false);
                } else {
                    // Parked before asking, because onRequestPermissionsResult answers the page
                    // later through these fields.
                    Website689701.this.geoCallback = callback;
                    Website689701.this.geoOrigin = origin;
                    // If neither permission needs a rationale, the system request goes out
                    // directly; otherwise a dialog explains first and its OK button sends the same
                    // request.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Website689701.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website689701.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        ActivityCompat.requestPermissions(Website689701.this, Website689701.locationPermissions, 1);
                    } else {
                        String message = Website689701.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    // Declining answers the page with a denial, but leaves
                                    // geoCallback set.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website689701.this.geoCallback.invoke(Website689701.this.geoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website689701.this, Website689701.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button also answers with a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Website689701.this.geoCallback.invoke(Website689701.this.geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website689701.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    private final class WebClient extends WebViewClient {
        /**
         * Most recent URL handled here or let through, replayed when the page navigates to
         * about:blank; starts empty.
         */
        String lastUrl;

        private WebClient() {
            this.lastUrl = "";
        }

        /**
         * Returns true when the navigation was dealt with here and the WebView must not load it,
         * false to let it load. Checks run in a fixed order: app links, tel, sms/smsto, mailto,
         * geo, market, vnd.youtube, the external-open branch, the asset root, about:blank, then
         * ordinary URLs.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An app link is always consumed, and a failure to open it shows a toast with its
            // display form.
            if(UrlUtils.isAppLink(uri)) {
                if(!IntentFactory.openAppLink(Website689701.this, uri)) {
                    Toast.makeText(Website689701.this.getApplicationContext(), Website689701.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(uri)}), 0).show();
                }

                this.lastUrl = uri.toString();
                return true;
            }

            if("tel".equals(scheme)) {
                // The tel URI is rewritten by getDialUri and offered to the dialer with DIAL,
                // which does not place the call itself.
                this.launchIntent("android.intent.action.DIAL", UriHelper.prepareUri(UrlUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            if(!Website689701.this.externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openIntentFromUri(UriHelper.prepareUri(uri, 5432), scheme);
                return true;
            }

            if("mailto".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriHelper.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if("geo".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriHelper.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if("market".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriHelper.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if("vnd.youtube".equals(scheme)) {
                this.launchIntent("android.intent.action.VIEW", UriHelper.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // Here only URLs that shouldLoadInWebView accepts stay in the WebView; the rest are
            // converted with toExternalUri and sent to a browser.
            if(Website689701.this.externalOpenEnabled) {
                String appUrl = null;
                Uri appUri = null;

                // An exception in the check, the conversion or the browser launch leaves this
                // block for the toast code below, where appUri tells the cases apart.
                attempt: {
                    try {
                        if(UrlUtils.shouldLoadInWebView(uri)) {
                            this.lastUrl = url;
                            return false;
                        }

                        appUri = UriHelper.toExternalUri(uri);
                        appUrl = appUri.toString();
                    } catch (Exception e) {
                        break attempt;
                    }

                    try {
                        try {
                            IntentFactory.openInBrowser(view.getContext(), appUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Website689701.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                        }

                        this.lastUrl = appUrl;
                        return true;
                    } catch (Exception e) {
                        // Falls through to the failure message below.
                    }
                }

                Object displayText;
                // If shouldLoadInWebView now accepts the URL, the toast shows the formatted
                // original URL.
                if(UrlUtils.shouldLoadInWebView(uri)) {
                    displayText = UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri));
                } else {
                    // A converted URI that failed to open is reported and recorded in place of the
                    // original.
                    if(appUri != null) {
                        Toast.makeText(Website689701.this.getApplicationContext(), Website689701.this.getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayUrl(appUri)}), 0).show();
                        this.lastUrl = appUrl;
                        return true;
                    }

                    displayText = UrlUtils.getDisplayUrl(uri);
                }

                Toast.makeText(Website689701.this.getApplicationContext(), Website689701.this.getString(R.string.failed_to_open_url, new Object[]{displayText}), 0).show();
                this.lastUrl = url;
                return true;
            }

            // The asset webkit folder URL is left to the WebView without touching lastUrl.
            if("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // about:blank replays lastUrl: a scheme in the list below goes back through handleUrl,
            // anything else is loaded directly, so after a tel link the dialer is offered again.
            if("about:blank".equalsIgnoreCase(url)) {
                Uri lastUri = Uri.parse(this.lastUrl);
                boolean handledScheme = false;
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        handledScheme = true;
                    }
                }

                if(handledScheme) {
                    this.handleUrl(view, lastUri);
                    return true;
                }

                view.loadUrl(this.lastUrl);
                return true;
            }

            // Ordinary URLs are recorded and then loaded by the WebView itself.
            this.lastUrl = url;
            return false;
        }

        /**
         * Records the URI first, so even a failed launch is what about:blank replays. Any
         * exception from startActivity shows the given message, unless its id is 0, and returns
         * false; handleUrl ignores the result.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Website689701.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(errorMessageId != 0) {
                    Toast.makeText(Website689701.this.getApplicationContext(), errorMessageId, 0).show();
                }

                return false;
            }
        }

        /**
         * Works like launchIntent, but IntentFactory builds the intent from the URI and scheme,
         * and a failure always shows the generic message.
         */
        private boolean openIntentFromUri(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentFactory.createIntent(uri, scheme);
                Website689701.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website689701.this.getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clearing pageLoading here means a menu built after the load ends will not call
            // startRefreshAnimation.
            Website689701.this.pageLoading = false;
            if(Website689701.this.refreshMenuItem != null) {
                MenuItemCompat.a(Website689701.this.refreshMenuItem);
            }

            // Pushes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            Website689701.this.pageLoading = true;
            Website689701.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later call this overload with a request object; both overloads end in
         * handleUrl.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if(url != null && !url.equals("")) {
                handled = this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastUrl = url;
                handled = true;
            }

            return handled;
        }
    }
}
