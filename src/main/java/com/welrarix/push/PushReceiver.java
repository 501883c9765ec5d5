/*
 * Relays the registration id from the incoming intent as a JPUSH_REGISTER broadcast under the
 * extra registrationId. Any received action is handled the same way, and a missing id is passed on
 * as null.
 */
package com.welrarix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送注册成功后把registrationId转发给MainActivity
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent register = new Intent("JPUSH_REGISTER");
        register.putExtra("registrationId", intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID));
        context.sendBroadcast(register);
    }
}
