/*
 * Asks ActivityManager for the running processes and reports whether one named exactly like this
 * app's package has foreground importance.
 */
package com.zallalin.activity.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppTool {

    /**
     * True when this app's process is the one in the foreground.
     */
    public static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which counts as not being in the foreground.
        if (processList == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processList) {
            // Matching by exact process name means a separate process with a suffixed name, such
            // as pkg:remote, never counts.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && packageName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }
}
