/*
 * Stand-in for the ad/analytics SDK's entry point, which can't be had here. It reports nothing.
 */
package com.soicc.hehe;

import android.content.Context;

public class Start {
    public static void run(Context context, String tag) {
    }
}
