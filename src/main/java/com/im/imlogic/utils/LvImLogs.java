/*
 * Static logging front end over android.util.Log. Every call is switched on or off together by the
 * willLog flag.
 */
package com.im.imlogic.utils;

import android.util.Log;

public class LvImLogs {
    /**
     * Log types handed to IMCore.setLogState / setLogEnable: the plain log and the JSON connection
     * log.
     */
    public static final int CM_LogTypes_Nomarl = 1;
    public static final int CM_LogTypes_NewJson = 2;

    public static boolean willLog = true;

    /**
     * A String tag is used as is, any other object gives its class's simple name, and null gives
     * "IM". For example, passing an LvImLogs instance tags the line "LvImLogs".
     */
    private static String tagOf(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        return tag == null ? "IM" : tag.getClass().getSimpleName();
    }

    public static void d(Object tag, String msg) {
        if (willLog) {
            // String.valueOf turns a null message into the text "null" rather than handing null to
            // Log.
            Log.d(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void e(Object tag, String msg) {
        if (willLog) {
            Log.e(tagOf(tag), String.valueOf(msg));
        }
    }
}
