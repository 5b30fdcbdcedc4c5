/*
 * Hosts a single WebView that opens on a bundled asset page named by an intent extra, on the state
 * saved before a restart, or on a URL taken from a string resource. The inner WebViewClient
 * records the current URL and a loading flag, which the refresh menu action and the load-error
 * retry dialog both read. It also sends links with special schemes to other apps through intents,
 * and treats a later about:blank as a signal to re-run the last special link or reload the
 * previous page. The inner WebChromeClient answers geolocation prompts. When runtime permission is
 * missing it parks the prompt's callback in fields until onRequestPermissionsResult receives
 * request code 1. Pause and resume are forwarded to the WebView by reflection and also stop and
 * start cookie syncing.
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
import android.support.v4.app.ActivityCompat;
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
import java.lang.reflect.Method;

public class Website629747 extends MivorioActivity
{
  /**
   * When true, ordinary web links go to an external browser instead of loading here, and sms/smsto
   * links skip their own branch and take the generic external path.
   */
  private boolean useExternalHandler = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
   * can still start the refresh animation.
   */
  private boolean pageLoading = false;
  /**
   * Fixed at false here, so the WebView's geolocation setting stays off and every geolocation
   * prompt is answered with a denial.
   */
  private boolean geolocationEnabled = false;
  /**
   * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
   */
  private boolean zoomEnabled = true;
  /**
   * The last non-blank URL whose load started; refresh, load-error matching and the Retry button
   * all reload or compare against it.
   */
  private String currentUrl;
  MenuItem refreshItem;
  WebView webView;
  /**
   * True only between onResume and onPause; the load-error dialog is shown only while it is true.
   */
  private boolean resumed;
  /**
   * Filled in only while a location permission request is in flight, and cleared once
   * onRequestPermissionsResult has answered the WebView.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  /**
   * -1 means the label has not been looked up yet; onCreate fills it in once.
   */
  int labelId = -1;
  private int bannerStatus = -1;
  /**
   * Requested together under request code 1, the only code that onRequestPermissionsResult treats
   * as a geolocation answer.
   */
  private static String[] locationPermissions = new String[] {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };

  /**
   * Static, so one checker instance is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable()
  {
    return parentHelper.isParentReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Website";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Website629747_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    this.setContentView(R.layout.webview_main);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate(savedInstanceState);

    if(labelId == -1)
    {
      labelId = AppInfo.getLabelId(this);
    }

    setToolbarTitle(R.string.Website629747_activity_title);


    // Creates the sync manager that onPause, onResume and onPageFinished later fetch with
    // getInstance, so this must run before any of them.
    CookieSyncManager.createInstance(this);
    
     webView = (WebView)findViewById(R.id.webView1);
   

    
    WebPageClient webclient = new WebPageClient();
    
    
    webView.setWebChromeClient(new WebChromeHandler());
    
    // Geolocation is switched on in the WebView only when the flag allows it, which keeps this
    // setting consistent with the prompt handling in WebChromeHandler.
    if( geolocationEnabled )
    {
      webView.getSettings().setGeolocationEnabled(true);      
    }
     
    webView.setWebViewClient(webclient);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // The database path is built from the package name; for a package "a.b" it becomes
    // "/data/data/a.b/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed-content mode and third-party cookies are Lollipop APIs, so they are set only on API 21
    // and above.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
    {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);   
    }
    // With zoomEnabled true, pinch zoom works but no on-screen zoom buttons appear, and pages use
    // a wide viewport zoomed out to fit.
    webView.getSettings().setBuiltInZoomControls( zoomEnabled );
    webView.getSettings().setDisplayZoomControls( false );
    webView.getSettings().setSupportZoom( zoomEnabled );
    webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
    webView.getSettings().setUseWideViewPort( zoomEnabled );
    
    // Each download is handed to whichever activity can view its MIME type; if none exists, the
    // URL is opened in a browser instead.
    webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                                   String mimetype, long contentLength)
      {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
          IntentLauncher.openInBrowser(webView.getContext(), url);
        }
      }
    });
    
    String navPage = "";
    Intent intent = getIntent();
    if(intent != null)
    {
      navPage = intent.getStringExtra("com.mivorio.dev603083.app845499.NAVIGATION_PAGE");
    }
    
    if(savedInstanceState == null && navPage != null && !navPage.equals(""))
    {
      String urlString = "file:///android_asset/Website629747" + navPage;
      webView.loadUrl(urlString);
    }
    else if(savedInstanceState != null)
    {
      webView.restoreState(savedInstanceState);
    }
    else
    {
      String urlString = getString(R.string.Website629747_webview_content);
      webView.loadUrl(urlString);
    }

    //Ad Banner
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // The banner is loaded here and again from onDelayedAdLoad, both times into the same layout
    // slot.
    AdBannerHelper.loadBanner(this, adLayout, AdConfig.AdSlot.CONTENT);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Stores the WebView history in the bundle that onCreate later passes to restoreState; webView
    // can be null after its render process is gone.
    if(webView != null) webView.saveState(outState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 1 with a parked geolocation callback and origin is handled here;
    // everything else goes to the superclass.
    if(requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null)
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // Access is granted only when the result list is non-empty and every entry is granted, so an
    // empty result from an interrupted request counts as a denial.
    boolean permissionGranted = false;
    if(grantResults.length > 0)
    {
      permissionGranted = true;
      for(int rslt : grantResults)
      {
        if(rslt != PackageManager.PERMISSION_GRANTED)
        {
          permissionGranted = false;
          break;
        }
      }
    }
    // The final false tells the WebView not to remember the decision, so the origin is asked again
    // later; clearing the fields afterwards stops a later result from reusing this callback.
    pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
    pendingGeoCallback = null;
    pendingGeoOrigin = null;
  }

  protected final void startRefreshAnimation()
  {
    // refreshItem stays null until onCreateOptionsMenu has run, so loads that start earlier simply
    // skip the animation.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)  
  {  
      // Back first steps through the WebView's own history and only falls through to the activity
      // once that history is exhausted.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
      {  
        webView.goBack();
        return true;  
      }  
      return super.onKeyDown(keyCode, event);
  }  
  
  @Override
  public void onStart()
  { 
    super.onStart();
  }
  
  @Override
  public void onStop()
  { 
    super.onStop();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);

    // onPageStarted may run before the menu exists; this check starts the animation it could not
    // start at that time.
    if( pageLoading )
    {
      startRefreshAnimation();
    }
    
    return super.onCreateOptionsMenu(menu);
  }
  
  @Override 
  public boolean onOptionsItemSelected(MenuItem item)
  {  
    switch (item.getItemId()) 
    {
      case R.id.refresh:
      {
        if(webView != null)
        {
          // Reloads currentUrl rather than calling reload(), because after a load error the
          // WebView is showing about:blank and reload() would only reload the blank page.
          if(currentUrl != null)
          {
            webView.loadUrl(currentUrl);
          }
          else
          {
            webView.reload();
          }
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    
    //Pause.
    callWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    //Resume.
    callWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;

  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdBannerHelper.loadBanner(this, adLayout, AdConfig.AdSlot.CONTENT);

  }

  /**
   * Looks up a public no-argument WebView method by name and invokes it. A missing method or a
   * failed call is silently ignored, and nothing happens when webView is null.
   */
  private void callWebViewMethod(String method) 
  {
    if(webView != null) {
      try 
      {
        Method action = WebView.class.getMethod(method);
        action.invoke(webView);
      } 
      catch (NoSuchMethodException e) 
      {
      }
      catch (IllegalAccessException e) 
      {
      }
      catch (InvocationTargetException e) 
      {
      }
    }
  }
  /**
   * Tracks page loads for the refresh item and cookie sync, turns failures of the main page into a
   * blank page plus a retry dialog, and decides for each link whether the WebView loads it or
   * another app takes it.
   */
  final class WebPageClient extends WebViewClient 
  {
    /**
     * The last URL the link router either let the WebView load or handed to another app; the
     * about:blank branch uses it to replay or restore that URL.
     */
    String lastLoadedUrl = "";
    
    @Override
    public boolean onRenderProcessGone(WebView view,RenderProcessGoneDetail detail) {
      // Destroys the dead WebView and drops the reference; returning true tells the WebView that
      // the app has handled the crash.
      if(webView != null)
      { 
        webView.destroy();
        webView = null;
      }
      return true;  // Mark as handled
    }
      
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
      {
        // The legacy and the API 23+ error callbacks both end in handleLoadError, which compares
        // the failing URL with currentUrl.
        handleLoadError( view, failingUrl );
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
      {
        error.getErrorCode();
        handleLoadError( view, request.getUrl().toString() );
      }

      private void handleLoadError(final WebView view, String failingUrl)
      {
        //Only react when the page itself failed to load
        if( currentUrl != null && currentUrl.equals(failingUrl) )
        {
          //Load in a blank page so the existing content disappears:
          view.loadUrl("about:blank");

          // The dialog is built only for a resumed activity that is not finishing, so a background
          // or closing screen gets only the blank page.
          if( resumed && !isFinishing() )
          {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website629747.this);
            builder.setTitle( "No Internet connection" );
            builder.setMessage( "Please check your connection and try again." );
            builder.setPositiveButton( "Retry",
                       new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                           // currentUrl still holds the failed page here, because onPageStarted
                           // ignores the about:blank load made just above.
                           if( currentUrl != null )
                           {
                             view.loadUrl( currentUrl );
                           }
                         }
                       }
            );
            builder.setNegativeButton( "Cancel",
                       new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();
                         }
                       }
            );
            android.support.v7.app.AlertDialog alert = builder.create();
            alert.show();
          }
        }
      }

      @Override
      public void onLoadResource(WebView view, String url)
      {
      }
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon)
      {
        // about:blank is skipped so that the error handler's blank page does not overwrite the URL
        // that refresh and Retry need.
        if( !url.equals("about:blank") )
        {
          currentUrl = url;
        }
        pageLoading = true;
        startRefreshAnimation();
      }
      @Override
      public void onPageFinished(WebView view, String url)
      {
        pageLoading = false;
        if (refreshItem != null)
        {
          android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cookies are flushed to storage after every finished page, including the blank page.
        CookieSyncManager.getInstance().sync();

        if( url.equals("about:blank") )
        {
          // Clearing history once the blank page finishes means Back cannot return to the blank
          // placeholder; earlier history entries are dropped too.
          view.clearHistory();
        }
      }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        {
          // A null or empty URL is swallowed: returning true stops the WebView from loading
          // anything.
          if(url == null || url.equals("")) 
          {
            lastLoadedUrl = url;
            return true;
          }
          Uri uri = Uri.parse(url);
          return handleUrl(view, uri);
          }
       }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
      {
          // The request-based variant has no empty-URL check and routes straight to handleUrl.
          Uri uri = request.getUrl();
          return handleUrl(view, uri);
      }

      /**
       * Returns true when the app consumes the link and false when the WebView should load it.
       * Checks run in a fixed order: external-app URIs first, then tel, sms/smsto, mailto, geo,
       * market and vnd.youtube, and finally the generic web path.
       */
      private boolean handleUrl(WebView view, Uri uri)
      {
          String url = uri.toString();
          String scheme = uri.getScheme();
          if(UriUtils.isExternalAppUri(uri))
          {
            //This may be an Intent URI. Just use the default handler:
            if( !IntentLauncher.tryLaunch( Website629747.this, uri ) )
            {
              Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
            }
            lastLoadedUrl = uri.toString();
            return true;
          }
          else if("tel".equals(scheme))
          {
            // The phone number is extracted and rebuilt into a URI for ACTION_DIAL, which opens
            // the dialer without placing the call.
            String phoneNumber = UriUtils.getPhoneNumber(uri);
            Uri telUri = IntentFactory.prepareUri(phoneNumber, 5432);
            launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
            return true;
          }
          else if(!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
          {
            //This is not an Intent-type URI, but the scheme is supported for launching by Intent
            Uri smsUri = IntentFactory.prepareUri(uri, 5432);
            // launchIntentForScheme records the URI in lastLoadedUrl and shows a toast if no app
            // accepts it.
            launchIntentForScheme(smsUri, scheme);
            return true;
          }
          else if("mailto".equals(scheme))
          {
            Uri mailUri = IntentFactory.prepareUri(uri, 5418);
            launchIntent(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
            return true;
          }
          else if("geo".equals(scheme))
          {
            Uri mapUri = IntentFactory.prepareUri(uri, 5418);
            launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
            return true;
          }
        else if("market".equals(scheme))
        {
          Uri appUri = IntentFactory.prepareUri(uri, 5432);
          launchIntent(Intent.ACTION_VIEW, appUri, R.string.no_app_found_to_open_market_link);
          return true;
        }
        else if("vnd.youtube".equals(scheme))
        {
          Uri videoUri = IntentFactory.prepareUri(uri, 5383);
          launchIntent(Intent.ACTION_VIEW, videoUri, R.string.no_app_found_to_open_url);
          return true;
        }
          else
          {
            // In external mode, only links that UriUtils.shouldStayInWebView accepts load here
            // (false). Every other link is converted by IntentFactory.toWebFallback and opened in
            // a browser, and true is returned.
            if (useExternalHandler)
            {
              String launchUrl = null;
              Uri launchUri = null;
              try
              {
                if(UriUtils.shouldStayInWebView(uri)) {    lastLoadedUrl = url; return false;    }
                launchUri = IntentFactory.toWebFallback(uri);
                launchUrl = launchUri.toString();
                try
                {
                  IntentLauncher.openInBrowser(view.getContext(), launchUrl);
                }
                catch(ActivityNotFoundException e)
                {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = launchUrl;
              } catch(Exception e)
              {
                // The toast names the best URI available: the formatted original when it should
                // stay in the WebView, the fallback URI if it was built, otherwise the original.
                // lastLoadedUrl follows the same choice.
                if (UriUtils.shouldStayInWebView(uri)) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                  lastLoadedUrl = url;
                } else if (launchUri != null) {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(launchUri)), Toast.LENGTH_SHORT).show();
                  lastLoadedUrl = launchUrl;
                } else {
                  Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                  lastLoadedUrl = url;
                }
              }
              return true;
            }
            else
            {
              //Handle specific cases for internal handler mode:
              if ("file:///android_asset/webkit/".equals(url))
              {
                //Let the WebView load this asset URL itself.
                return false;
              }
              else if ("about:blank".equalsIgnoreCase(url))
              {
                // about:blank replays the previous navigation. If the last recorded URL used a
                // specially handled scheme, for example a mailto link recorded by launchIntent,
                // handleUrl runs on it again; otherwise that URL is reloaded. True is returned
                // either way, so the blank page itself never loads.
                Uri lastUri = Uri.parse(lastLoadedUrl);
                String lastScheme = lastUri != null ? lastUri.getScheme() : null;
                boolean handledScheme = "mivorio".equals(lastScheme)
                        || "tel".equals(lastScheme)
                        || "mailto".equals(lastScheme)
                        || "geo".equals(lastScheme)
                        || "market".equals(lastScheme)
                        || "vnd.youtube".equals(lastScheme)
                        || "sms".equals(lastScheme)
                        || "smsto".equals(lastScheme);
                if(handledScheme) {
                  //The last attempted URL used one of the specially handled schemes. Load it through the overriding handler.
                  handleUrl(view, lastUri);
                }
                else
                {
                  //The last attempted URL was not one of the special cases. So just restore the page that was displayed:
                  view.loadUrl(lastLoadedUrl);
                }
                return true;
              }
              else
              {
                // A plain link in internal mode is recorded and left to the WebView to load.
                lastLoadedUrl = url;
                return false;
              }
            }
          }
      }

  /**
   * Records the URI before trying to launch, so the about:blank branch sees it even when no app is
   * available. Any exception turns into a toast unless errorId is 0, and the return value reports
   * whether an activity was started.
   */
  private boolean launchIntent(String action, Uri uri, int errorId) {    boolean rslt = false;    lastLoadedUrl = uri.toString();    try    {      Intent intent = new Intent(action, uri);      startActivity(intent);      rslt = true;    } catch (Exception ignore) {      if (errorId != 0) {        Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();      }    }    return rslt;  }  
  /**
   * Works like launchIntent, except that the intent comes from IntentLauncher.createSchemeIntent
   * and failures always show the generic no-app message.
   */
  private boolean launchIntentForScheme(final Uri uri, final String scheme)
  {
    boolean rslt = false;
    lastLoadedUrl = uri.toString();
    try
    {
      final Intent intent = IntentLauncher.createSchemeIntent(uri, scheme);
      startActivity(intent);
      rslt = true;
    }
    catch (Exception e)
    {
      Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    }
    return rslt;
  }
  
  }
  
   /**
    * Answers storage quota requests from the page and geolocation prompts, bridging the latter to
    * Android runtime permissions.
    */
   final class WebChromeHandler extends WebChromeClient
  {
          
    @Override 
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) 
    { 
        // Grants twice the page's estimated size, so a request estimated at 1,000,000 bytes gets a
        // quota of 2,000,000.
        quotaUpdater.updateQuota(estimatedSize * 2); 
    } 

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      if(geolocationEnabled)
      {
        // When both location permissions are already held, access is granted at once without
        // remembering the decision.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Website629747.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
          && android.support.v4.content.ContextCompat.checkSelfPermission(Website629747.this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)
        {
          callback.invoke(origin, true, false);
        }
        else
        {
          //Request permissions
          pendingGeoCallback = callback;
          // The callback and origin are parked in fields because the answer arrives later, either
          // in onRequestPermissionsResult or through the dialog listeners below.
          pendingGeoOrigin = origin;
            // If either permission calls for a rationale, a dialog explains why first. OK requests
            // the permissions; Cancel or dismissing the dialog denies the origin.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Website629747.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(Website629747.this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            {
              String message = getString(R.string.location_permission_request);
              DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  switch (which)
                  {
                    case DialogInterface.BUTTON_POSITIVE:
                      ActivityCompat.requestPermissions(Website629747.this, locationPermissions, 1);
                      //Rest continues in onRequestPermissionsResult
                      return;
                    case DialogInterface.BUTTON_NEGATIVE:
                      pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                      break;
                  }
                }
              };
              DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
              {
                public void onCancel(DialogInterface dialog)
                {
                  pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
              };
              new android.support.v7.app.AlertDialog.Builder(Website629747.this)
                      .setMessage(message)
                      .setPositiveButton(android.R.string.ok, dialogClickListener)
                      .setNegativeButton(android.R.string.cancel, dialogClickListener)
                      .setOnCancelListener(cancelListener)
                      .create().show();
            }
            else
            {
              // With no rationale needed, the permissions are requested directly under code 1, the
              // code that onRequestPermissionsResult checks for.
              ActivityCompat.requestPermissions(Website629747.this, locationPermissions, 1);
              //Rest continues in onRequestPermissionsResult
            }
          }
      }
      else
      {
        // With geolocation disabled, every origin is denied immediately and the denial is not
        // remembered.
        callback.invoke(origin, false, false);

      }
    }
  }
}
