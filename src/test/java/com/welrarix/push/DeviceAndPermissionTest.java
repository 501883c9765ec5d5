/*
 * Checks the bridge's device features against Robolectric shadows: reading the device id after a
 * permission prompt, cache size text and cleaning, reading the clipboard, and PermissionActivity's
 * grant, retry and settings paths. Each check calls a bridge method, then reads through js() the
 * last JavaScript the app evaluated. grantPrompt answers the permission screens the app opens.
 */
package com.welrarix.push;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceAndPermissionTest extends PageHarness {
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

    @Test
    public void deviceIdAfterPromptFallsBackToAndroidId() {
        // The telephony device id is reported first. Once it is null, the test expects the
        // ANDROID_ID setting to be reported instead.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        bridge.callAndroidImie();
        // callAndroidImie opens PermissionActivity for a result, so nothing reaches the page until
        // grantPrompt answers it.
        grantPrompt(activity);
        assertEquals("getDeviceId('860000000000001')", js());

        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "a1b2c3");
        bridge.callAndroidImie();
        grantPrompt(activity);
        assertEquals("getDeviceId('a1b2c3')", js());
    }

    /**
     * Creates or resizes a file to exactly length bytes under the cache dir, making parent folders
     * for nested names such as sub/b.
     */
    private void cacheFile(String name, long length) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        file.getParentFile().mkdirs();
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        data.setLength(length);
        data.close();
    }

    @Test
    public void cacheSizeIsFormattedAndCleaningLeavesNoFiles() throws Exception {
        cacheFile("a", 500);
        bridge.callAndroidCacheSize();
        assertEquals("getCacheSizeCallBack('500B')", js());
        // Sizes include subfolders. 500 + 1036 = 1536 bytes, and 1536 / 1024 gives 1.50KB with two
        // decimals.
        cacheFile("sub/b", 1036);
        bridge.callAndroidCacheSize();
        assertEquals("getCacheSizeCallBack('1.50KB')", js());
        // Resizing sub/b to 3145228 bytes makes the total 500 + 3145228 = 3145728, which is 3 *
        // 1024 * 1024 and is shown as 3.00MB.
        cacheFile("sub/b", 3 * 1024 * 1024 - 500);
        bridge.callAndroidCacheSize();
        assertEquals("getCacheSizeCallBack('3.00MB')", js());

        // After cleaning, the size call must still answer, now with 0B.
        bridge.callAndroidCleanCache();
        bridge.callAndroidCacheSize();
        assertEquals("getCacheSizeCallBack('0B')", js());
    }

    @Test
    public void clipboardTextReachesPageAndEmptyClipboardCallsNothing() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "优惠码 X1"));
        bridge.call_clipboard_andriod();
        assertEquals("call_clipboard_back('优惠码 X1')", js());
        // The cache-size call puts a known script last. With an empty clipboard, the clipboard
        // call must evaluate nothing, so that script stays last.
        clipboard.clearPrimaryClip();
        bridge.callAndroidCacheSize();
        bridge.call_clipboard_andriod();
        assertTrue(js().startsWith("getCacheSizeCallBack"));
    }

    /**
     * Starts PermissionActivity the way the app does. PERMISSIONS lists what to ask for, and data
     * is a value the screen must hand back in its result.
     */
    private PermissionActivity prompt() {
        Intent intent = new Intent().putExtra("PERMISSIONS", PHONE).putExtra("data", "x");
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    @Test
    public void permissionScreenGrantsRetriesAndSendsToSettings() {
        // When the permissions are already granted, the screen finishes at once with RESULT_OK and
        // returns the data extra unchanged.
        shadowOf(activity.getApplication()).grantPermissions(PHONE);
        PermissionActivity granted = prompt();
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
        assertEquals("x", shadowOf(granted).getResultIntent().getStringExtra("data"));
        assertTrue(granted.isFinishing());

        shadowOf(activity.getApplication()).denyPermissions(PHONE);
        // With a rationale allowed, denying PHONE shows the 无法获取权限 dialog, even though another
        // permission in the same answer was granted.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], true);
        PermissionActivity refused = prompt();
        refused.onRequestPermissionsResult(505, new String[]{Manifest.permission.CAMERA, PHONE[0]},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("无法获取权限", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Every request creates a new record, so a changed last request proves that the positive
        // button asked again.
        Object firstRequest = shadowOf(refused).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(firstRequest, shadowOf(refused).getLastRequestedPermission());
        // After a second denial the dialog is shown again, and its negative button gives up and
        // finishes the screen.
        refused.onRequestPermissionsResult(505, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());

        // Without a rationale, Android will not ask again, so the positive button opens this app's
        // page in Settings instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], false);
        PermissionActivity never = prompt();
        never.onRequestPermissionsResult(505, PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(never).getNextStartedActivity().getAction());
    }
}
