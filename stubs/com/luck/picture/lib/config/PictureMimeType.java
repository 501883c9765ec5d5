// Stand-in for PictureSelector's PictureMimeType (not served by any registry), under the shrunk name the app calls.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    /** ofImage */
    public static int b() {
        return 1;
    }
}
