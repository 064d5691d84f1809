package com.remixlive.crossdjvirtual.core;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the ad SDK: no ad network here, an ad request is only logged. */
public class Ad {

    public static void showInterstitialAd(Activity activity, String placement) {
        Log.i("Ad", "interstitial " + placement + " from " + activity.getClass().getSimpleName());
    }
}
