/*
 * Starts Website629748 through setup and checks its toolbar title and that its web view begins on
 * that screen's own index.html.
 */
package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Website629748Test {
    @Test
    public void opensAndShowsItsPage() {
        Website629748 activity = Robolectric.setupActivity(Website629748.class);
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("Website 629748", activity.getSupportActionBar().getTitle().toString());
        // The start page sits in an asset folder named by the class's simple name, the same scheme
        // the navigation-page rule uses.
        assertEquals("file:///android_asset/Website629748/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
