/*
 * Runs PhotoDao against the media store that Host sets up from stubs/sample, checking album
 * grouping and counts, photo order, and the results for an unknown bucket and for a cursor that
 * fails.
 */
package com.zallalin.activity.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.zallalin.activity.data.Album;
import com.zallalin.activity.data.Photo;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final PhotoDao dao = new PhotoDao();

    @Test
    public void albumsGroupPhotosByBucketAndPhotosComeNewestFirstWithoutUndated() throws Exception {
        Host.setUp(new File("stubs/sample"));
        // The sample is expected to hold two buckets, Camera first with five photos and another
        // with three.
        List<Album> albums = dao.queryAlbumList(context);
        assertEquals(2, albums.size());
        Album camera = albums.get(0);
        assertEquals("Camera", camera.getBucketName());
        assertEquals(5, camera.getCount());
        assertEquals(3, albums.get(1).getCount());
        assertTrue(camera.getPath().contains("/Camera/"));

        List<String> names = new ArrayList<String>();
        long previous = Long.MAX_VALUE;
        // Camera's album count is five but the photo query returns four. Each taken date must not
        // exceed the one before, and previous starts at Long.MAX_VALUE so the first photo always
        // passes.
        for (Photo photo : dao.queryPhotoListByAlbumId(context, camera.getBucketId())) {
            names.add(new File(photo.getPath()).getName());
            assertTrue(photo.getTakenDate() <= previous);
            previous = photo.getTakenDate();
        }
        assertEquals("[yellow.jpg, green.jpg, red.jpg, blue.jpg]", names.toString());
    }

    @Test
    public void unknownBucketGivesEmptyListAndAFailingQueryGivesNull() throws Exception {
        Host.setUp(new File("stubs/sample"));
        assertEquals(0, dao.queryPhotoListByAlbumId(context, 12345).size());

        // A media store whose cursor fails while being read.
        ShadowContentResolver.registerProviderInternal("media", null);
        // close is overridden as a no-op so only the reads fail, and both queries are expected to
        // return null rather than throw.
        shadowOf(context.getContentResolver()).setCursor(new BaseCursor() {
            @Override
            public void close() {
            }
        });
        assertNull(dao.queryAlbumList(context));
        assertNull(dao.queryPhotoListByAlbumId(context, 1));
    }
}
