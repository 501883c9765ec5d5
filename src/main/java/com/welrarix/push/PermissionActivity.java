/*
 * Requests the permissions named in the "PERMISSIONS" extra. Once they are granted, it finishes
 * with RESULT_OK and returns the caller's "data" extra unchanged. If they are refused, a dialog
 * lets the user give up or ask again. Giving up finishes without setting a result, so the caller
 * sees RESULT_CANCELED.
 */
package com.welrarix.push;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

public class PermissionActivity extends BasePermissionActivity {

    private String[] permissions;
    private String resultData;
    /**
     * A fixed internal code; the caller's own request code comes back separately through its
     * onActivityResult.
     */
    private final int requestCode = 505;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra("PERMISSIONS");
        resultData = getIntent().getStringExtra("data");
        checkAndRequestPermissions(permissions, requestCode);
    }

    @Override
    public void onPermissionRefused(int requestCode) {
        super.onPermissionRefused(requestCode);
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("提示信息")
                .setMessage("无法获取权限")
                .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setPositiveButton("再次获取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Retrying goes through the base class again, so another refusal shows
                        // this dialog again.
                        checkAndRequestPermissions(permissions, PermissionActivity.this.requestCode);
                    }
                })
                .show();
        //设置提示框的按钮字体颜色
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.black));
        alert.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        Intent intent = new Intent();
        // resultData is whatever the caller sent, which may be null.
        intent.putExtra("data", resultData);
        setResult(RESULT_OK, intent);
        finish();
    }
}
