/*
 * Drives MainActivity's WebView clients and broadcast receivers directly: link handling, the back
 * key, resume, JS alerts, SSL errors, and pay, scan and share broadcasts. HOME is the start page
 * the app falls back to or restarts on. click passes a URL to the request-based
 * shouldOverrideUrlLoading and requires the app to claim every link.
 */
package com.welrarix.push;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageTest extends PageHarness {
    private static final String HOME = "http://m.store.example";

    private void click(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        final Uri uri = Uri.parse(url);
        // A dynamic proxy implements WebResourceRequest and returns the parsed Uri from any call,
        // which gives getUrl its answer.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> uri);
        assertTrue(client.shouldOverrideUrlLoading(webView, request));
    }

    @Test
    public void linksOpenDialerAlipayAndLoadPagesInPlace() {
        // tel links leave the WebView and start ACTION_VIEW with the same URI, both through the
        // request overload and through the string overload.
        click("tel:10086");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10010"));
        assertEquals("tel:10010", shadowOf(activity).getNextStartedActivity().getDataString());

        // Ordinary links are claimed but still loaded in the same WebView.
        click("http://m.store.example/item/1");
        assertEquals("http://m.store.example/item/1", shadowOf(webView).getLastLoadedUrl());

        // The tenpay checkout page loads in place, with HOME sent as the Referer header.
        click("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1");
        assertEquals("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1", shadowOf(webView).getLastLoadedUrl());
        assertEquals(HOME, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // A data URL is not opened, and the WebView goes to HOME instead.
        click("data:text/plain,x");
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

        // The first alipays link starts an outside activity and keeps this one. A repeat starts a
        // fresh MainActivity with url HOME and finishes this one.
        click("alipays://platformapi/startapp?appId=1");
        assertEquals("alipays://platformapi/startapp?appId=1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
        click("alipays://platformapi/startapp?appId=1");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(HOME, home.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackLeavesChatAndExitsOnSecondPress() {
        // While history exists, back calls goBack once.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        click("http://m.store.example/item/2");
        // From the chat page, back reloads the last store page that was clicked instead of
        // stepping through history.
        webView.loadUrl("http://p.qiao.baidu.com/chat");
        activity.onBackPressed();
        assertEquals("http://m.store.example/item/2", shadowOf(webView).getLastLoadedUrl());

        // With no history, the first back press only shows the toast 再按一次退出, and the second press
        // finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeOnBlankOrPaymentPageRestartsHome() {
        webView.loadUrl("http://m.store.example/item/3");
        // Resuming on a normal page starts nothing. Resuming on about:blank restarts MainActivity
        // with url HOME and finishes this one.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        webView.loadUrl("about:blank");
        controller.pause().resume();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOME, home.getStringExtra("url"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertDialogConfirmsAndSslErrorCancels() {
        final boolean[] done = new boolean[2];
        // The JsResult listener records whether the alert was confirmed.
        JsResult result = new JsResult(r -> done[0] = r.getResult());
        // Returning true means the app shows its own dialog, and that dialog's positive button
        // confirms the result.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, HOME, "下单成功", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);

        // The handler records cancel. The error must be cancelled, and mixed content must not be
        // set to always allowed.
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                done[1] = true;
            }
        }, null);
        assertTrue(done[1]);
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void payScanAndShareBroadcastsReachThePage() throws Exception {
        // Each pay status reaches the page unchanged as the argument of payCallback.
        for (String status : new String[]{"SUCCESS", "FAIL", "CANCEL"}) {
            activity.sendBroadcast(new Intent("action_pay").putExtra("status", status));
            assertEquals("payCallback('" + status + "')", js());
        }
        activity.sendBroadcast(new Intent("handleDecode_scan").putExtra("result", "CODE-1"));
        assertEquals("qr_text('CODE-1')", js());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(activity.getPackageManager()).installPackage(other);
        // A scan broadcast sent through another package's context must not reach the page, so the
        // last script stays qr_text('CODE-1').
        activity.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("handleDecode_scan").putExtra("result", "OTHER-APP"));
        assertEquals("qr_text('CODE-1')", js());

        // action_share does nothing before any share request.
        activity.sendBroadcast(new Intent("action_share"));
        assertEquals("qr_text('CODE-1')", js());
        // After a share request, action_share passes the original JSON back to shareBySDK. js()
        // first flushes whatever the request itself ran.
        bridge.sharingForAndroidBySDK("{\"title\":\"T\",\"link\":\"L\",\"content\":\"C\",\"image\":\"I\",\"uid\":\"9\"}");
        js();
        activity.sendBroadcast(new Intent("action_share"));
        assertEquals("shareBySDK('{\"title\":\"T\",\"link\":\"L\",\"content\":\"C\",\"image\":\"I\",\"uid\":\"9\"}')", js());
    }
}
