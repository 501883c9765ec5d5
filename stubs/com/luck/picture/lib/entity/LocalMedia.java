// Stand-in for PictureSelector's LocalMedia (not served by any registry), under the shrunk names the app calls:
// b() path, c() cut path, d() compressed path, f() compressed, i() cut. Pictures here are neither cut nor compressed.
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String b() {
        return path;
    }

    public String c() {
        return null;
    }

    public String d() {
        return null;
    }

    public boolean f() {
        return false;
    }

    public boolean i() {
        return false;
    }
}
