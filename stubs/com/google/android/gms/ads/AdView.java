// Stand-in for the ad service's banner (not the real SDK): an empty view that logs each load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only writes the "Ads" log line that adCalls reads; the SDK's loadAd fetches and displays a
     * banner.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "banner loadAd");
    }
}
