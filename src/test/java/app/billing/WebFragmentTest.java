/*
 * Robolectric test that WebFragment loads the URL from its arguments and routes mailto links to a
 * mail app while leaving other links to the WebView.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    public static class HostActivity extends BaseActivity {
    }

    @Test
    public void loadsTheUrlAndSendsMailtoLinksToAMailApp() {
        BaseActivity activity = Robolectric.setupActivity(HostActivity.class);
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", "file:///android_asset/tos.html");
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists before the looper is
        // idled.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment's root view is the WebView itself.
        WebView webView = (WebView) fragment.getView();
        assertEquals("file:///android_asset/tos.html", shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView loads https pages itself; true below means the fragment took the
        // mailto link and started an intent instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The link is sent as ACTION_SENDTO with the mailto URI unchanged as its data.
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:someone@example.com", sent.getDataString());
    }
}
