// Stand-in for the ad service's interstitial (not the real SDK): shows nothing, logs each call.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        Log.i("Ads", "interstitial unit " + adUnitId);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "interstitial loadAd");
    }

    /**
     * Logs even if loadAd never ran; the SDK shows a full-screen ad only once one has loaded.
     */
    public void show() {
        Log.i("Ads", "interstitial show");
    }
}
