/*
 * Runs a runtime-permission flow for activities that extend it. checkAndRequestPermissions either
 * reports success at once or asks the system for the missing permissions, and
 * onRequestPermissionsResult sorts the answer into one of three hooks. onPermissionGranted and
 * onPermissionRefused are empty so subclasses can override them, while onPermissionDenied by
 * default opens a dialog that can lead the user to the app's system settings page. The requestCode
 * field ties a result back to the last request, so only one request is tracked at a time.
 */
package com.welrarix.push;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限抽象类
 */
public abstract class BasePermissionActivity extends AppCompatActivity {

    /**
     * Code of the most recent request; results carrying any other code are ignored. It starts at 1
     * until checkAndRequestPermissions sets it.
     */
    private int requestCode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * 检查并申请权限列表
     *
     * @param permissions 权限列表
     * @param requestCode 请求码
     */
    public void checkAndRequestPermissions(String[] permissions, int requestCode) {
        // Stored first so that the immediate-grant path and the later system callback both report
        // the same code.
        this.requestCode = requestCode;
        //判断是否已拥有全部权限
        if (hasAllPermissions(permissions)) {
            onPermissionGranted(this.requestCode);
        } else {
            //请求部分没有授予的权限
            List<String> deniedPermissionList = getDeniedPermissions(permissions);
            // This branch runs only on Android 6.0 and above, and there hasAllPermissions returned
            // false only after finding an ungranted permission, so the list is never empty.
            ActivityCompat.requestPermissions(this, deniedPermissionList.toArray(new String[deniedPermissionList.size()]), this.requestCode);
        }
    }

    /**
     * 判断是否有该权限列表中的所有权限
     *
     * @param permissions 权限列表
     */
    private boolean hasAllPermissions(String[] permissions) {

        // Below Android 6.0 the check is skipped and true is returned; an empty array also yields
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0及以上需动态申请权限
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 获取请求权限中需要授权的权限
     *
     * @param permissions 权限列表
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is kept if it is not granted, or if the system says a rationale should
            // be shown, so the request covers both cases.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED  //授权没授予
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) { //是否需要向用户说明
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for any other request code fall through and no hook is called.
        if (requestCode == this.requestCode) {
            //如果授权了
            if (isAllGranted(grantResults)) {
                onPermissionGranted(this.requestCode);
            } else {
                //未全部授权
                for (int i = 0; i < permissions.length; i++) {
                    //用户选择了不再询问，引导前往设置
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        // Reached for the first denied permission with no rationale suggested,
                        // which is treated as one blocked from further prompts;
                        // onPermissionRefused runs only when no such permission exists.
                        onPermissionDenied();
                        return;
                    }
                }
                onPermissionRefused(this.requestCode);
            }
        }
    }

    /**
     * 判断请求是否被全部允许
     *
     * @param grantResults 请求回调结果
     */
    private boolean isAllGranted(int[] grantResults) {
        // An empty results array counts as fully granted, because the loop never runs.
        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    public void onPermissionGranted(int requestCode) {

    }

    public void onPermissionRefused(int requestCode) {

    }

    /**
     * 权限不再提示后操作
     */
    public void onPermissionDenied() {
        showPermissionDialog();
    }

    /**
     * 将对话框关闭后处理
     */
    public void onPermissionDialogCancel() {
    }

    /**
     * 显示提示权限弹框
     */
    public void showPermissionDialog() {
        // Both buttons call onPermissionDialogCancel. The positive one calls it before dismissing
        // and then opens the settings page, so an override of that hook runs on both choices.
        new AlertDialog.Builder(this).setTitle("提示信息")
                .setMessage("当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。")
                .setNegativeButton("取消",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onPermissionDialogCancel();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPermissionDialogCancel();
                        dialog.dismiss();
                        openAppSettings();
                    }
                })
                .show();
    }

    /**
     * 启动应用的设置
     */
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details screen is addressed by a package: URI built from this app's own package
        // name.
        Uri uri = Uri.parse("package:" + BasePermissionActivity.this.getPackageName());
        intent.setData(uri);
        BasePermissionActivity.this.startActivity(intent);
    }
}
