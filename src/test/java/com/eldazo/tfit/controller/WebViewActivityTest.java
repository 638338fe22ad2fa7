package com.eldazo.tfit.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.eldazo.tifit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private WebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private ShadowWebView page(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    @Test
    public void loadsWebAddressesAsTheyAreAndDevicePathsAsFiles() {
        assertEquals("https://www.dotserver.example/c/1?m=dev", page(open("https://www.dotserver.example/c/1?m=dev")).getLastLoadedUrl());
        assertEquals("file:///data/user/0/com.eldazo.tifit/files/contents/7/index.html?m=dev",
                page(open("/data/user/0/com.eldazo.tifit/files/contents/7/index.html?m=dev")).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        // The shadow web view does not navigate, so the two history entries are pushed by hand and
        // the asset path's own load is not checked.
        WebViewActivity activity = open("tfit/privacyPolicy.html");
        page(activity).pushEntryToHistory("file:///android_asset/tfit/privacyPolicy.html");
        page(activity).pushEntryToHistory("file:///android_asset/tfit/termsOfUse.html");

        activity.onBackPressed();
        // With two entries in history, the first back press goes back in the page and does not
        // finish.
        assertEquals(1, page(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // After one step back there is nothing left to go back to, so the second press closes the
        // screen.
        assertTrue(activity.isFinishing());
    }
}
