package com.zallalin.activity;

/**
 * Whether the ads have been set up in this foreground session (see SelectPhotosActivity).
 */
public class AdManager {
    public static boolean isActive = false;
}
