/*
 * Offers static debug, info and toast entry points that the other utilities call; each body is
 * empty, so calls have no effect.
 */
package com.zendera.tcaudioaa.util;

import android.content.Context;

public class Logger {

    @SuppressWarnings("unused")
    public static void logDebug(String pStrTag, String pStrMsg) {
    }

    @SuppressWarnings("unused")
    public static void logInfo(String pStrTag, String pStrMsg) {
    }

    @SuppressWarnings("unused")
    public static void showToast(Context pContext, String pStrMsg, int pIntDuration) {
    }
}
