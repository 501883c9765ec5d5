/*
 * Scans codes from the camera preview. A SurfaceView is created in onCreate, the camera opens once
 * its surface exists, and each preview frame is decoded with one shared MultiFormatReader. The
 * first successful decode releases the camera, passes the text to ScanResultHandler and finishes
 * the activity. releaseCamera also runs when the surface is destroyed, so the camera is freed on
 * either path.
 */
package com.welrarix.sg.zxing.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.welrarix.push.ScanResultHandler;

import java.io.IOException;

/**
 * 二维码扫描：后置摄像头预览，逐帧解码，解出第一个文本后交给ScanResultHandler并关闭
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The luminance source covers the whole frame, with no crop offset and no flip. ZXing
        // reads only the luminance plane at the start of the preview bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The camera is released before the handoff; this clears the preview callback, so no
            // later frame is decoded after a hit.
            releaseCamera();
            new ScanResultHandler(this).handle(result.getText());
            finish();
        } catch (ReaderException e) {
            //本帧没有二维码，继续扫描
        } finally {
            // The reader is reset after every frame, whether it was a hit or a miss, so no state
            // carries over to the next frame.
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before preview stops so no frame arrives at a released
            // camera. Setting the field to null turns a second call into a no-op.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
