// Stand-in for Google Mobile Ads (ad service, not rebuilt). No ad server can be reached here, so
// loadAd() loads nothing, unless a test's own call to serve(true) has an interstitial served.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static boolean served;
    private static int timesShown;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /** For tests only: whether loadAd() loads an interstitial. */
    public static void serve(boolean serve) {
        served = serve;
    }

    /** For tests only: how many interstitials have been shown. */
    public static int timesShown() {
        return timesShown;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Loaded at once here; the SDK's load completes asynchronously later.
        loaded = served;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded interstitial once. */
    public void show() {
        if (loaded) {
            loaded = false;
            timesShown++;
        }
    }
}
