/*
 * Shows one WebView screen that loads a bundled asset page named by an intent extra, a restored
 * session, or a configured start URL, inside the shared activity base with a toolbar and a content
 * ad slot. A WebViewClient routes each navigation: app links and the tel, sms, mailto, geo, market
 * and vnd.youtube schemes go to other apps through intents, and other links either load in the
 * WebView or, when external links are enabled, go to a browser. A WebChromeClient answers web
 * geolocation prompts and parks the callback and origin in fields until the runtime permission
 * result arrives in onRequestPermissionsResult. Lifecycle methods forward pause and resume to the
 * WebView and stop and start cookie syncing, and the back key walks the WebView history before
 * leaving the screen.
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
import java.lang.reflect.Method;

public class Website689710 extends com.mivorio.dev453956.app913139.MivorioActivity {

    /**
     * Assigned in onCreateOptionsMenu and null until the menu is built, so every use checks it for
     * null first.
     */
    MenuItem refreshItem;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * find the parked geolocation callback.
     */
    private static final int REQUEST_LOCATION_PERMISSIONS = 1;
    /**
     * Both location permissions are requested together, and the result counts as granted only if
     * every returned entry is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so one checker is shared by all instances of this screen; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentNavigationChecker parentChecker = new MivorioActivity.ParentNavigationChecker();

    /**
     * Bridges page-level browser requests (storage quota, geolocation) to Android permissions and
     * dialogs for this activity.
     */
    private final class WebsiteChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated need each time the quota is exceeded, ignoring the
            // current and total quota; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off, the origin is refused at the end without asking the user,
            // and retain is false so nothing is remembered.
            if (geolocationEnabled) {
                // Only when both permissions are already held is access granted at once; retain is
                // false, so the WebView asks again on a later prompt.
                if (ContextCompat.checkSelfPermission(Website689710.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website689710.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Enable the API
                    callback.invoke(origin, true, false);
                } else {
                    // Only one prompt can be pending: a second prompt before the permission result
                    // replaces the stored callback and origin.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // Get permission to use location
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website689710.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website689710.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show an explanation
                        final String rationale = getString(R.string.location_permission_request);
                        // OK starts the system request, whose answer arrives later in
                        // onRequestPermissionsResult; Cancel answers the page with a denial at
                        // once.
                        final DialogInterface.OnClickListener rationaleClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website689710.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without a button also denies, so the page is not
                        // left waiting for an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website689710.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, rationaleClickListener)
                                .setNegativeButton(android.R.string.cancel, rationaleClickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(Website689710.this, locationPermissions, REQUEST_LOCATION_PERMISSIONS);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * -1 marks the theme id as not yet resolved; onCreate fills it once.
     */
    int themeId = -1;
    private int pendingRequestCode = -1;
    /**
     * When false, sms links go to startActivityForUri and ordinary links stay in the WebView; when
     * true, links the WebView should not load are sent to a browser.
     */
    private boolean externalLinksEnabled = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu built mid-load can show progress at
     * once.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * One flag drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Resolves the theme id only on the first pass, so a value already set is kept.
        if (themeId == -1) {
            themeId = ActivityIdResolver.getActivityId(this);
        }

        setToolbarTitle(R.string.Website689710_activity_title);

        // The cookie sync manager must exist before getInstance is called in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new WebsiteChromeClient());

        // The WebView's geolocation setting is switched on only when the flag is set; the chrome
        // client checks the same flag.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new Website689710.WebsiteViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Storage databases go under the app's own data directory, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/"+this.getPackageName()+"/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content compatibility mode and third-party cookies need API 21 or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom is on but its on-screen buttons are hidden, so pinch zoom works without
        // the overlay controls.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered to any app that can view the URL with its MIME type; if none
        // exists, the URL opens in a browser.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentFactory.openInBrowser(webView.getContext(), url);
                }
            }
        });

        String pageFile = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageFile = intent.getStringExtra("com.mivorio.dev453956.app913139.NAVIGATION_PAGE");
        }
        // With no page extra, a recreated activity restores its saved WebView state and a fresh
        // one loads the configured start URL; with an extra, the asset always reloads and saved
        // state is ignored.
        if (pageFile == null || pageFile.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website689710_webview_content));
            }
        } else {
            webView.loadUrl("file:///android_asset/Website689710" + pageFile);
        }

        LinearLayout ad_container = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad_container, AdSettings.AdPosition.CONTENT);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load into the same container when the base class signals a
        // delayed load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        // Parent class names come from a string array resource, not from code.
        return resources
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website689710_activity_title);
    }

    /**
     * Assigned in onCreate; onDestroy and onKeyDown use it without a null check, so they rely on
     * onCreate having run.
     */
    WebView webView;

    private final class WebsiteViewClient extends WebViewClient {

        /**
         * Last URL handled, kept so that a redirect to about:blank can be replayed against it.
         */
        String lastUrl = "";

        /**
         * Records lastUrl before trying, so it changes even when no app can open the URI; any
         * exception shows a toast and returns false.
         */
        private boolean startActivityForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent i = IntentFactory.createIntent(uri, scheme);
                Website689710.this.startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * An errorResourceId of 0 suppresses the toast; the result is false whenever startActivity
         * throws.
         */
        private boolean openExternalIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();
            try {
                Intent i = new Intent(action, uri);
                Website689710.this.startActivity(i);
            } catch (Exception e) {
                if (errorResourceId != 0)
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the navigation is consumed and the WebView must not load it, false to
         * let the WebView load it; the checks run in order and the first match wins.
         */
        private boolean handleUrl(WebView view, Uri uri) {

            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // App links are tested before any scheme; a failed open only shows a toast, and the
            // navigation still counts as handled.
            if (UrlUtils.isAppLink(uri)) {
                if (!IntentFactory.openAppLink(Website689710.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // Opens the dialer with ACTION_DIAL, which shows the number without placing a
                // call; a missing dialer only produces a toast.
                Uri telUri = UriHelper.prepareUri(UrlUtils.getDialUri(uri), 5432);
                openExternalIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;

            } else if (!externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriHelper.prepareUri(uri, 5432);
                // The launch result is ignored, and the link is reported as handled either way.
                startActivityForUri(smsUri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                Uri mailUri = UriHelper.prepareUri(uri, 5418);
                openExternalIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriHelper.prepareUri(uri, 5418);
                openExternalIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri geoUri = UriHelper.prepareUri(uri, 5432);
                openExternalIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri geoUri = UriHelper.prepareUri(uri, 5383);
                openExternalIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_url);
                return true;
            } else {
                // Links reaching here are not one of the special schemes above.
                if (externalLinksEnabled) {

                    Uri externalUri = null;
                    String externalUriString = null;
                    try {
                        // A link meant for the WebView returns false so it loads in place, and
                        // lastUrl follows it.
                        if (UrlUtils.shouldLoadInWebView(uri)) {
                            // Just open link directly
                            lastUrl = uriString;
                            return false;
                        }
                        externalUri = UriHelper.toExternalUri(uri);
                        externalUriString = externalUri.toString();

                        // A missing browser only shows a toast, and the link still counts as
                        // handled.
                        try {
                            IntentFactory.openInBrowser(view.getContext(), externalUriString);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = externalUriString;
                        return true;
                    } catch (Exception e) {
                        // If that fails... compose an alert
                        if (UrlUtils.shouldLoadInWebView(uri)) {
                            // Any failure in conversion or launch is consumed: the toast and
                            // lastUrl use the original URI when it belongs in the WebView, the
                            // converted one when conversion succeeded, and otherwise the original.
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                            return true;
                        } else if (externalUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                            lastUrl = externalUriString;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                            lastUrl = uriString;
                            return true;
                        }
                    }

                } else if ("file:///android_asset/webkit/".equals(uriString)) {
                    // The asset webkit root passes through so the WebView loads it itself.
                    return false;
                } else if ("about:blank".equalsIgnoreCase(uriString)) {
                    // Stop loading of the about:blank page
                    final String scheme2 = Uri.parse(lastUrl) == null ? "" : Uri.parse(lastUrl).getScheme();
                    // An about:blank load replays the previous URL: one of the listed schemes goes
                    // back through handleUrl, so a lastUrl of "tel:123" reopens the dialer, and
                    // anything else is reloaded in the WebView.
                    if ("mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) || "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2)) {
                        handleUrl(view, Uri.parse(lastUrl));
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    lastUrl = uriString;
                    return false;
                }
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Null or empty URLs are swallowed and recorded as is, without reaching handleUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrl(view, Uri.parse(url));
            }
        }

        /**
         * API 24 and newer call this overload, which feeds the request URL into the same handleUrl
         * logic.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Progress is shown as each page starts, and the flag lets a later-built menu pick it
            // up.
            pageLoading = true;
            showRefreshProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) MenuItemCompat.a(refreshItem);
            // Cookies are synced after every finished page so they outlast the process.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // WebView's public no-argument onPause is looked up by name; the call is skipped when the
        // method is missing or fails.
        invokeWebViewMethod("onPause");

        // Cookie syncing is stopped here and restarted in onResume, keeping the two in step with
        // the activity.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

    }

    @Override
    protected void onDestroy()
    {
        // The WebView is destroyed before the superclass tears down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The WebView's history and state are saved beside the superclass's, and onCreate restores
        // them when no page extra is given.
        super.onSaveInstanceState(outState);
        webView.saveState(outState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // If a page is already loading when the menu is built, progress shows at once instead of
        // waiting for the next page start.
        MenuItem item = menu.findItem(R.id.refresh);
        this.refreshItem = item;
        if (pageLoading) showRefreshProgress();

        return super.onCreateOptionsMenu(menu);

    }

    protected final void showRefreshProgress() {
        // Does nothing until the menu exists; onCreateOptionsMenu covers loads that started
        // earlier.
        if (refreshItem != null) MenuItemCompat.b(refreshItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh reloads the current page and consumes the click even when no WebView exists.
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }

            return true;

        } else {
            return (super.onOptionsItemSelected(item));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first; only with no history left does the activity
        // handle the key and close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed()
    {        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSIONS:
                // The result is used only while a geolocation callback is parked; otherwise it
                // goes to the superclass.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // Granted only when there are results and all of them were granted
                    boolean granted = grantResults.length > 0;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                    // Retain is false, so the decision applies to this request only; the fields
                    // are then cleared so a later result cannot answer the same prompt twice.
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Finds a public no-argument WebView method by name and calls it on the current WebView; it
     * does nothing when the WebView is null, and lookup or call failures are swallowed.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Class<?> clazz = WebView.class;
                Method method = clazz.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

}
