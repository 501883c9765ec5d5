/*
 * Sends a decoded scan text as a handleDecode_scan broadcast, with the text in the extra result,
 * through the context given at construction.
 */
package com.welrarix.push;

import android.content.Context;
import android.content.Intent;

/**
 * 把扫描结果交给页面显示
 */
public class ScanResultHandler {
    private Context context;

    public ScanResultHandler(Context context) {
        this.context = context;
    }

    public void handle(String result) {
        Intent intent = new Intent("handleDecode_scan");
        intent.putExtra("result", result);
        context.sendBroadcast(intent);
    }
}
