// Stand-in for the Google Mobile Ads service: not the real SDK, only the members this game calls.
package com.google.android.gms.ads;

/**
 * Receives the full-screen ad's events; only the close is used.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
