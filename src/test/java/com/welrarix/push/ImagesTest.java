/*
 * Checks image handling against a local HTTP server that serves the logo: picking a file for the
 * page's file input, saving an image on long press, and downloading one through the bridge. start
 * grants storage and camera up front, and each test stops its own server. Saves and downloads are
 * awaited with waitFor, which idles the main looper while background threads work.
 */
package com.welrarix.push;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImagesTest extends PageHarness {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // The server binds a port chosen by the system, which is read back into base.
        server = serve(new AtomicInteger());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        // stop(0) shuts the server down without waiting for exchanges to finish.
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private ValueCallback<Uri[]> openFileField(final Uri[][] received) {
        // A null answer is stored as an empty array. An empty array therefore means the app
        // answered null, while a null slot means no answer has come yet.
        ValueCallback<Uri[]> callback = value -> received[0] = value == null ? new Uri[0] : value;
        // Opens the chooser the way a page file input would, with no chooser params.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        return callback;
    }

    @Test
    public void pickedImageReachesFileFieldAsContentUriAndCancelGivesNull() throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picture = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Uri[][] first = new Uri[1][];
        openFileField(first);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(188, picker.requestCode);
        // The result is delivered through the recorded picker intent, so the app receives it under
        // request code 188 with the picked image as data.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The page must get exactly one content Uri that points at the same MediaStore row.
        assertEquals(1, first[0].length);
        assertEquals("content", first[0][0].getScheme());
        assertEquals(picture.getLastPathSegment(), first[0][0].getLastPathSegment());

        Uri[][] second = new Uri[1][];
        Uri[][] third = new Uri[1][];
        // Opening another chooser while one is waiting answers the earlier callback with null at
        // once. Cancelling the latest picker then answers that one with null too.
        openFileField(second);
        openFileField(third);
        assertEquals(0, second[0].length);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, third[0].length);
    }

    @Test
    public void longPressOnImageSavesPngAndLongPressOnTextDoesNothing() throws Exception {
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
        // A long press on non-image content returns false, which leaves the event to the WebView,
        // and shows no dialog.
        assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/logo.png"));
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming saves the image off the main thread. The toast reads 已保存到 followed by the
        // saved path, which must lie under external storage.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        String saved = ShadowToast.getTextOfLatestToast().substring("已保存到".length());
        assertTrue(saved.startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The saved file must start with the PNG header, so the image is written as PNG.
        byte[] header = Arrays.copyOf(Files.readAllBytes(Paths.get(saved)), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, header);

        File appDir = new File(saved).getParentFile();
        // Replacing the image folder with a plain file makes the next save fail, and for that
        // failure the test expects no toast at all.
        assertTrue(new File(saved).delete() && appDir.delete() && appDir.createNewFile());
        int toasts = ShadowToast.shownToastCount();
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pageDownloadSavesServerBytesAndFailedDownloadToastsNothing() throws Exception {
        WebJsBridge bridge = (WebJsBridge) shadowOf(webView).getJavascriptInterface("android");
        // The server answers 404 for this path. After the storage prompt, no toast may appear
        // within waitFor's 10 s.
        bridge.callAndroidDownloadImg(base + "/missing.png");
        grantPrompt(activity);
        assertFalse(waitFor(() -> ShadowToast.shownToastCount() > 0));

        bridge.callAndroidDownloadImg(base + "/logo.png");
        grantPrompt(activity);
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // A successful download is stored under com-welrarix-push/imgs in external storage, with
        // the URL's file name and the server's exact bytes.
        File saved = new File(Environment.getExternalStorageDirectory(), "com-welrarix-push/imgs/logo.png");
        assertArrayEquals(logo(), Files.readAllBytes(saved.toPath()));
    }
}
