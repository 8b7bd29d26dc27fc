/*
 * The start: runs the app as its host does, under Robolectric with the host stand-ins, its media
 * store filled from the folder in -Dphotos (default stubs/sample). It opens the launcher screen,
 * saves a PNG of it under target/ and prints the PNG's path.
 */
package host;

import android.app.Activity;
import android.widget.ListView;

import com.zallalin.activity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.setUp(new File(System.getProperty("photos", "stubs/sample")));
        Activity activity = Host.launch();
        Host.idleUntil(() -> ((ListView) activity.findViewById(R.id.list_view)).getChildCount() > 0);
        Host.idleFor(1500);
        System.out.println("Screen saved: " + Host.screenshot(activity, "start.png"));
    }
}
