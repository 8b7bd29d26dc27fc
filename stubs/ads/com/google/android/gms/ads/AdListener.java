/*
 * Stand-in for AdMob's AdListener, which can't be had here: only the callback the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
