/*
 * Hosts a WebView screen. On creation it restores saved state, or loads a page from the bundled
 * asset folder named by the launching intent, or loads a configured start URL. The chrome client
 * grants storage quota and turns geolocation prompts into runtime permission requests. The pending
 * prompt waits in geoCallback and geoOrigin until onRequestPermissionsResult answers it. The page
 * client tracks currentUrl, loading and lastUrl, drives the refresh spinner, shows a retry dialog
 * on main-page errors, and sends non-web schemes to other apps through intents. Lifecycle
 * callbacks forward pause and resume to the WebView by reflection, toggle cookie syncing, and keep
 * the resumed flag that gates the error dialog.
 */
package com.mivorio.dev603083.app845499;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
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

public class Website629750 extends MivorioActivity {

    // This is a helper class to best determine the correct parent class of this activity.
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker( );

    /**
     * Assigned in onCreate and set back to null when the render process dies, which is why later
     * callbacks check it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so the spinner helpers check it before expanding or
     * collapsing.
     */
    MenuItem refreshItem;

    int labelId = -1;


    private int state = -1;

    /**
     * When true, sms and smsto links skip their dedicated branch, and every link not claimed by an
     * earlier branch goes through the fallback branch in handleUrl.
     */
    private boolean fallbackMode = false;
    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
     * mid-load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Last non-blank URL that began loading; refresh and the error dialog's Retry reload it, and
     * only errors for this URL raise the dialog.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so an error dialog is never shown while the screen is in
     * the background.
     */
    private boolean resumed;

    /**
     * Read both in onCreate and in the geolocation prompt; while false, every origin that asks for
     * location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings in onCreate together, so one switch turns pinch
     * zoom and overview layout on or off.
     */
    private boolean zoomEnabled = true;

    /**
     * Both permissions are requested as a pair with request code 1, and onRequestPermissionsResult
     * matches that code.
     */
    private final static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Holds the WebView's pending geolocation answer while a permission request or rationale
     * dialog is open; onRequestPermissionsResult clears it after answering.
     */
    private android.webkit.GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable( this, "material" );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Website629750_activity_title );
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void setContentView() {
    	setContentView(R.layout.webview_main);
    }
    
    /** Called when the activity is first created. */
    @SuppressLint({"ClickableViewAccessibility", "WorldReadableFiles", "WorldWriteableFiles"})
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the label id as not yet looked up.
        if (labelId == -1) {
            labelId = AppInfo.getLabelId(this);
        }

        setToolbarTitle( R.string.Website629750_activity_title );
        
        // The cookie sync instance must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        
        webView = (WebView)findViewById(R.id.webView1);
        
        @SuppressLint("SetJavaScriptEnabled") ChromeClient chromeClient = new ChromeClient();
        
        webView.setWebChromeClient(chromeClient);
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases are kept under the app's own data folder, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, https pages may load some http content, and third-party cookies are
        // accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden
        // because of the next line.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are not saved by the WebView; the URL and MIME type go to any app that can
        // view them, and the browser is the fallback when no app matches.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart( String url, String userAgent,
                                         String contentDisposition, String mimetype, long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    IntentLauncher.openInBrowser(webView.getContext(), url);
                }

            }
        });
        
        // Stays empty when there is no intent; getStringExtra gives null when the extra is absent,
        // and the check below treats null and empty the same.
        String navPage = "";
        Intent navIntent = getIntent();
        if (navIntent != null) {
        	navPage = navIntent.getStringExtra("com.mivorio.dev603083.app845499.NAVIGATION_PAGE");
        }
        
        // Saved WebView state is restored when the screen is recreated; otherwise a page passed in
        // the intent is loaded, or the configured start URL when no page was passed.
        if (navPage == null || navPage.equals("") || savedInstanceState != null) {
        	if (savedInstanceState != null) {
        		webView.restoreState(savedInstanceState);
        	} else {
                webView.loadUrl(getString( R.string.Website629750_webview_content ));
        	}
        } else {
        	String baseUrl = "file:///android_asset/Website629750";
        	String pageUrl = baseUrl + navPage;
        	if (staysInAssetFolder(pageUrl)) {
        		webView.loadUrl(pageUrl);
        	} else {
        		webView.loadUrl(getString( R.string.Website629750_webview_content ));
        	}
        }

        // Load ads into the content ad layout
        AdBannerHelper.loadBanner(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout),
                AdConfig.AdSlot.CONTENT );

    }

    // Returns false when the path of the given URL contains a parent folder reference
    private static boolean staysInAssetFolder(String url) {
        // getPath returns the decoded path, so a percent-encoded dot-dot segment is caught as well
        // as a literal one.
        String path = Uri.parse(url).getPath();
        // A URL without a path is rejected, and the caller then loads the start URL.
        if (path == null) {
            return false;
        }
        // Tabs and line breaks are stripped and backslashes become slashes before splitting, so
        // ".\t." or "..\x" still yields a ".." segment.
        String normalized = path.replaceAll("[\\t\\n\\r]", "").replace('\\', '/');
        for (String segment : normalized.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (webView != null) {
    		// Stores the back/forward list in the bundle that onCreate later passes to
    		// restoreState.
    		webView.saveState(outState);
    	}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	// Only code 1 with a pending prompt is handled here; any other result goes to the parent
    	// class.
    	if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
    		boolean allow = false;
    		// Allow ends true only if every entry is granted; an empty array, as from a cancelled
    		// request, leaves it false. Example: {GRANTED, DENIED} gives false.
    		if (grantResults.length > 0) {
    			for (int i = 0; i < grantResults.length; i++) {
    				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
    					allow = true;
    				} else {
    					allow = false;
    					break;
    				}
    			}
    		}
    		// The last argument false means the WebView does not remember the decision, so the
    		// origin is asked again next time.
    		geoCallback.invoke(geoOrigin, allow, false);
        	// Clearing both fields makes later results with code 1 fall through to the parent
        	// class.
        	geoCallback = null;
        	geoOrigin = null;
    	} else {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; onPageFinished collapses it
	 * again.
	 */
	protected final void showRefreshSpinner( ) {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @SuppressLint("NewApi")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first and only leaves the screen when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } 
        return super.onKeyDown(keyCode, event);
    }
    
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota request is granted at twice the estimate; for example, an estimate of 5
            // MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
        	if (geolocationEnabled) {
	        	// With both permissions already held, the origin is allowed at once and nothing is
	        	// stored.
	        	if (android.support.v4.content.ContextCompat.checkSelfPermission(Website629750.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
	        			android.support.v4.content.ContextCompat.checkSelfPermission(Website629750.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	        		callback.invoke(origin, true, false);
	        	} else {
	        		// The callback and origin are kept so the permission result or the dialog can
	        		// answer the WebView later.
	        		geoCallback = callback;
	        		geoOrigin = origin;
	        		// With no rationale required, permissions are requested directly; otherwise
	        		// the dialog explains first and OK starts the same request.
	        		if (!ActivityCompat.shouldShowRequestPermissionRationale(Website629750.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website629750.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
	        			ActivityCompat.requestPermissions(Website629750.this, locationPermissions, 1);
	        		} else {
		    			final String message = getString(R.string.location_permission_request);
		    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    		        @Override
		    		        public void onClick(DialogInterface dialog, int which) {
		    		            switch (which) {
		    		                case DialogInterface.BUTTON_POSITIVE:
		    		                	ActivityCompat.requestPermissions(Website629750.this, locationPermissions, 1);
		    		                	break;
		    		                case DialogInterface.BUTTON_NEGATIVE:
		    		                	// Cancel and dismissing the dialog both deny the stored
		    		                	// origin without asking the system.
		    		                	geoCallback.invoke(geoOrigin, false, false);
		    		                	break;
		    		            }
		    		        }
		    		    };
		    		    DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
		    				@Override
		    				public void onCancel( DialogInterface dialog ) {
		    					geoCallback.invoke(geoOrigin, false, false);
		    				}
		    			};
		    			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Website629750.this );
		    		    builder.setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancel );
		    			builder.create().show();
	        		}
	        	}
        	} else {
        		callback.invoke(origin, false, false);
        	}
        }
    }
    
    private final class PageClient extends WebViewClient {
    	
    	/**
    	 * Last URL this client handled or dispatched; when about:blank is requested, it is
    	 * replayed.
    	 */
    	String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public final boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail ) {
			// Destroys the dead view and nulls the field so other callbacks skip it; returning
			// true tells the system the app handled the crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

    	private void showErrorDialog(WebView view, String failingUrl) {
            // Errors for subresources or other URLs are ignored; only a failure of the page in
            // currentUrl blanks the view and may show the dialog.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                
                // Replaces the error page with a blank page; onPageStarted skips about:blank, so
                // currentUrl still names the failed page for Retry.
                view.loadUrl("about:blank");

                // only show a dialog if the activity is resumed and not finishing
                if (resumed && !isFinishing()) {

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website629750.this);
                    builder.setTitle( "No Internet connection" );
                    builder.setMessage( "Please check your connection and try again." );
                    builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {
                        public final void onClick( DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    } );

                    builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        } );

                    builder.create().show();

                }

            }
        }

    	@Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    		
    		// Skipping about:blank keeps currentUrl on the real page after the error handler
    		// blanks the view.
    		if (!url.equals("about:blank")) {
    			currentUrl = url;
    		}
    		
    		loading = true;
            showRefreshSpinner();
        }
        
        @Override
        public final void onPageFinished(WebView view, String url) {

            loading = false;

            if (refreshItem != null) {
            	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            
            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            
            // History is cleared once the blank page loads, so the back key cannot step back
            // through earlier pages.
            if (url.equals("about:blank")) {
            	view.clearHistory();
            }
        }
        
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	// Forwards to handleUrl; returning true stops the WebView from loading the URL, and
        	// false lets it load.
        	return handleUrl(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            if (urlString == null || urlString.equals("")) {
                // empty URLs are swallowed and remembered as the last URL
                lastUrl = urlString;
                return true;
            }

            // handle deep links
            Uri url = Uri.parse(urlString);
            
            return handleUrl(view, url);
        }

        /**
         * Records the URI in lastUrl, then starts the intent; any exception shows the given
         * message unless it is 0. The callers ignore the returned result and consume the URL
         * anyway.
         */
        private boolean launchIntent( final String action, final Uri uri, final int errorMessage ) {

            lastUrl = uri.toString();

            try {
                Intent intent = new Intent( action, uri );
                startActivity( intent );
                return true;
            } catch( Exception e ) {
                if (errorMessage != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            errorMessage,
                            Toast.LENGTH_SHORT ).show();
                }
            }
            return false;
        }
        
        /**
         * Same as launchIntent, but the intent comes from IntentLauncher.createSchemeIntent and a
         * failure always shows the no-app message.
         */
        private boolean launchIntentForUri( final Uri uri, final String scheme ) {

            lastUrl = uri.toString();
            
            try {
				Intent intent = IntentLauncher.createSchemeIntent(uri, scheme);
				startActivity( intent );
				return true;
			} catch (Exception e) {
				Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT ).show();
			}
            return false;
        }
        
        /**
         * Checks run in a fixed order: external-app URIs, then specific schemes, then fallback
         * mode, then the asset and blank pages, and plain web URLs last. A true result keeps the
         * URL out of the WebView.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();
            
            // The URL is consumed even when no app opens it; the user only sees a toast.
            if ( UriUtils.isExternalAppUri(url) ) {
                if (!IntentLauncher.tryLaunch(Website629750.this, url)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString( R.string.failed_to_open_url, UriUtils.getDisplayString( url ) ),
                            Toast.LENGTH_SHORT ).show();
                }
                lastUrl = url.toString();
                return true;
            }
            else if( "tel".equals( scheme ) ) {
                launchIntent( Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(
                                UriUtils.getPhoneNumber( url ),
                                5432 ),
                        R.string.dialer_not_available );
                return true;
            }
            else if( !fallbackMode && ( "sms".equals( scheme ) || "smsto".equals( scheme ) ) ) {
                launchIntentForUri( IntentFactory.prepareUri( url, 5432 ), scheme);
                return true;
            }
            else if( "mailto".equals( scheme ) ) {
                launchIntent( Intent.ACTION_VIEW,
                        IntentFactory.prepareUri( url, 5418 ),
                        R.string.no_email_clients_configured );
                return true;
            }
            else if( "geo".equals( scheme ) ) {
                launchIntent( Intent.ACTION_VIEW,
                        IntentFactory.prepareUri( url, 5418 ),
                        R.string.no_app_found_to_open_map_location );
                return true;
            }
            else if( "market".equals( scheme ) ) {
                launchIntent( Intent.ACTION_VIEW,
                        IntentFactory.prepareUri( url, 5432 ),
                        R.string.no_app_found_to_open_market_link );
                return true;
            }
            else if( "vnd.youtube".equals( scheme ) ) {
                launchIntent( Intent.ACTION_VIEW,
                        IntentFactory.prepareUri( url, 5383 ),
                        R.string.no_app_found_to_open_url );
                return true;
            }
            else if( fallbackMode ) {
                String fallbackUrl = null;
                Uri unwrappedUri = null;
                
                try {
                	// skip blocked URLs
                	if (UriUtils.shouldStayInWebView(url)) {
                		// Returning false lets the WebView load this URL itself.
                		lastUrl = urlString;
                		return false;
                	}

                	// unwrap the link
                	unwrappedUri = IntentFactory.toWebFallback( url );
                	// convert the URL to a String
                	fallbackUrl = unwrappedUri.toString();
                	
                	// open the Intent for the URL
                	try {
                		IntentLauncher.openInBrowser(view.getContext(), fallbackUrl);
                	} catch (ActivityNotFoundException e) {
                		Toast.makeText(
                				getApplicationContext(),
                				R.string.no_app_found_to_open_url,
                				Toast.LENGTH_SHORT ).show();
                	}
                	// The fallback link is consumed whether or not a browser opened it.
                	lastUrl = fallbackUrl;
                	return true;
                }
                catch( Exception e ) {
                	
                	// this URL was blocked, so we show a useful error message
                	if (UriUtils.shouldStayInWebView(url)) {
                		
                		// display a toast message to explain the original URL was blocked
                		Toast.makeText(
                				getApplicationContext(),
                				getString( R.string.failed_to_open_url, UriUtils.formatForDisplay( UriUtils.getDisplayString( url ) ) ),
                				Toast.LENGTH_SHORT ).show();
                		lastUrl = urlString;
                	}
                	// if the URL was unwrapped, show a toast message describing the error
                	else if (unwrappedUri != null) {
                		Toast.makeText(
                				getApplicationContext(),
                				getString( R.string.failed_to_open_url, UriUtils.getDisplayString( unwrappedUri ) ),
                				Toast.LENGTH_SHORT ).show();
                		lastUrl = fallbackUrl;
                	}
                	// otherwise the URL wasn't modified so we will just show a generic toast message
                	else {
                		Toast.makeText(
                				getApplicationContext(),
                				getString( R.string.failed_to_open_url, UriUtils.getDisplayString( url ) ),
                				Toast.LENGTH_SHORT ).show();
                		lastUrl = urlString;
                	}
                	
                }
                
                // Once the fallback branch fails, the URL is still consumed so the WebView never
                // loads it.
                return true;
            }
            else if (("file:///android_asset/webkit/").equals( urlString )) {
            	return false;
            }
            else if (("about:blank").equalsIgnoreCase( urlString )) {
            	// re-handle the last URL: schemes handled above are dispatched again,
            	// anything else is loaded in the WebView
            	Uri lastUri = Uri.parse(lastUrl);
            	boolean supportedUri = false;
            	if (lastUri != null) {
            		String lastUriScheme = lastUri.getScheme();
            		if ( "mivorio".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) ||
                            "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) ||
                            "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) ||
                            "smsto".equals(lastUriScheme)
            		    ) {
            			supportedUri = true;
            		}
            	}
            	if (supportedUri) {
            		handleUrl(view, lastUri);
            	} else {
            		// For any other scheme the blank request is swapped for the last URL, so the
            		// WebView shows that page instead of a blank one.
            		view.loadUrl(lastUrl);
            	}
            	return true;
            }
            
            // Plain web URLs are recorded and left for the WebView to load.
            lastUrl = urlString;
            return false;
        }
        
        /**
         * Both error overloads send the failing URL to showErrorDialog, which filters out
         * everything but the main page.
         */
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showErrorDialog(view, failingUrl);
        }

        public final void onLoadResource(WebView view, String url) {

        }

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }
        
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.webview_options_menu, menu);

        // Kept so the page client can expand and collapse it while pages load.
        refreshItem = menu.findItem( R.id.refresh );

        // A load that started before the menu existed still gets its spinner.
        if (loading) {
            showRefreshSpinner();
        }

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {

        if( item.getItemId() == R.id.refresh ) {

            // Reloading currentUrl instead of calling reload() brings back the failed page after
            // the error handler has blanked the view; reload() runs only if no page has started
            // yet.
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                else {
                    webView.reload();
                }
            }

            return true;
        }
        else {
            return super.onOptionsItemSelected( item );
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // call pause handlers for the WebView
        invokeWebViewMethod( "onPause" );
        // Paired with startSync in onResume, so cookies are synced only while the screen is in the
        // foreground.
        CookieSyncManager.getInstance().stopSync();
        // Error dialogs that arrive while paused are skipped.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // call resume handlers for the WebView
        invokeWebViewMethod( "onResume" );
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    public void onDelayedAdLoad( ) {

        super.onDelayedAdLoad();

        // Loads the content banner again into the same layout used in onCreate.
        AdBannerHelper.loadBanner(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout),
                AdConfig.AdSlot.CONTENT );

    }

    // Calls a no-argument WebView method by name, ignoring failures
    private void invokeWebViewMethod( final String method ) {
        
        // getMethod finds only public methods taking no arguments; a missing method or a failing
        // call is swallowed, and a null view is skipped.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            }
            catch( NoSuchMethodException e) {
                
            }
            catch( IllegalAccessException e ) {
                
            }
            catch( InvocationTargetException e ) {
                
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray( R.array.activity_000_classes );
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
    protected boolean isToolbarEnabled() {
        return true;
    }
}
