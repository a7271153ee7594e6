/*
 * Keeps a banner AdView hidden from construction until an ad loads, then shows it, so no empty ad
 * space appears.
 */
package com.talmera.whatsdeleted;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class GoogleAdListener extends AdListener {

    private AdView _adView;

    public GoogleAdListener(Context context, AdView adView) {
        _adView = adView;
        _adView.setVisibility(View.GONE);

    }

    @Override
    public void onAdLoaded() {
        _adView.setVisibility(View.VISIBLE);

    }
}
