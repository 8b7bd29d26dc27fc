/*
 * Every screen inherits this onCreate, so whichever activity is created first configures the
 * process-wide ImageLoader singleton with a disk cache size limit, and later screens reuse that
 * configuration.
 */
package com.zallalin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zallalin.activity.utils.GlobalConstants;

/**
 * Base of every screen. The first screen to open sets up the shared ImageLoader.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isInited check stops each later activity from configuring the singleton again.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .diskCacheSize(GlobalConstants.DISK_CACHE_SIZE)
                    .build());
        }
    }
}
