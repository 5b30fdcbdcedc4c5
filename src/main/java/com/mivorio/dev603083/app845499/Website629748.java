/*
 * Hosts one WebView screen that loads a requested packaged asset page, a restored saved state, or
 * a configured start URL, and sends link clicks to other apps by scheme. The activity owns the
 * WebView and shares state with its two inner clients. currentUrl is set by the page-start
 * callback and drives refresh and the connection-lost retry. pageLoading and refreshMenuItem tie
 * page progress to the toolbar refresh item. Page location requests go through ChromeClient, which
 * parks the WebView callback in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult answers it.
 */
package com.mivorio.dev603083.app845499;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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
import java.lang.reflect.Method;

public class Website629748 extends MivorioActivity {

    /**
     * Both location permissions are requested together, and onRequestPermissionsResult allows
     * geolocation only if every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Links the permission prompt to the branch in onRequestPermissionsResult that answers the
     * pending geolocation callback.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION_REQUEST = 1;

    int labelId = -1;
    private int pendingRequestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch, and every scheme not matched earlier
     * goes to the custom branch in handleUrlScheme.
     */
    private boolean useCustomUrlHandling = false;
    /**
     * True between onResume and onPause; handleLoadFailure shows the connection-lost dialog only
     * while this is true.
     */
    private boolean resumed;
    MenuItem refreshMenuItem;
    /**
     * Set when a page starts and cleared when it finishes, so onCreateOptionsMenu can start the
     * refresh animation if the menu is created during a load.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the permission flow in
     * ChromeClient; while it is false, every page location request is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings at once in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView's geolocation callback while the permission prompt or rationale dialog is
     * open; it is cleared together with pendingGeoOrigin once a permission result answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last non-blank URL a page started loading. Refresh and the Retry button reload it, and load
     * errors are acted on only when the failing URL matches it. It stays null until the first page
     * starts.
     */
    private String currentUrl;


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website629748_activity_title);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    WebView webView;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no label id yet, so it is read only once per instance.
        if (labelId == -1) {
            labelId = AppInfo.getLabelId(this);
        }

        setToolbarTitle(R.string.Website629748_activity_title);

        // createInstance must run before the getInstance calls in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // ChromeClient checks the same flag again before it answers a prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works while the on-screen controls stay hidden (next
        // line), and the overview and wide-viewport settings open pages zoomed out to fit the
        // screen.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if no app can,
        // the URL is opened in a browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Starts empty so that a missing intent leads to the start URL; getStringExtra may set it
        // to null, which the condition below also covers.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.mivorio.dev603083.app845499.NAVIGATION_PAGE");
        }
        // A requested asset page is loaded on a fresh start; a recreated screen restores its saved
        // state instead. The extra is appended to the fixed asset prefix and is only loaded if it
        // passes the ".." check. A null or empty extra falls through to the other branches.
        if (savedInstanceState == null && pageName != null && !pageName.equals("") && isAssetPagePath("file:///android_asset/Website629748" + pageName)) {
            final String path = "file:///android_asset/Website629748" + pageName;
            webView.loadUrl(path);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            // Fresh start with no usable page extra, so the start URL configured in resources is
            // loaded.
            webView.loadUrl(getString(R.string.Website629748_webview_content));
        }

        // The banner is loaded here and again in onDelayedAdLoad.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSlot.CONTENT);
    }

    /**
     * Takes the decoded path of the URI, splits it on both forward and back slashes, and rejects
     * the path if any segment is exactly "..". For example, an extra of "/../x.html" gives
     * segments "", "android_asset", "Website629748", "..", "x.html", so the result is false.
     */
    private static boolean isAssetPagePath(String path) {
        String decodedPath = Uri.parse(path).getPath();
        // A URI with no path component is refused.
        if (decodedPath == null) {
            return false;
        }
        // getPath has already decoded the path, so an encoded form of ".." is caught here as well.
        for (String segment : decodedPath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // webView is null after the render process is gone, so there is then no state to save.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A pending geolocation request is allowed only when the result array is non-empty and
        // every entry is granted, so an empty array counts as a denial. The final false tells the
        // WebView not to remember the decision. Other request codes, or a result with nothing
        // pending, go to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSION_REQUEST: {
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allowed = grantResults.length > 0;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
                    // Clearing both fields stops a later result from answering the same callback
                    // again.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Handles database quota requests and geolocation prompts for the WebView; only the enclosing
     * activity can create it.
     */
    final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the page's estimated size; an estimate of 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // If both fine and coarse location are already granted, the page is answered at once;
            // otherwise the callback is parked and a prompt or a rationale dialog follows.
            if (geolocationEnabled) {
                int fineLocationPermissionState = ContextCompat.checkSelfPermission(Website629748.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermissionState = ContextCompat.checkSelfPermission(Website629748.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
                boolean allowed = fineLocationPermissionState == PackageManager.PERMISSION_GRANTED &&
                        coarseLocationPermissionState == PackageManager.PERMISSION_GRANTED;
                if (allowed) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system suggests a rationale for either permission, an explanatory
                    // dialog comes first and its OK button asks again; otherwise the system prompt
                    // is requested straight away.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website629748.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website629748.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website629748.this, locationPermissions, REQUEST_CODE_LOCATION_PERMISSION_REQUEST);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK leaves the callback pending for onRequestPermissionsResult;
                                // Cancel denies the page directly.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website629748.this, locationPermissions, REQUEST_CODE_LOCATION_PERMISSION_REQUEST);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button also denies the page, so
                        // the request is still answered.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Website629748.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            } else {
                // With geolocation off, every origin is refused and the refusal is not retained.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Expanding the refresh item's action view shows that a page is loading, and onPageFinished
     * collapses it. Nothing happens before the menu exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Listen for BACK key events and process them to go 'back' through the page
     * history element by element
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The null check covers the time after the render process is gone and webView has been
        // released.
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
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has already started, so the loading animation
        // starts here if a load is in progress.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Loading currentUrl matters after a failed load, when the WebView shows
                // about:blank; reload() is used only before any page has started.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView through reflection, stops cookie syncing, and clears resumed so that
        // no connection-lost dialog appears while the screen is paused.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing, and marks the screen as
        // able to show dialogs again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdSlot.CONTENT);
    }


    /**
     * Calls a void method on a webview. Ignores errors
     * @param methodName The name of the void method to invoke
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looks up a public no-argument WebView method by name; if the method is missing
                // or the call throws, the catches below ignore it.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // nothing to do here
            } catch (IllegalAccessException e) {
                // nothing to do here
            } catch (InvocationTargetException e) {
                // nothing to do here
            }
        }
    }

    /**
     * Tracks page loads for the refresh item, turns errors on the current page into a retry
     * dialog, and decides for each link scheme whether the WebView loads it or another app opens
     * it. lastUrl records the latest link decision so that a navigation to about:blank can replay
     * it.
     */
    final class UrlWebViewClient extends WebViewClient {
        /**
         * Replayed by the about:blank branch of handleUrlScheme; shouldOverrideUrlLoading can set
         * it to null for a null link.
         */
        String lastUrl = "";

        /**
         * Retry button: reloads currentUrl into the view whose load failed, if a page has ever
         * started.
         */
        private class InternetConnectionLostDialogOnClickListener implements DialogInterface.OnClickListener {
            private WebView view;

            public InternetConnectionLostDialogOnClickListener(WebView view) {
                super();
                this.view = view;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (currentUrl != null) {
                    view.loadUrl(currentUrl);
                }
            }
        }

        private class InternetConnectionLostCancelDialogOnClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }

        /**
         * The WebView cannot be used after its renderer dies, so it is destroyed and webView is
         * nulled, which the activity's null checks then skip. Returning true reports the loss as
         * handled, so the app process is not killed.
         */
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Only an error for the page currently shown is acted on; failures of other URLs are
         * ignored. The view is blanked, and onPageStarted does not record about:blank, so Retry
         * and refresh still target the failed page. The dialog is skipped while the screen is
         * paused or finishing.
         */
        private void handleLoadFailure(WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website629748.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new InternetConnectionLostDialogOnClickListener(view));
                    builder.setNegativeButton("Cancel", new InternetConnectionLostCancelDialogOnClickListener());

                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that the blank page loaded after an error does not
            // replace the URL that Retry should load.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Cookies are flushed after each page finishes.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank page leaves the WebView unable to go back, so the back
            // key goes to the activity instead.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback; both overloads pass the failing URL to handleLoadFailure.
            handleLoadFailure(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // This overload also fires for subresources; handleLoadFailure filters them out by
            // comparing the URL with currentUrl.
            String url = request.getUrl().toString();
            handleLoadFailure(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty link is consumed without loading anything.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlScheme(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads use handleUrlScheme, where true means the link was handled here and
            // false lets the WebView load it.
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Starts an activity for the URI and reports whether it started. On failure it shows the
         * given message, or nothing when the message is 0. lastUrl is set first, so the link is
         * recorded even when no app handles it.
         */
        private boolean startActivityForUrl(String action, Uri uri, int message) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (message != 0) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Same as startActivityForUrl, but the intent is built for the given scheme and a failure
         * always shows the same not-found message.
         */
        private boolean startSchemeActivity(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentLauncher.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Checks run in order: external-app URIs, tel, sms/smsto (only without custom handling),
         * mailto, geo, market, vnd.youtube, the custom branch, the asset URL, about:blank, then
         * plain links. The WebView itself loads only the asset URL, plain links, and URIs the
         * custom branch keeps. Because of this order, sms links reach the custom branch when
         * useCustomUrlHandling is true.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            if (UriUtils.isExternalAppUri(uri)) {
                // If no app takes the URI, a toast names it, but the link still counts as handled
                // so the WebView does not load it.
                if (!IntentLauncher.tryLaunch(Website629748.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The dialer gets a URI rebuilt from the extracted phone number; the start result
                // is ignored because the link is consumed either way.
                Uri telUri = IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432);
                startActivityForUrl(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(uri, 5432);
                startSchemeActivity(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailtoUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForUrl(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                startActivityForUrl(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(uri, 5432);
                startActivityForUrl(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
                startActivityForUrl(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (useCustomUrlHandling) {
                Uri altUri = null;
                try {
                    if (UriUtils.shouldStayInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    altUri = IntentFactory.toWebFallback(uri);
                    String altUrl = altUri.toString();
                    try {
                        IntentLauncher.openInBrowser(view.getContext(), altUrl);
                    } catch (android.content.ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = altUrl;
                    return true;
                } catch (Exception e) {
                }
                if (UriUtils.shouldStayInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (altUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(altUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = altUri.toString();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                Uri parsedLastUri = Uri.parse(lastUrl);
                boolean isValidScheme = false;
                if (parsedLastUri != null) {
                    String lastUrlScheme = parsedLastUri.getScheme();
                    if ("mivorio".equals(lastUrlScheme) ||
                        "tel".equals(lastUrlScheme) ||
                        "mailto".equals(lastUrlScheme) ||
                        "geo".equals(lastUrlScheme) ||
                        "market".equals(lastUrlScheme) ||
                        "vnd.youtube".equals(lastUrlScheme) ||
                        "sms".equals(lastUrlScheme) ||
                        "smsto".equals(lastUrlScheme)) {
                        isValidScheme = true;
                    }
                }
                if (isValidScheme) {
                    handleUrlScheme(view, parsedLastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Ordinary links are recorded and left to the WebView to load.
                lastUrl = url;
            }
            return false;
        }
    }

}
