// Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves:
// it loads and shows no ad, so that the screens that ask for one run as they would with none to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
