package com.zallalin.activity.ui;

import com.google.android.gms.ads.AdListener;

class InterstitialAdListener extends AdListener {
    private final SelectPhotosActivity activity;

    InterstitialAdListener(SelectPhotosActivity activity) {
        this.activity = activity;
    }

    /**
     * The ad is shown as soon as it finishes loading, with no user action.
     */
    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // Code to be executed when an ad finishes loading.
        activity.getInterstitialAd().show();
    }

}
