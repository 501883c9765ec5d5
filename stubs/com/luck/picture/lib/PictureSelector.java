// Stand-in for PictureSelector, the image picker (not served by any registry), under the shrunk names the app calls.
// The option setters are kept and ignored; e(requestCode) starts Android's image picker for a result, and
// obtainMultipleResult turns the picked image into a LocalMedia with the file's path.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class PictureSelector {
    private static Context context;
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelector a(int option) {
        return this;
    }

    public PictureSelector a(boolean option) {
        return this;
    }

    public PictureSelector b(int option) {
        return this;
    }

    public PictureSelector b(boolean option) {
        return this;
    }

    public PictureSelector c(int option) {
        return this;
    }

    public PictureSelector c(boolean option) {
        return this;
    }

    public PictureSelector d(int option) {
        return this;
    }

    public PictureSelector d(boolean option) {
        return this;
    }

    /** forResult */
    public void e(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return result;
        }
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) && context != null) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        }
        result.add(new LocalMedia(path));
        return result;
    }
}
