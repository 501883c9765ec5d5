/*
 * Drives the page's JavaScript bridge through three flows and checks the JavaScript call that each
 * one leaves on the page through js(). The scan test feeds fake camera frames to the capture
 * screen. The shared-text test checks that shared text reaches the page. The share test serves
 * thumbnails from a local HTTP server, taps the share dialog, and sends WeChat replies as intents
 * that WXEntryActivity handles.
 */
package com.welrarix.push;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.welrarix.push.wxapi.WXEntryActivity;
import com.welrarix.sg.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanShareTest extends PageHarness {

    @Test
    public void scannedQrCodeReachesThePage() throws Exception {
        bridge.call_qr_andriod();
        // The prompt is answered before the started intent is read, because the capture intent is
        // expected to follow it.
        grantPrompt(activity);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The capture screen's content view must hold the SurfaceView at index 0, or this cast
        // fails.
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric never creates a surface, so the test calls surfaceCreated on each registered
        // callback itself before reading the camera field.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // This reads the private field by name, so renaming it in CaptureActivity breaks the test.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame (Android's default preview format) holds width*height luma bytes plus half
        // as many chroma bytes; for 640x480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // An all-white frame holds no code, so the screen must stay open; a clone is passed so
        // that frame can be reused below.
        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertFalse(capture.isFinishing());

        // The code is encoded at the full preview size, so each matrix cell maps to exactly one
        // luma byte.
        BitMatrix code = new QRCodeWriter().encode("WX-ORDER-77", BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is overwritten: dark modules become 0 and light ones 255,
                // and the chroma bytes keep their 255.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertEquals("qr_text('WX-ORDER-77')", js());
    }

    @Test
    public void sharedDataIsShownOnThePage() {
        bridge.sharingForAndroid("INVITE-5");
        // Answers the permission prompt that comes before the shared text goes to the page.
        grantPrompt(activity);
        assertEquals("qr_text('INVITE-5')", js());
    }

    /**
     * Each call opens a new dialog, so getLatestDialog here returns the one for this share and not
     * an earlier one.
     */
    private void share(String image) throws Exception {
        bridge.sharingForAndroidBySDK("{\"title\":\"T\",\"link\":\"L\",\"content\":\"C\",\"image\":\"" + image + "\",\"uid\":\"9\"}");
        // Idles the main looper so the dialog posted by the bridge is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShareDialog dialog = (ShareDialog) ShadowDialog.getLatestDialog();
        assertEquals("微信好友", ((TextView) dialog.findViewById(R.id.share_friends)).getText().toString());
        assertEquals("朋友圈", ((TextView) dialog.findViewById(R.id.share_moments)).getText().toString());
        // The count is taken before the click, so only a toast raised by this tap ends the wait.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.share_moments).performClick();
        // The toast is polled for rather than idled to, because it follows work that idling the
        // main looper alone does not finish; with no WeChat app present, the tap ends in the
        // not-installed toast.
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
        assertEquals("您未安装微信", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a SendMessageToWX response with the given error code and sends it to this app's
     * package through the SDK. The intent this starts is then run as WXEntryActivity, which must
     * finish itself after handling the reply.
     */
    private void reply(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = activity.getPackageName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(activity, args);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void shareDialogFetchesThumbnailAndWeChatReplyReachesThePage() throws Exception {
        AtomicInteger fetched = new AtomicInteger();
        HttpServer server = serve(fetched);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // This handler returns four bytes of HTML, not an image, and does not touch the fetched
        // counter.
        server.createContext("/page.html", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        // With invalid image data refused, Robolectric's BitmapFactory decodes page.html to null
        // instead of to a fake bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        try {
            share(base + "/logo.png");
            share(base + "/page.html");
            share(base + "/missing.png");
        } finally {
            // The server is stopped in finally, so its port is freed even when a share assertion
            // fails.
            server.stop(0);
        }
        // page.html is not counted, so the two fetches are the logo.png and missing.png requests.
        assertEquals(2, fetched.get());
        // The bean holds the last share's data, whose uid is 9.
        assertEquals("9", bridge.getShareBean().getUid());
        String before = js();
        reply(SendMessageToWX.Resp.ErrCode.ERR_USER_CANCEL);
        // A cancelled reply must leave the page's last JavaScript call unchanged.
        assertEquals(before, js());
        reply(SendMessageToWX.Resp.ErrCode.ERR_OK);
        // An OK reply sends the last share's JSON to shareBySDK; .* stands in for the server's
        // port in the image URL.
        assertTrue(js().matches("shareBySDK\\('\\{\"title\":\"T\",\"link\":\"L\",\"content\":\"C\",\"image\":\".*missing.png\",\"uid\":\"9\"}'\\)"));
    }
}
