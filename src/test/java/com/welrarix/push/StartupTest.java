/*
 * Checks MainActivity's launch. Without a url extra, it loads the default home page and lays a
 * second view over it in the content frame, which is removed two seconds after the page finishes.
 * With a url extra, it loads that URL and adds no cover view.
 */
package com.welrarix.push;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void splashCoversTheHomePageUntilTwoSecondsAfterItFinished() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = PageHarness.webView(activity);
        assertEquals("http://m.store.example", shadowOf(webView).getLastLoadedUrl());
        assertEquals(2, content.getChildCount());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        // After 1900 ms the cover must still be there, and after 2100 ms in total it must be gone,
        // which brackets the two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(2, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void urlExtraLoadsThatPageWithoutSplash() {
        Intent intent = new Intent().putExtra("url", "http://m.store.example/item/7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("http://m.store.example/item/7", shadowOf(PageHarness.webView(activity)).getLastLoadedUrl());
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
