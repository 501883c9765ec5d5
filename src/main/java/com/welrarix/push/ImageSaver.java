/*
 * Asks the user to confirm, then loads the image at a URL as a bitmap through Glide and writes it
 * as a PNG in a package-named folder on external storage. It then asks the media scanner to index
 * the file and passes the file path to ToastHelper.showToast. The scan goes through the
 * mediaScannerConnection field, which scanFile creates anew for each saved file.
 */
package com.welrarix.push;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {
    private Context context;
    private MediaScannerConnection mediaScannerConnection;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public void saveImage(final String url) {
        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setMessage("要保存图片吗？")
                .setTitle(" ")
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Log.e("================", "onLongClick: " + url);
                        // Glide hands the decoded image to onResourceReady; with the raw target
                        // type the resource arrives as Object and is cast to Bitmap.
                        Glide.with(context).asBitmap().load(url).into(new SimpleTarget() {
                            @Override
                            public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                                saveBitmap((Bitmap) resource, transition);
                            }

                            public void saveBitmap(Bitmap bm, Transition<? super Bitmap> transition) {
                                // The folder is the external storage root plus the package name;
                                // mkdirs creates any missing parents.
                                File appDir = new File(Environment.getExternalStorageDirectory(), "/" + context.getPackageName());
                                if (!appDir.exists()) {
                                    appDir.mkdirs();
                                }
                                // Named by the current millisecond time, so each save makes a new
                                // file instead of replacing an earlier one.
                                String fileName = System.currentTimeMillis() + ".png";
                                File file = new File(appDir.getAbsolutePath(), fileName);
                                try (FileOutputStream fos = new FileOutputStream(file, false)) {
                                    // If PNG encoding reports failure, or writing throws, the
                                    // method returns before scanning or reporting the path.
                                    boolean success = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    if (success) {
                                        fos.flush();
                                        fos.close();
                                    } else {
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }

                                // Reached only when compress reported success and no exception was
                                // thrown.
                                scanFile(file.getAbsolutePath());

                                ToastHelper.showToast(context, "已保存到"+file.getAbsolutePath());

                            }
                        });
                    }


                }).create().show();
    }

    /*
     * 刷新媒体库，保证在图库中可以看到
     */
    private void scanFile(final String path) {
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                // The client reads the connection from the field, which scanFile assigns before
                // calling connect, so it is set by the time this callback fires.
                mediaScannerConnection.scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String s, Uri uri) {
                // Disconnecting after the single scan releases the scanner service binding.
                mediaScannerConnection.disconnect();
            }
        };
        mediaScannerConnection = new MediaScannerConnection(context, client);
        mediaScannerConnection.connect();
    }
}
