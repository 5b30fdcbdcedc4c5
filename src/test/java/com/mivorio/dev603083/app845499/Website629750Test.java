package com.mivorio.dev603083.app845499;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Website629750Test {
    @Test
    public void showsItsPageAndSendsAMarketLinkToTheStore() {
        Website629750 activity = Robolectric.setupActivity(Website629750.class);
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("Website 629750", activity.getSupportActionBar().getTitle().toString());
        assertEquals("file:///android_asset/Website629750/index.html", shadowOf(webView).getLastLoadedUrl());

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.example"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://details?id=com.example", sent.getDataString());
    }
}
