/*
 * Shows web content in a WebView inside a toolbar activity with a refresh menu item and a content
 * ad banner. onCreate configures the WebView and picks the first page: saved state, an asset path
 * built from an intent extra, or a default URL resource. AppWebViewClient tracks currentUrl and
 * lastUrl as pages start and links are tapped, sends special schemes to other apps through
 * intents, and shows a retry dialog when the current page fails. AppWebChromeClient answers
 * geolocation prompts, parking the WebView callback and origin in fields until
 * onRequestPermissionsResult answers them under request code 1. The pause and resume handlers
 * pause and resume the WebView and cookie sync, and the isResumed flag they set decides whether
 * the error dialog may appear.
 */
package com.mivorio.dev603083.app845499;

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

/**
 * Overrides base-class hooks with fixed answers for this web screen; the page handling itself
 * lives in onCreate and the two inner client classes.
 */
public class Website629744 extends MivorioActivity {
    /**
     * Last non-blank URL whose load started, set in onPageStarted; refresh reloads it, and
     * handleLoadError reacts only to failures of this URL.
     */
    private String currentUrl;
    WebView webView;
    int labelId = -1;
    private int pendingValue = -1;
    /**
     * When true, sms and smsto links skip their own branch and reach the external branch, and
     * ordinary links open in a browser unless UriUtils.shouldStayInWebView keeps them; with false,
     * ordinary links load in the WebView.
     */
    private boolean openExternally = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu created during a load can show the
     * loading state at once.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every site prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView callback, with the origin below, while a rationale dialog or permission
     * request is open; only one prompt is held, so a second prompt before the answer overwrites
     * the first.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[] {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the label id as not yet read, so it is looked up only once per instance.
        if (labelId == -1) {
            labelId = AppInfo.getLabelId(this);
        }

        // Set the toolbar title
        setToolbarTitle(R.string.Website629744_activity_title);

        // The CookieSyncManager instance is created here so the getInstance calls in onPause,
        // onResume and onPageFinished have one to use.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppWebChromeClient());
        // Geolocation is switched on in the settings only when the flag is set; the prompt handler
        // checks the same flag.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());

        // JavaScript runs, and scripts may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so a package "a.b" gives
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath((String.format("/data/data/%s/databases/", getPackageName())));
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie control exist only from Lollipop on, so older
        // versions skip both calls and keep their defaults.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin state is set only on versions newer than ECLAIR_MR1.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives all four zoom and viewport settings; the on-screen zoom buttons stay
        // hidden by the next line, so zoom works by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // hand downloads to an external app
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The download URL and its MIME type go to any app that can view them; when none
                // is installed, the ActivityNotFoundException branch opens the URL in a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.openInBrowser(webView.getContext(), url);
                }
            }
        });


        Intent intent = getIntent();
        String page = "";
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev603083.app845499.NAVIGATION_PAGE");
        }
        // Saved state wins over the extra: after recreation the WebView restores its own
        // back/forward list, and the extra or default URL is used only on a fresh start.
        if ((page == null) || page.equals("") || (savedInstanceState != null)) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website629744_webview_content));
            }
        } else {
            String url = "file:///android_asset/Website629744" + page;
            webView.loadUrl(url);
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad loads the same slot into the same
        // layout again.
        AdBannerHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdSlot.CONTENT
        );
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The null check covers the case where onRenderProcessGone has destroyed the WebView and
        // cleared the field.
        if (webView != null) {
            webView.saveState(bundle);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked geolocation prompt is handled here; every other result
        // goes to the base class.
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            // An empty result array counts as denied, and any single denial denies the whole
            // request, so {GRANTED, DENIED} gives false; only all-granted, non-empty results
            // allow.
            boolean allowed = (grantResults.length > 0);
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }
            // The third argument false asks the WebView not to remember the answer, so the site
            // prompts again on later requests.
            pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
            // Clearing the fields stops a later result with code 1 from answering a stale prompt.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Null until the menu is inflated; page loads can start before that, so every use checks for
     * null.
     */
    MenuItem refreshItem;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website629744_activity_title);
    }

    /**
     * Expanding the refresh item's action view is the loading indicator; onPageFinished collapses
     * it.
     */
    protected final void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up and casts.
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; the base class handles the key only when
        // there is nothing to go back to or the WebView is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // onPageStarted found no item if the load began before the menu existed, so the indicator
        // is shown here instead.
        if (pageLoading) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        // loadUrl on currentUrl fetches the real page again even after an error
                        // replaced it with about:blank; reload is used only when no URL has been
                        // recorded.
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is set.
     */
    private boolean isResumed;

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebView(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds public methods only; a missing method or an exception thrown
                // inside it, which arrives wrapped in InvocationTargetException, is dropped so the
                // lifecycle call continues.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (IllegalAccessException e) {
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and cookie syncing stopped here, and onResume restarts both in the
        // same order.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdSlot.CONTENT);
    }

    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow grants twice the page's estimated size, so an estimate of 5 MB sets a
            // 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If either permission is missing, the prompt is parked and both are requested; if
                // both are held, the site is allowed at once.
                if ((ContextCompat.checkSelfPermission(Website629744.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(Website629744.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // The rationale dialog appears only when the system reports that the user
                    // declined before; otherwise the request goes out directly.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website629744.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website629744.this, Manifest.permission.ACCESS_COARSE_LOCATION)){

                        String message = getString(R.string.location_permission_request);

                        // OK starts the request and the answer arrives later in
                        // onRequestPermissionsResult; Cancel denies the parked prompt straight
                        // away.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website629744.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog with back or outside touch also counts as a
                        // denial.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website629744.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Website629744.this, locationPermissions, 1);
                    }
                } else {
                    // success!
                    callback.invoke(origin, true, false);
                }
            } else {
                // With the feature off, sites are denied without the answer being retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient {
        String lastUrl = "";

        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // just destroy the WebView to prevent the app crashing
            if (webView != null) {
                // Only onCreate assigns the field, so it stays null for the rest of this
                // activity's life; refresh, back handling, state saving and the reflective
                // lifecycle calls then do nothing through their null checks.
                webView.destroy();
                webView = null;
            }

            // Signal that we've handled the crash
            return true;
        }

        /**
         * Only a failure of currentUrl counts, so failed images or scripts of a page are ignored;
         * the page is swapped for about:blank and, if the activity is in the foreground and not
         * finishing, a retry dialog is shown.
         */
        private void handleLoadError(final WebView view, final String failedUrl) {
            if ((currentUrl != null) && currentUrl.equals(failedUrl)) {
                view.loadUrl("about:blank");
                if (isResumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website629744.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (currentUrl != null) {
                                        // currentUrl still holds the failed page here because
                                        // onPageStarted skips about:blank.
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            });

                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank error placeholder is not recorded, keeping currentUrl on the page that
            // retry and refresh must load.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            showRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Cookies are written to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // After an error the history is cleared so back does not step through pages behind the
            // blank placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, String description, final String failedUrl) {
            // Both error callbacks pass the failing URL into handleLoadError.
            handleLoadError(view, failedUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest req, final WebResourceError rerr) {
            int errorCode = rerr.getErrorCode();
            handleLoadError(view, req.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed before parsing: returning true stops the WebView
            // from loading anything.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return shouldOverrideUri(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request variant passes its URI straight to shouldOverrideUri without the empty
            // check.
            return shouldOverrideUri(view, request.getUrl());
        }

        private boolean launchIntentWithAction(String action, Uri uri, int errorMsgId) {
            // lastUrl is set before the attempt, so even a failed launch can be replayed from the
            // about:blank branch.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                // Any exception from building or starting the intent ends here; an errorMsgId of 0
                // suppresses the toast.
                if (errorMsgId != 0) {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Same pattern as launchIntentWithAction, but the intent comes from
         * IntentLauncher.createSchemeIntent and failure always shows the no-app message.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Branch order decides routing: external-app URIs, then fixed schemes, then
         * openExternally, then the webkit asset path, then about:blank, then everything else. The
         * result is true, meaning handled here, except where a branch sets false or returns it.
         */
        private boolean shouldOverrideUri(WebView view, Uri uri) {
            // The unmodified URI is kept because the scheme branches reassign uri.
            Uri originalUri = uri;
            boolean shouldOverride = true;
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isExternalAppUri(uri)) {
                // Always launch these in an external application
                // No fallback - if the user doesn't have the app, just say we were unsuccessful
                if (!IntentLauncher.tryLaunch(Website629744.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
            } else if ("tel".equals(scheme)) {
                // For tel the phone number is taken out first and only it is passed to prepareUri;
                // ACTION_DIAL opens the dialer without placing the call.
                uri = IntentFactory.prepareUri(UriUtils.getPhoneNumber(uri), 5432);
                launchIntentWithAction(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchExternalUri(uri, scheme);
            } else if ("mailto".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
            } else if ("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
            } else if ("market".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5432);
                launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
            } else if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5383);
                launchIntentWithAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
            } else if (openExternally) {
                Uri fallbackUri = null;
                String fallbackUriString = null;
                try {
                    if (UriUtils.shouldStayInWebView(uri)) {
                        // Let the WebView load it itself
                        lastUrl = url;
                        return false;
                    }
                    // Generate the fallback URI to open outside the app
                    fallbackUri = IntentFactory.toWebFallback(uri);
                    // fallbackUri is assigned before toString, so the catch below can tell whether
                    // the conversion got that far.
                    fallbackUriString = fallbackUri.toString();

                    try {
                        // A missing browser only shows a toast; the fallback is still recorded as
                        // lastUrl.
                        IntentLauncher.openInBrowser(view.getContext(), fallbackUriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fallbackUriString;
                } catch (Exception ex) {
                    // The message picks the most specific URI: the formatted original if it
                    // belongs in the WebView, else the fallback if one was made, else the
                    // original.
                    if (UriUtils.shouldStayInWebView(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (fallbackUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayString(fallbackUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = fallbackUriString;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }

            } else if ("file:///android_asset/webkit/".equals(originalUri.toString())) {
                // Let the WebView load this asset path itself
                shouldOverride = false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // If the last link had one of our handled schemes, handle that link again
                // instead of loading the blank page; otherwise reload the last url
                boolean overrideScheme = false;
                // A link whose scheme is not in this list, such as https, is instead reloaded with
                // loadUrl.
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) ||
                            "smsto".equals(lastScheme)) {
                        overrideScheme = true;
                    }
                }

                if (overrideScheme) {
                    // Recursion ends because lastUri carries one of the listed schemes and never
                    // reaches this branch again; shouldOverride stays true, so the blank page
                    // itself is not loaded.
                    shouldOverrideUri(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
            } else {
                // Other urls are loaded by the WebView
                shouldOverride = false;
                // Ordinary links are recorded so a later about:blank can reload them, and false
                // lets the WebView load them.
                lastUrl = url;
            }
            return shouldOverride;
        }

    }
}
