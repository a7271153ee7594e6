// Stand-in for the mobile ads SDK's banner listener.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
