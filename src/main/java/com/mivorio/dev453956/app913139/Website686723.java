/*
 * Shows web content in a WebView with a toolbar and an options menu. onCreate configures the view
 * and loads one of three things: an asset page named by an intent extra, a saved WebView state, or
 * a URL from a string resource. A chrome client answers geolocation prompts by checking runtime
 * location permissions, and it parks the WebView callback and origin in fields until
 * onRequestPermissionsResult or a dialog listener settles them. A view client routes link clicks:
 * chosen schemes go to other apps through intents, and other URLs stay in the WebView, while
 * lastUrl records the latest target so an about:blank navigation can replay it. Page start and
 * finish toggle the loading flag that the menu's refresh item reads, and the lifecycle callbacks
 * pause and resume the WebView and cookie sync.
 */
package com.mivorio.dev453956.app913139;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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

public class Website686723 extends MivorioActivity {
	/**
	 * -1 marks the id as unresolved, and onCreate fills it from ActivityIdResolver only while it
	 * still holds that value.
	 */
	int themeResId = -1;
	/**
	 * Static, so every instance shares one checker; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentNavigationChecker navHelper = new MivorioActivity.ParentNavigationChecker(); 
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	private int savedIndex = -1;
	/**
	 * When true, sms and smsto links skip their own branch, and web URLs that
	 * UrlUtils.shouldLoadInWebView rejects open in an outside browser.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a page
	 * that began loading before the menu existed still gets the animation.
	 */
	private boolean loading = false;
	/**
	 * When false, geolocation is never switched on in the settings, and every prompt is denied at
	 * once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Request code that onRequestPermissionsResult matches before it answers a pending geolocation
	 * prompt.
	 */
	private static final int PERMISSIONS_REQUEST_LOCATION = 1;
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Held only while a runtime permission answer is outstanding; onRequestPermissionsResult
	 * invokes it and then clears it, together with pendingGeoOrigin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	// Calls a no-argument WebView method by name, ignoring failures.
	private void invokeWebViewMethod(String methodName) {
		// Does nothing without a view; getMethod finds only public methods, and a lookup failure,
		// an access failure or an exception thrown inside the call is swallowed, so lifecycle
		// callbacks never fail here.
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (themeResId == -1)
        	themeResId = ActivityIdResolver.getActivityId(this);
    
        
        setToolbarTitle(R.string.Website686723_activity_title);        
        
        // Creates the sync manager that onResume, onPause and onPageFinished later fetch with
        // getInstance.
        CookieSyncManager.createInstance(this);
        
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());
        // Geolocation is turned on in the settings only when the flag allows it; the chrome client
        // also checks the flag on each prompt.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new UrlLoadingWebViewClient());        
        webView.getSettings().setJavaScriptEnabled(true);        
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving "/data/data/<package>/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from API 21, so older
        // devices skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only above API 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden
        // because display controls are forced off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that can view the URL with its MIME type; if none
		// exists, the URL goes to IntentFactory.openInBrowser instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, final String contentDisposition, final String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
			    i.setDataAndType(Uri.parse(url), mimetype);
			    try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentFactory.openInBrowser(webView.getContext(), url);
				}
			}
		});
        
    	// getStringExtra returns null when the extra is absent, so the check below tests for both
    	// null and empty.
    	String urlParam = "";
        Intent intent = getIntent();
        if (intent != null)
        	urlParam = intent.getStringExtra("com.mivorio.dev453956.app913139.NAVIGATION_PAGE");
        
        if (urlParam != null && !urlParam.equals("")) {
        	String urlToLoad = "file:///android_asset/Website686723" + urlParam;
        	webView.loadUrl(urlToLoad);
        } else {
        	// A saved state is restored only when no page was requested; with no state either, the
        	// default URL comes from a string resource.
        	if (savedInstanceState != null)
        		webView.restoreState(savedInstanceState); 
        	else
        		webView.loadUrl(getString(R.string.Website686723_webview_content));
        }

        LinearLayout bottomAdLayout = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad makes the same call into the same layout.
        AdLoader.loadAd(this, bottomAdLayout, AdSettings.AdPosition.DEFAULT);        
    }
    final private class PermissionChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
            // The last argument of invoke is false, so the WebView does not remember the decision
            // and prompts again for the next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            int fineLocationPermission = ContextCompat.checkSelfPermission(Website686723.this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(Website686723.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // Both fine and coarse location must be granted before the origin is allowed.
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED
                && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // The answer comes later, from onRequestPermissionsResult or a dialog listener, so the
            // callback and origin are stored before asking.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;
            // The system request goes out at once unless either permission needs a rationale; in
            // that case a dialog explains the request first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website686723.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Website686723.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(Website686723.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    // OK requests the permissions and Cancel denies the origin; any other button
                    // does nothing.
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Website686723.this, locationPermissions, PERMISSIONS_REQUEST_LOCATION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog with back or an outside touch also denies, so the
                    // WebView callback is still answered.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };

            new AlertDialog.Builder(Website686723.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, clickListener)
                    .setNegativeButton(android.R.string.cancel, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create().show();
        }

        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
                final long estimatedSize, final long totalUsedQuota,
                final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size without regard to currentQuota; an estimate of 5 MB
            // yields a 10 MB quota.
            final long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

    }
    private final class UrlLoadingWebViewClient extends WebViewClient {
		/**
		 * The most recent URL this client routed; an about:blank navigation replays it.
		 */
		String lastUrl = "";
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
    	
    	private boolean startIntentForUri(Uri uri, String defaultScheme) {
    		// lastUrl is updated before the attempt, so it changes even when no app opens the
    		// link; any exception shows a toast and returns false.
    		boolean handled = true;
    		lastUrl = uri.toString();
    		try {
    			Intent intent = IntentFactory.createIntent(uri, defaultScheme);
    			startActivity(intent);
    		} catch (Exception ex) {
    			handled = false;
    			Toast t = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				t.show();
    		}
    		return handled;
    	}

    	private boolean launchIntentWithFallback(String intentAction, Uri uri, int noAppMessageResId) {
    		// Same pattern as startIntentForUri but with an explicit action; a message id of 0
    		// suppresses the toast on failure.
    		lastUrl = uri.toString();
    		try {
    			Intent callDialerIntent = new Intent(intentAction, uri);
    			startActivity(callDialerIntent);
    			return true;
    		} catch (Exception ex) {
    			if (noAppMessageResId != 0) {
    				Toast t = Toast.makeText(getApplicationContext(), noAppMessageResId, Toast.LENGTH_SHORT);
    				t.show();
    			}
    			return false;
    		}    		
    	}

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The API 24 entry point; both overloads end in handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		// A null or empty URL is consumed, so the WebView loads nothing, and lastUrl takes
    		// that value.
    		if (url == null || url.equals(""))
    		{
    			lastUrl = url;    			
    			return true;
    		}

            return handleUrl(view, Uri.parse(url));
		}

        /**
         * Returning true tells the WebView the app handled the URL and it must not load it; false
         * lets the WebView load it. Checks run in order: app links, the fixed schemes, the
         * external-handler branch, then about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
    		String targetProtocol = uri.getScheme();
            String url = uri.toString();
    		
    		// App links are consumed even when opening fails; the toast then shows the display
    		// form of the URL.
    		if (UrlUtils.isAppLink(uri)) {
    			boolean success = IntentFactory.openAppLink(Website686723.this, uri);
    			if (!success)
    				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
        		lastUrl = uri.toString();
    			return true;
    		}
    		
    		if ("tel".equals(targetProtocol)) {    			
    			// The dial URI from UrlUtils goes through UriHelper.prepareUri before the dial
    			// intent; the result of the launch is ignored and the link is always consumed.
    			Uri telUri = UriHelper.prepareUri(UrlUtils.getDialUri(uri), 5432);
				launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
				return true;
    		}
    		
    		// With useExternalHandler on, sms links skip this branch and reach the external branch
    		// below.
    		if (!useExternalHandler && ("sms".equals(targetProtocol) || "smsto".equals(targetProtocol))) {
    			Uri smsUri = UriHelper.prepareUri(uri, 5432);
				startIntentForUri(smsUri, targetProtocol);
				return true;
    		}
    		
    		if ("mailto".equals(targetProtocol)) {
    			Uri mailToUri = UriHelper.prepareUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, mailToUri, R.string.no_email_clients_configured);
				return true;
    		}
    		
    		if ("geo".equals(targetProtocol)) {
    			Uri geoUri = UriHelper.prepareUri(uri, 5418);
				launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
    		}    			
    		
    		if ("market".equals(targetProtocol)) {
    			Uri marketUri = UriHelper.prepareUri(uri, 5432);
    			launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
    			return true;
    		}

    		if ("vnd.youtube".equals(targetProtocol)) {
    			Uri youtubeUri = UriHelper.prepareUri(uri, 5383);
    			launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
    			return true;
    		}

    		// Sends URLs that shouldLoadInWebView rejects to an outside browser. The toast text on
    		// failure depends on how far the try got: the original URL, the converted external
    		// URI, or the original again.
    		if (useExternalHandler) {
    			String externalUrl = null;
    			Uri externalUri = null;
    			try {    				
    				if (UrlUtils.shouldLoadInWebView(uri)) {
    					lastUrl = url;
    					// URLs accepted for in-app display are returned to the WebView untouched.
    					return false;
    				}
        			externalUri = UriHelper.toExternalUri(uri);
        			externalUrl = externalUri.toString();
        			// A missing browser is handled here, so lastUrl still becomes the external URL
        			// and the link counts as handled.
        			try
        			{
	        			IntentFactory.openInBrowser(view.getContext(), externalUrl);
        			}
        			catch (ActivityNotFoundException ex) {
        				Toast t = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
        				t.show();
        			}
    				lastUrl = externalUrl;
    				return true;
    			} catch (Exception ex) {
        			if (UrlUtils.shouldLoadInWebView(uri)) {
            			Toast t = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT);
            			t.show();
        				lastUrl = url;
        			} else if (externalUri != null) {
        				Toast t = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT);
            			t.show();
        				lastUrl = externalUrl;
    				} else {
    					Toast t = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT);
            			t.show();
        				lastUrl = url;
        			}
    				return true;
    			}
    		}

    		// The asset webkit folder loads normally in the WebView.
    		if ("file:///android_asset/webkit/".equals(url)) {       				
    			return false;
    		}				
    		else if ("about:blank".equalsIgnoreCase(url)) {
    			Uri lastUri = Uri.parse(lastUrl);
    			if (lastUri != null) {
        				String scheme = lastUri.getScheme();
        				if ("mivorio".equals(scheme) ||
        					"tel".equals(scheme) ||
        					"mailto".equals(scheme) ||
        					"geo".equals(scheme) ||
        					"market".equals(scheme) ||
        					"vnd.youtube".equals(scheme) ||
        					"sms".equals(scheme) ||
        					"smsto".equals(scheme)) {
        				handleUrl(view, lastUri);
        				return true;
        			}
        		}
    			view.loadUrl(lastUrl);
    			return true;
    		}

    		// Any other URL is remembered and left to the WebView.
    		lastUrl = url;
    		return false;
        }
        
        @Override
    	public void onPageStarted(WebView view, String url, Bitmap icon) {
    		loading = true;
    		// Goes through startLoadingAnimation, which does nothing until the menu exists.
    		startLoadingAnimation();
    	}
        
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		loading = false;
    		if (refreshItem != null)
    			MenuItemCompat.a(refreshItem);
    		// Cookies are synced after every finished page.
    		CookieSyncManager.getInstance().sync();
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);   
        // Keeps the refresh item for the loading calls; if a page is already loading, the
        // animation starts now, because onPageStarted found no item.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        	startLoadingAnimation();
        return super.onCreateOptionsMenu(menu);
    }  

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website686723_activity_title);
	}  

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Parent reachability comes from the shared checker, called with a fixed "material"
		// argument.
		return navHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads into the same bottom layout that onCreate uses.
		LinearLayout bottomAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, bottomAdLayout, AdSettings.AdPosition.DEFAULT);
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
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
        // WebView.onResume is found and called by name through reflection, so a missing method is
        // skipped silently; cookie syncing restarts along with it.
        invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Mirrors onResume: the WebView method is called by name and cookie syncing stops.
        invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
	}	
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	// The item is consumed even when there is no view to reload.
	        	if (webView != null)
	        		webView.reload();	            
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back first steps through WebView history; the activity handles the key only once no
	    // history is left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
    	// The view is destroyed before the superclass tears the activity down.
    	webView.destroy();
    	super.onDestroy();
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // The WebView state is saved beside the superclass's, and onCreate restores it when no
	    // navigation page is given.
	    super.onSaveInstanceState(outState);
	    webView.saveState(outState);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		boolean granted = false;
		// Results for other request codes, or with no pending prompt, go to the superclass
		// untouched.
		if (requestCode != PERMISSIONS_REQUEST_LOCATION || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array counts as denied, and every entry must be granted; [GRANTED,
		// DENIED] gives false.
		if (grantResults.length > 0) {
			granted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
		}

		pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
		// Clearing both fields sends any later result that arrives without a new prompt to the
		// superclass.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	/**
	 * Called from onPageStarted and onCreateOptionsMenu; it does nothing until the menu has been
	 * built.
	 */
	protected final void startLoadingAnimation() {
		if (refreshItem != null)
			MenuItemCompat.b(refreshItem);
	}
}
