// Stand-in for the Baidu push SDK (com.baidu.android.pushservice): not served by any registry.
// startWork binds this device to the push service: it answers, as the service would, with a
// broadcast of the bind result (PushMessageReceiver.ACTION_RECEIVE, method_bind) to the app's own
// package. The ids are derived from the API key and the device's ANDROID_ID.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class PushManager {
    /** Bind failed: no API key. */
    private static final int ERROR_NO_API_KEY = 1;

    /**
     * loginType is ignored and no server is contacted: the bind result is derived locally and
     * broadcast at once, whereas Baidu's SDK binds over the network.
     */
    public static void startWork(Context context, int loginType, String apiKey) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_METHOD, PushMessageReceiver.METHOD_BIND);
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
        if (TextUtils.isEmpty(apiKey)) {
            intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, ERROR_NO_API_KEY);
        } else {
            intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
            intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, id(apiKey));
            intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, id(apiKey + "/user/" + device));
            intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, id(apiKey + "/channel/" + device));
        }
        context.sendBroadcast(intent);
    }

    /** A stable decimal id from the text. */
    private static String id(String text) {
        return String.valueOf(UUID.nameUUIDFromBytes(text.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
    }
}
