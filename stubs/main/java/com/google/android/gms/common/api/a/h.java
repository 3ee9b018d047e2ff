// Stand-in for play services' API call types: a call run on a client and its done callback.
package com.google.android.gms.common.api.a;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2;

public class h {

    /** Told when a call is done. */
    public interface d {
        void a(e<?> call);
    }

    /** A call run on a client of type A. */
    public interface e<A extends a_2.c> {
        void a(A client);

        void a(Status status);

        void a(d callback);

        a_2.d<A> b();

        void c();
    }
}
