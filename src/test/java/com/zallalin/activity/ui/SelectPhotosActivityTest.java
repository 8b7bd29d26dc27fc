package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.activity.R;
import com.zallalin.activity.data.Album;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotosActivityTest {

    @Test
    public void launcherOpensOnTheAlbumList() throws Exception {
        Host.setUp(new File("stubs/sample"));
        Activity activity = Host.launch();
        assertTrue(activity instanceof SelectPhotosActivity);

        ListView list = activity.findViewById(R.id.list_view);
        Host.idleUntil(() -> list.getChildCount() == 2);
        assertEquals("Camera ( 5 ) ", ((TextView) list.getChildAt(0).findViewById(R.id.name_view)).getText().toString());
        assertEquals("Travel", ((Album) list.getItemAtPosition(1)).getBucketName());
    }
}
