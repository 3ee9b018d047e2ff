// Stand-in for the ad service's ad request: an empty token handed to loadAd.
package com.google.android.gms.ads;

public class AdRequest {

    /** Test device id for emulators. */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Ignores deviceId; the real builder records it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
