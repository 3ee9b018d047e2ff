// Stand-in for play services' call status: a code (0 or less means success) and a message.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {

    private final int code;
    private final String message;

    /**
     * The resolution is dropped here; the real Status keeps it.
     */
    public Status(int code, String message, PendingIntent resolution) {
        this.code = code;
        this.message = message;
    }

    /** True for a success code. */
    public boolean e() {
        return code <= 0;
    }

    public int getStatusCode() {
        return code;
    }

    public String getStatusMessage() {
        return message;
    }
}
