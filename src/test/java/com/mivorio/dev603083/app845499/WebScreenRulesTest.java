/*
 * Runs the same checks on each of the five screen classes in SCREENS, building a fresh activity
 * per screen inside every test. It does not load real pages. Instead it calls the screen's
 * installed WebViewClient and DownloadListener callbacks directly, then reads Robolectric shadows
 * to see the effect: the last URL the WebView was asked to load, the next started activity, the
 * latest toast or the latest dialog. The helpers below locate the web view and its client, and
 * each test loops over the screens.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The rules every web screen's own code follows, checked on each of the five. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenRulesTest {
    /**
     * Adding a class here puts it under every rule below. Each loop iteration sets up a new
     * activity, so a screen's client state does not carry over to the next screen.
     */
    private static final List<Class<? extends MivorioActivity>> SCREENS = Arrays.asList(
            Website629744.class, Website629747.class, Website629748.class, Website629749.class, Website629750.class);
    /**
     * The shadow WebView only records this URL, so nothing is fetched. It serves as the http link
     * the client must keep inside the view, and with ".pdf" appended it is the download URL.
     */
    private static final String PAGE = "http://127.0.0.1:8765/index.html";

    /**
     * Every screen's layout must carry R.id.webView1, since every test reaches the view through
     * this id.
     */
    private static WebView webViewOf(MivorioActivity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * Reads back the client the screen installed on its web view, so tests can drive page events
     * by calling its methods.
     */
    private static WebViewClient clientOf(MivorioActivity activity) {
        return shadowOf(webViewOf(activity)).getWebViewClient();
    }

    @Test
    public void webLinksStayAndOtherSchemesGoToAnotherApp() {
        // Each row pairs a link with the intent action the screen must start for it: tel dials,
        // smsto uses SENDTO, and the rest use VIEW. The custom scheme is last on purpose, because
        // the replay check after the loop expects it.
        String[][] sent = {
                {"tel:5550100", Intent.ACTION_DIAL}, {"sms:5550100", Intent.ACTION_VIEW}, {"smsto:5550100", Intent.ACTION_SENDTO},
                {"mailto:info@example.com", Intent.ACTION_VIEW}, {"geo:0,0?q=Berlin", Intent.ACTION_VIEW},
                {"market://details?id=com.example", Intent.ACTION_VIEW}, {"vnd.youtube:abc", Intent.ACTION_VIEW},
                {"mivorio://open", Intent.ACTION_VIEW}};
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.setupActivity(screen);
            WebView webView = webViewOf(activity);
            WebViewClient client = clientOf(activity);
            // Returning false means the WebView loads the http link itself, and no activity is
            // started for it.
            assertFalse(screen.getName(), client.shouldOverrideUrlLoading(webView, PAGE));
            assertNull(shadowOf(activity).getNextStartedActivity());
            // about:blank loads the last web link again
            assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
            // PAGE was only passed through shouldOverrideUrlLoading, never loaded by the test. So
            // the client must remember links it lets through in order to load PAGE again here.
            assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

            for (String[] link : sent) {
                // getNextStartedActivity removes the intent it returns. Each link must therefore
                // start exactly its own activity, and the queue is empty before the next row.
                assertTrue(screen + link[0], client.shouldOverrideUrlLoading(webView, link[0]));
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(screen + link[0], link[1], intent.getAction());
                // The link goes out unchanged as the intent's data.
                assertEquals(link[0], intent.getDataString());
            }
            // and replays the last link that went to another app
            assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
            assertEquals("mivorio://open", shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void aLinkNoAppTakesShowsItsToastAndADownloadNoAppTakesGoesToTheBrowser() {
        // With activity checks on, startActivity throws ActivityNotFoundException when no
        // registered activity matches. This is what makes every link below fail and show its
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Registers a single fake browser that only accepts DEFAULT-category VIEW intents with an
        // http URL and no MIME type.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("http");
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        packageManager.addIntentFilterForActivity(browser, webLinks);
        String file = PAGE + ".pdf";
        // The expected toast depends on the scheme. sms and vnd.youtube share the generic text,
        // and the custom scheme's message includes the link itself.
        String[][] toasts = {
                {"tel:5550100", "No phone dialer is available"}, {"sms:5550100", "No app found to open the link"},
                {"mailto:info@example.com", "No email clients are configured"},
                {"geo:0,0?q=Berlin", "No app found to open the map location"},
                {"market://details?id=com.example", "No app found to open the market link"},
                {"vnd.youtube:abc", "No app found to open the link"},
                {"mivorio://open", "Failed to open mivorio://open"}};
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.setupActivity(screen);
            for (String[] link : toasts) {
                assertTrue(clientOf(activity).shouldOverrideUrlLoading(webViewOf(activity), link[0]));
                // Only the latest toast is read, so a link that posted no toast would leave the
                // previous row's text and fail here.
                assertEquals(screen + link[0], link[1], ShadowToast.getTextOfLatestToast());
            }
            shadowOf(webViewOf(activity)).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(file, opened.getDataString());
            // An intent typed application/pdf matches no registered activity, and the one started
            // carries no type. The screen must retry with a plain VIEW of the URL, which the
            // http-only browser filter accepts.
            assertNull(opened.getType());
        }
    }

    @Test
    public void aNavigationPageOpensFromTheAssetFolderAndARecreatedScreenKeepsItsPageWhereTwoScreensRefuseDotDot() {
        String extra = "com.mivorio.dev603083.app845499.NAVIGATION_PAGE";
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            String name = screen.getSimpleName();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, "/page2.html");
            ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screen, intent).setup();
            assertEquals("file:///android_asset/" + name + "/page2.html", shadowOf(webViewOf(controller.get())).getLastLoadedUrl());
            shadowOf(webViewOf(controller.get())).pushEntryToHistory(PAGE); // a link followed there
            // Recreation keeps the same intent, extra included. The page restored from saved state
            // must win over the extra's page2.html.
            controller.recreate();
            // getUrl reports the current history entry, which must be the one pushed before
            // recreation.
            assertEquals(name, PAGE, webViewOf(controller.get()).getUrl());
        }
        // Only these two screens are checked for "..". A path that climbs into another screen's
        // folder must not load that folder's page.
        for (Class<? extends MivorioActivity> screen : Arrays.asList(Website629748.class, Website629750.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, "/../Website629744/index.html");
            MivorioActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals("file:///android_asset/" + screen.getSimpleName() + "/index.html",
                    shadowOf(webViewOf(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void aFailedMainPageShowsTheNoConnectionDialogWhoseRetryLoadsItAgain() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.setupActivity(screen);
            WebView webView = webViewOf(activity);
            // The started URL and the failing URL are the same, which is what marks the error as
            // the main page's.
            clientOf(activity).onPageStarted(webView, PAGE, null);
            // This calls the four-argument onReceivedError overload, so only a screen that
            // overrides that overload reacts here.
            clientOf(activity).onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", PAGE);
            // The error page is replaced by about:blank before the dialog appears.
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog is the support AlertDialog, so its title view is found by the appcompat
            // alertTitle id.
            assertEquals("No Internet connection", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The button's click handler runs through a message posted to the main looper, so the
            // reload only happens after idling.
            shadowOf(Looper.getMainLooper()).idle();
            // Retry loads the URL that failed, not the about:blank left in the view.
            assertEquals(screen.getName(), PAGE, shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshShowsProgressBackWalksHistoryThenLeavesAndADownloadGoesToAnotherApp() {
        for (Class<? extends MivorioActivity> screen : SCREENS) {
            MivorioActivity activity = Robolectric.setupActivity(screen);
            // Runs work posted during setup before the toolbar menu is read.
            shadowOf(Looper.getMainLooper()).idle();
            WebView webView = webViewOf(activity);
            MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
            clientOf(activity).onPageStarted(webView, PAGE, null);
            // The refresh item's expanded action view is the loading indicator. It opens on page
            // start and closes on page finish.
            assertTrue(screen.getName(), refresh.isActionViewExpanded());
            clientOf(activity).onPageFinished(webView, PAGE);
            assertFalse(refresh.isActionViewExpanded());
            // The screen's own start page was the last load, yet refresh loads PAGE. So it reloads
            // the URL reported by the page callbacks.
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

            shadowOf(webView).setCanGoBack(true);
            // With history available, Back goes one step back in the web view and the screen stays
            // open.
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(1, shadowOf(webView).getGoBackInvocations());
            assertFalse(activity.isFinishing());

            shadowOf(webView).getDownloadListener().onDownloadStart(PAGE + ".pdf", "", "", "application/pdf", 10);
            Intent download = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // With activity checks off, the first intent keeps the download's MIME type. Compare
            // the earlier test, where it had to be dropped.
            assertEquals("application/pdf", download.getType());

            // with its renderer lost the screen has no web view left: Back leaves
            clientOf(activity).onRenderProcessGone(webView, null);
            // Sent as a down/up pair through dispatchKeyEvent, because default Back handling acts
            // on key up.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.getName(), activity.isFinishing());
        }
    }
}
