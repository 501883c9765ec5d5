package com.welrarix.push;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.layout_container)).getChildAt(0);
    }

    /** Answers the PermissionActivity that the app started for a result, granting its permissions as a user would. */
    static void grantPrompt(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), prompt.intent.getComponent().getClassName());
        shadowOf(activity.getApplication()).grantPermissions(prompt.intent.getStringArrayExtra("PERMISSIONS"));
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, prompt.intent).setup().get();
        shadowOf(activity).receiveResult(prompt.intent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
    }

    /** Runs the main looper until the condition holds, while background threads work (10 s at most). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    @Test
    public void splashCoversTheHomePageUntilTwoSecondsAfterItFinished() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = webView(activity);
        assertEquals("http://m.store.example", shadowOf(webView).getLastLoadedUrl());
        assertEquals(2, content.getChildCount());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(2, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void urlExtraLoadsThatPageWithoutSplash() {
        Intent intent = new Intent().putExtra("url", "http://m.store.example/item/7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("http://m.store.example/item/7", shadowOf(webView(activity)).getLastLoadedUrl());
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
