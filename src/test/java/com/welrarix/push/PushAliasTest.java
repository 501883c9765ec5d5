/*
 * Checks how login and logout calls from the page store the push alias. The stored values are read
 * from the jpush preferences after the main looper idles. Activities are built here instead of
 * through PageHarness, so one test can stop right after create.
 */
package com.welrarix.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushAliasTest {

    private static WebJsBridge bridge(MainActivity activity) {
        return (WebJsBridge) shadowOf(PageHarness.webView(activity)).getJavascriptInterface("android");
    }

    private static SharedPreferences push(Context context) {
        // Idling first lets queued main-thread work write the preferences before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    @Test
    public void loginBeforeRegistrationBindsAliasOnceRegistered() {
        // Only create runs, so login happens before the rest of startup, yet alias and sequence
        // must still be saved.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).create();
        bridge(controller.get()).callAndroidLogined("42");
        SharedPreferences push = push(controller.get());
        assertEquals("42", push.getString("alias", null));
        // A numeric user id also becomes the sequence, so 42 gives 42.
        assertEquals(42, push.getInt("sequence", -1));
    }

    @Test
    public void loginAfterRegistrationBindsAliasAndNonNumericIdGivesSequenceZero() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertFalse(push(activity).contains("alias"));
        bridge(activity).callAndroidLogined("42");
        assertEquals("42", push(activity).getString("alias", null));
        assertEquals(42, push(activity).getInt("sequence", -1));
        // A non-numeric id gives sequence 0, and the new login replaces the earlier alias.
        bridge(activity).callAndroidLogined("user-a");
        assertEquals("user-a", push(activity).getString("alias", null));
        assertEquals(0, push(activity).getInt("sequence", -1));
    }

    @Test
    public void logoutDeletesAliasAndStopsPush() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        bridge(activity).callAndroidLogined("42");
        push(activity);
        // Logout must remove alias and set stopped to true.
        bridge(activity).callAndroidLogouted("42");
        assertFalse(push(activity).contains("alias"));
        assertTrue(push(activity).getBoolean("stopped", false));
    }
}
