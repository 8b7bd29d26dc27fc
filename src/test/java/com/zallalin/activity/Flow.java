package com.zallalin.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.zallalin.activity.data.CachedPhoto;
import com.zallalin.activity.logic.PhotoCache;
import com.zallalin.activity.ui.SelectPhotosActivity;

import host.Host;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * Test helper: walks the app as a user does, from the start through the screens it opens.
 */
public class Flow {

    /**
     * From the start: opens the sample's Camera album, taps its first count photos (newest
     * first) and presses Next, which opens EditMomentsActivity.
     */
    public static Activity pickCameraPhotos(int count) throws Exception {
        Host.setUp(new File("stubs/sample"));
        SelectPhotosActivity picker = (SelectPhotosActivity) Host.launch();
        GridView grid = openCamera(picker);
        for (int i = 0; i < count; i++) {
            grid.performItemClick(null, i, 0);
        }
        picker.doNext();
        return next(picker);
    }

    /**
     * Waits for the sample's album list, taps Camera and waits for its four dated photos.
     */
    public static GridView openCamera(SelectPhotosActivity picker) throws InterruptedException {
        Host.idleUntil(() -> picker.findViewById(R.id.list_view) != null
                && ((ListView) picker.findViewById(R.id.list_view)).getChildCount() == 2);
        ((ListView) picker.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        Host.idleUntil(() -> picker.findViewById(R.id.grid_view) != null
                && ((GridView) picker.findViewById(R.id.grid_view)).getCount() == 4);
        return picker.findViewById(R.id.grid_view);
    }

    /**
     * Opens the activity that from started last.
     */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands the result that the finished activity set back to caller, as the system does.
     */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /**
     * The file names of the chosen photos in PhotoCache order, without ".jpg".
     */
    public static String names() {
        StringBuilder names = new StringBuilder();
        for (CachedPhoto photo : PhotoCache.getInstance().getCachedPhotoList()) {
            names.append(new File(photo.getPath()).getName().replace(".jpg", " "));
        }
        return names.toString().trim();
    }
}
