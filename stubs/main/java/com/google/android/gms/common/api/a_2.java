// Stand-in for play services' API description: holds the client type and the client key type.
package com.google.android.gms.common.api;

public class a_2 {

    /** A client an API call runs on. */
    public interface c {
    }

    /** Key naming the client of an API. */
    public static class d<C extends c> {
    }
}
