// Stand-in for play services' API client.
package com.google.android.gms.common.api;

public abstract class c {
}
