// Stand-in for the Google Mobile Ads service: not the real SDK, only the members this game calls.
package com.google.android.gms.ads;

/**
 * An ad request; the stand-in sends nothing, so the test devices are not kept.
 */
public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
