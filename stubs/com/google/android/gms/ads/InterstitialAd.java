// Stand-in for the Google Mobile Ads service: not the real SDK, only the members this game calls.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad with no network: a request loads it at once, and showing it stands for an ad
 * that the user closes at once.
 */
public class InterstitialAd {

    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The ID is ignored here, while the real InterstitialAd stores it and requires it before
     * loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest request) {
        mLoaded = true;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        if (mAdListener != null) {
            mAdListener.onAdClosed();
        }
    }
}
