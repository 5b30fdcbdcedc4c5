/*
 * Hosts a WebView screen that opens either a page named in the app's string resources or a bundled
 * asset page, keeps the page across recreation, and sends special links to other apps. onCreate
 * configures the WebView and picks the first page. WebViewClientImpl tracks the current and last
 * URLs, drives the refresh spinner, and replaces a failed main page with about:blank plus a retry
 * dialog. handleUrlScheme decides for each link whether the WebView loads it or an intent handles
 * it. WebChromeClientImpl and onRequestPermissionsResult share geoCallback and geoOrigin so a
 * page's location request can be answered after the runtime permission flow. Several callers check
 * webView for null because a lost render process destroys it.
 */
package com.mivorio.dev603083.app845499;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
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

public class Website629749 extends MivorioActivity {

    /**
     * Set in onCreate and cleared by onRenderProcessGone, so code that may run after a renderer
     * crash must check it for null.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which can happen after a page has started
     * loading; startRefreshAnimation and onPageFinished both check it.
     */
    MenuItem refreshMenuItem;
    /**
     * The last main-frame URL the WebView started, never about:blank; used by refresh, by the
     * retry dialog, and to tell main-page errors from sub-resource errors.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the connection dialog is shown only while the
     * screen is in the foreground.
     */
    private boolean resumed;
    int labelId = -1;
    private int unusedRequestCode = -1;
    private boolean handleExternalIntents = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; lets a menu created mid-load start the
     * spinner straight away.
     */
    private boolean pageLoading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every page location prompt is denied
     * at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings applied together in onCreate.
     */
    private boolean zoomEnabled = true;
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int LOCATION_REQUEST_CODE = 1;
    /**
     * A page's location request that is waiting for the system permission result; filled by
     * WebChromeClientImpl and consumed and cleared by onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

	private static MivorioActivity.ParentChecker  parentChecker = new MivorioActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected String getActivityTypeForAnalytics() { return "Website"; }
	@Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Website629749_activity_title); }
	@Override
    protected boolean getHandleCustomWindowColor() { return false; }
	@Override
    protected boolean isDetailActivity() { return false; }
	@Override
    protected boolean isToolbarEnabled() { return true; }
	
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks that no label id has been read yet.
        if (labelId == -1)
            labelId = AppInfo.getLabelId(this);

        setToolbarTitle(R.string.Website629749_activity_title);

        // Creates the cookie sync singleton before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClientImpl());
        // The WebView setting is turned on only when the app flag allows location, matching the
        // prompt handling in WebChromeClientImpl.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClientImpl());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies exist only from Lollipop on, so older devices
        // keep the WebView defaults.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available when enabled, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are first offered to any app that can view the URL with its MIME type; if none
        // exists, the URL goes to the browser instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (android.content.ActivityNotFoundException anfe) {
                    IntentLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // The empty default plus the null check below treat a missing extra and an empty extra the
        // same way.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null)
            navigationPage = intent.getStringExtra("com.mivorio.dev603083.app845499.NAVIGATION_PAGE");

        if (savedInstanceState == null && navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Website629749" + navigationPage;
            webView.loadUrl(url);
        } else {
            // A recreated screen restores its saved state; a requested navigation page is loaded only
            // on a fresh start.
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Website629749_webview_content));
        }

        // The content ad banner is loaded once at creation; onDelayedAdLoad loads it again later.
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdSlot.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back/forward list goes into the same bundle, and onCreate restores it when
        // the activity is recreated.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                if (geoCallback!= null && geoOrigin != null) {
                    // Access is granted only when at least one result came back and every result
                    // is granted, so an empty result array, as from an interrupted request, counts
                    // as a denial.
                    boolean allGranted = false;
                    if (grantResults.length > 0) {
                        allGranted = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                allGranted = false;
                                break;
                            }
                        }
                    }
                    // The third argument is false, so the answer is not remembered and the page's
                    // next request runs the whole flow again.
                    geoCallback.invoke(geoOrigin, allGranted, false);
                    // Clearing the pending request means a later result with this code and no
                    // pending request goes to the superclass.
                    geoCallback = null;
                    geoOrigin = null;
                } else
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the loading indicator; onPageFinished
            // collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's own history and leaves the activity only when there is no
        // earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after loading began, so the spinner is started here to match the
        // current state.
        if (pageLoading)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();  
		if (itemId == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl rather than calling reload brings back the real page after an
                // error has replaced it with about:blank.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the WebView pause its own processing along with the activity; onResume undoes this.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // From here on, connection errors no longer open a dialog.
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
 
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content banner again into the same layout used in onCreate.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSlot.CONTENT);
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        try {
            if (webView != null)
                WebView.class.getMethod(methodName).invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

	/**
	 * Answers page location prompts from the permission state and enlarges web database quotas on
	 * request.
	 */
	final class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer at once.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website629749.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website629749.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We already have permission so just go with it.
                    callback.invoke(origin, true, false);
                } else {
                    // Save call for callback.
                    geoCallback = callback;
                    // The origin and callback stay stored until onRequestPermissionsResult or the
                    // dialog answers them.
                    geoOrigin = origin;

                    // Request permission directly unless a rationale should be shown first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website629749.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website629749.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                        ActivityCompat.requestPermissions(Website629749.this, locationPermissions, LOCATION_REQUEST_CODE);
                    else {
                        // A rationale is shown before asking again when the system reports that
                        // the user denied either permission earlier.
                        String prompt = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK starts the same permission request as the direct path, and
                                // its result comes back to onRequestPermissionsResult; Cancel
                                // denies the page at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website629749.this, locationPermissions, LOCATION_REQUEST_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without choosing a button also denies the page.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website629749.this)
                                .setMessage(prompt)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            } else {
                // With location disabled, every prompt is refused without involving the user.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size; an estimate of 5 MB gives a 10 MB quota,
            // whatever the current quota is.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Tracks page loads for the refresh spinner and error handling, and routes link clicks through
     * handleUrlScheme.
     */
    final class WebViewClientImpl extends WebViewClient {
        /**
         * The last URL handled by link routing, used when navigation lands on about:blank to
         * return there or re-dispatch it.
         */
        String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
			// about:blank is the error placeholder, so it is never recorded as the page to refresh
			// or retry.
			if(! url.equals("about:blank"))
				currentUrl = url;
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            // Writes cookies to storage after each page so they survive the process.
            CookieSyncManager.getInstance().sync();

            // When the blank error page finishes, its history is dropped so the back key has no
            // history entries to return to.
            if(url.equals("about:blank"))
                view.clearHistory();
        }

        private void showConnectionError(final WebView view, String url) {
            // Only an error on the current main page is handled; a failing image or script URL
            // does not match currentUrl and is ignored.
            if(currentUrl != null && currentUrl.equals(url)) {
                // Replaces the WebView's built-in error page with a blank one; onPageStarted
                // leaves currentUrl unchanged for it, so Retry still has the failed address.
                view.loadUrl("about:blank");

                // The dialog is skipped when the activity is paused or finishing, because a dialog
                // needs a visible window.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website629749.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry loads the failed page again, and a second failure raises the
                            // dialog again.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Older callback that receives only the failing URL string.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer callback that takes the URL from the request, so a sub-resource failure does
            // not match currentUrl and is ignored.
            showConnectionError(view, request.getUrl().toString());
        }

        public WebResourceResponse shouldInterceptRequest (WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * A null or empty URL is consumed and not loaded, and lastUrl records it.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null && !url.equals(""))
                return handleUrlScheme(view, Uri.parse(url));
            lastUrl = url;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request){
            Uri uri = request.getUrl();
            return handleUrlScheme(view, uri);
        }

        /**
         * Returns false after showing the given message when no activity could be started; a
         * resourceId of 0 fails without a message.
         */
        private boolean startIntentActivity(String action, Uri uri, int resourceId) {
            lastUrl = uri.toString();
            try {
                Intent toLaunch = new Intent(action, uri);
                startActivity(toLaunch);
            } catch (Exception e) {
                if (resourceId != 0)
                    Toast.makeText(Website629749.this.getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Builds a scheme-specific intent through IntentLauncher; any failure to start it gives
         * the generic "no app" message.
         */
        private boolean startSmartIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent toLaunch = IntentLauncher.createSchemeIntent(uri, scheme);
                startActivity(toLaunch);
            } catch (Exception e) {
                Toast.makeText(Website629749.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
		
		/**
		 * Returns true when the app has dealt with the URI and the WebView must not load it.
		 * Returns false to let the WebView load it. Branch order matters: Mivorio URIs come first,
		 * and sms/smsto are handled here only when handleExternalIntents is false.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) { 
			String scheme = uri.getScheme();
            String url = uri.toString();
            // URIs meant for another app are always consumed, whether or not a launch succeeds,
            // and a failed launch shows a message with the URI's display form.
            if (UriUtils.isExternalAppUri(uri)) {
                boolean launched = IntentLauncher.tryLaunch(Website629749.this, uri);
                if (!launched)
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dialer opens with the number taken from the URI; the branch returns true
                // even if no dialer exists, so the WebView never loads tel: links.
                startIntentActivity(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startSmartIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                startIntentActivity(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalIntents) {
// open all external links externally
                String link = null;
                Uri linkUri = null;
                try {
                    // URIs flagged by UriUtils.shouldStayInWebView are not sent outside the app; returning
                    // false leaves them to the WebView.
                    if (UriUtils.shouldStayInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    // Web fallback form of the URI, which is then opened in the browser.
                    linkUri = IntentFactory.toWebFallback(uri);
                    link = linkUri.toString();
                    try {
                        IntentLauncher.openInBrowser(view.getContext(), link);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = link;
                    return true;
                } catch (Exception e) {
                }
                // Reached only after an exception; the message names the best address known, the
                // fallback link if it was built, else the original URI, and lastUrl follows the
                // same choice.
                if (UriUtils.shouldStayInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (linkUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(linkUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = link;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                // Even after a failure the link is consumed, so the WebView does not load it.
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
// re-handle the previous URL if it used one of the special schemes, else reload it
                Uri back = Uri.parse(lastUrl);
                if (back != null) {
                    scheme = back.getScheme();
                    // Schemes in this list produce no page of their own, so instead of reloading
                    // lastUrl they are routed through handleUrlScheme again.
                    boolean handleBack = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme);
                    if (handleBack) {
                        handleUrlScheme(view, back);
                        return true;
                    }
                }
                // Any other previous URL is loaded again, so about:blank navigation shows lastUrl
                // instead of a blank page.
                view.loadUrl(lastUrl);
                return true;
            } else {
                // An ordinary link is recorded and returned as false, so the WebView loads it
                // itself.
                lastUrl = url;
            }

            return false;
		}

        /**
         * Returning true tells the platform the app handled the lost renderer, which keeps the app
         * process alive; the destroyed WebView can no longer be used, so the field is cleared for
         * the null checks elsewhere.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }
}
