/*
 * Builds a small folder tree in a temporary directory and opens DirectoryPickerActivity on it.
 * Checks the listing and header texts, a step into a subfolder, and that the choice made there
 * comes back through both levels.
 */
package com.zallalin.activity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalin.activity.Flow;
import com.zallalin.activity.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsFoldersOpensNestedLevelsAndReturnsTheChoiceThroughThem() throws Exception {
        File root = folder.getRoot();
        new File(root, "b/inner").mkdirs();
        new File(root, "a").mkdirs();
        // The hidden folder and the plain file are expected not to be listed, so the root shows
        // two entries.
        new File(root, ".hidden").mkdirs();
        new File(root, "notes.txt").createNewFile();
        Intent intent = new Intent().putExtra("START_DIRECTORY", root.getPath());
        DirectoryPickerActivity picker = Robolectric.buildActivity(DirectoryPickerActivity.class, intent).setup().get();

        ListView list = picker.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        assertEquals("Path: " + root.getPath(), ((TextView) picker.findViewById(R.id.path_view)).getText().toString());
        assertEquals("Choose '" + root.getName() + "'", ((TextView) picker.findViewById(R.id.choose_view)).getText().toString());

        // Position 1 is the folder b, as the result path confirms, and its nested picker lists
        // only inner.
        list.performItemClick(null, 1, 0);
        DirectoryPickerActivity nested = (DirectoryPickerActivity) Flow.next(picker);
        assertEquals(1, ((ListView) nested.findViewById(R.id.list_view)).getCount());
        nested.findViewById(R.id.choose_view).performClick();
        assertTrue(nested.isFinishing());

        // Passing the nested picker's result back makes the first picker finish with RESULT_OK and
        // the same directory, so a choice at any depth reaches the first caller.
        Flow.returnResult(picker, nested);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "b").getPath(), shadowOf(picker).getResultIntent().getStringExtra("CHOOSE_DIRECTORY"));
    }
}
