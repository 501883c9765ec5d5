package com.welrarix.push;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: MainActivity started as Android starts it, its WebView and the page's `android` object. */
@RunWith(RobolectricTestRunner.class)
public abstract class PageHarness {
    protected final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    protected final MainActivity activity = controller.get();
    protected final WebView webView = webView(activity);
    protected final WebJsBridge bridge = (WebJsBridge) shadowOf(webView).getJavascriptInterface("android");

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.layout_container)).getChildAt(0);
    }

    /** The last JS call the app made on the page, once the main looper is idle. */
    protected String js() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    static byte[] logo() throws IOException {
        return Files.readAllBytes(Paths.get("src/main/res/mipmap/app_logo.png"));
    }

    /** Serves the app logo at /logo.png on this machine (404 for other paths), counting requests. */
    static HttpServer serve(final AtomicInteger requests) throws IOException {
        final byte[] png = logo();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            boolean found = exchange.getRequestURI().getPath().equals("/logo.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
        return server;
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
}
