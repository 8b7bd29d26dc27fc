/*
 * Host set-up for running the app under Robolectric, shared by the start (AppStart) and the tests:
 * puts the stand-ins of this folder in place (media store filled from a folder, media durations,
 * mounted storage, a font in the device's font folder) and launches the manifest's LAUNCHER
 * activity as the device would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zallalin.activity.logic.FontManager;
import com.zallalin.activity.utils.CommonUtils;
import com.zallalin.activity.utils.GlobalConstants;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

public class Host {

    public static final String AUDIO_URI = "content://media/external/audio/media";
    private static final File MACHINE_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    /**
     * Puts the host stand-ins in place, with the media store filled from photoFolder, and clears
     * what an earlier run left in the app's shared state.
     */
    public static MediaStoreProvider setUp(File photoFolder) throws IOException {
        CommonUtils.cleanGlobalDataAndConfig();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.scan(photoFolder.getAbsoluteFile());

        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                durationMillis(ReflectionHelpers.getField(dataSource, "dataSource")), 0));

        if (new FontManager().enumerateFonts().isEmpty() && MACHINE_FONT.exists()) {
            File fontFolder = new File(GlobalConstants.SYSTEM_FONTS);
            fontFolder.mkdirs();
            Files.copy(MACHINE_FONT.toPath(), new File(fontFolder, MACHINE_FONT.getName()).toPath());
        }
        return provider;
    }

    /**
     * Starts the activity that the manifest names as the launcher, as the home screen does.
     */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * Answers the system's audio picker the way it does: with a content Uri of the first audio
     * item of the media store.
     */
    public static void answerAudioPicker(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        if (!Intent.ACTION_GET_CONTENT.equals(request.getAction()) || !request.getType().startsWith("audio/")) {
            throw new IllegalStateException("not an audio picker: " + request);
        }
        Uri audio = Uri.parse(AUDIO_URI + "/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(audio));
    }

    /**
     * Runs the main looper's work until condition holds, letting background threads run between.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    public static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Saves what the activity's window shows as a PNG under target/ and returns the file.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The length of a media file (a path, a file Uri or a media store content Uri), read by FFmpeg.
     */
    static int durationMillis(String source) {
        String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
        if (source.startsWith("content://")) {
            try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                    .query(Uri.parse(source), new String[] {"_data"}, null, null, null)) {
                cursor.moveToFirst();
                path = cursor.getString(0);
            }
        }
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            return (int) (grabber.getLengthInTime() / 1000);
        } catch (Exception e) {
            throw new IllegalArgumentException("can't read " + source, e);
        }
    }
}
