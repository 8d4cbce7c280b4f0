/*
 * Reads the device's ANDROID_ID secure setting through the given context's content resolver.
 */
package com.im.imlogic.utils;

import android.content.Context;
import android.provider.Settings;

public class SystemUtil {

    public static String getAndroidIDstring(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
