// Stand-in for Google Mobile Ads, an ad service that is not served here: it shows no ad. loadAd makes the
// ad loaded and tells the listener; show tells it that the ad opened and closed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Loading completes at once on the caller's thread, whereas the real ad loads over the network
     * and reports back later, possibly through onAdFailedToLoad.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
        listener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Fires both callbacks even when nothing is loaded; the real show does nothing without a
     * loaded ad.
     */
    public void show() {
        loaded = false;
        listener.onAdOpened();
        listener.onAdClosed();
    }
}
