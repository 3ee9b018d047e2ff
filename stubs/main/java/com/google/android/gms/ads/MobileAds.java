// Stand-in for the ad service's SDK entry point: initialising does nothing (no network, no ads).
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
