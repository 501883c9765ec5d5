// Stand-in for the JPush push service (not served by any registry). It keeps the device's push state in
// SharedPreferences: init registers the device once per install and broadcasts the registration id to the app,
// as the service does; setAlias, deleteAlias and stopPush change that state.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.EXTRA_REGISTRATION_ID";

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        SharedPreferences state = state(context);
        String registrationId = state.getString("registrationId", null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        state.edit().putString("registrationId", registrationId).putBoolean("stopped", false).apply();
        Intent intent = new Intent(ACTION_REGISTRATION_ID);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    public static void setAlias(Context context, int sequence, String alias) {
        state(context).edit().putInt("sequence", sequence).putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        state(context).edit().putInt("sequence", sequence).remove("alias").apply();
    }

    public static void stopPush(Context context) {
        state(context).edit().putBoolean("stopped", true).apply();
    }
}
