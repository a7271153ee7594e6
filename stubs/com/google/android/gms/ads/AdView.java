// Stand-in for the mobile ads SDK's banner view (the SDK is not served here; an ad service is not
// rebuilt). It never serves an ad: loadAd requests nothing, so onAdLoaded is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // No fill: the listener is kept but never told of a loaded ad.
    }

    public void destroy() {
        mAdListener = null;
    }
}
