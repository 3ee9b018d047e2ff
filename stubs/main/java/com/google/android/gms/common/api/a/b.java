// Stand-in for play services' pending result base: holds one result and hands it to a callback.
package com.google.android.gms.common.api.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.c;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.g;

public abstract class b<R extends f> {

    private R result;
    private boolean hasResult;
    private g<R> callback;

    protected b(c client) {
    }

    /** Sets the result once (later calls are ignored), tells the callback, then calls d(). */
    public final void a(R result) {
        g<R> cb;
        synchronized (this) {
            if (hasResult) {
                return;
            }
            this.result = result;
            hasResult = true;
            cb = callback;
        }
        if (cb != null) {
            cb.a(result);
        }
        d();
    }

    /** Sets the callback (null for none); a result already set is handed to it at once. */
    public void a(g<R> callback) {
        R r;
        synchronized (this) {
            this.callback = callback;
            if (!hasResult) {
                return;
            }
            r = result;
        }
        if (callback != null) {
            callback.a(r);
        }
    }

    /** The result, or null while there is none. */
    public synchronized R e() {
        return result;
    }

    /** Builds a failed result for status. */
    protected abstract R c(Status status);

    /** Called after the result has been set. */
    protected void d() {
    }
}
