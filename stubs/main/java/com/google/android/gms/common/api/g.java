// Stand-in for play services' result callback.
package com.google.android.gms.common.api;

public interface g<R extends f> {

    void a(R result);
}
