// Stand-in for Xiaomi's push SDK (com.xiaomi.mipush.sdk.MiPushClient). No push service is reachable;
// registering only logs. The app's own messages come over MQTT.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPushClient", "registerPush skipped: no push service (app " + appId + ")");
    }
}
