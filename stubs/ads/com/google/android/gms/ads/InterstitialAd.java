/*
 * Stand-in for AdMob's InterstitialAd, which can't be had here: it shows nothing.
 */
package com.google.android.gms.ads;

public class InterstitialAd {
    public void show() {
    }
}
