/*
 * Checks the file chooser list against a folder tree built in the emulated external storage:
 * folders come before files, an .apk and an upper-case .ZIP file are left out, and clicks move
 * down into a folder and back up. rows reads the first row's parent path label and each later
 * row's file name label, so one list describes a whole screen.
 */
package com.dordenor.teachrec.ui.classroom;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.dordenor.teachrec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileChooserViewTest {

    /**
     * Row 0 is the parent row and carries only a parent_path label, while every later row is read
     * from file_name, so the result starts with the current folder's path.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        names.add(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.parent_path)).getText().toString());
        for (int i = 1; i < list.getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsFoldersFirstHidesArchivesAndWalksTheTree() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The files are empty; the .apk and the upper-case .ZIP are expected nowhere in the
        // listing.
        for (String name : new String[]{"b.pptx", "Notes.txt", "app.apk", "photos.ZIP"}) {
            new File(root, name).createNewFile();
        }
        new File(root, "zeta").mkdir();
        // mkdirs also creates Alpha, so the root holds two folders and Alpha holds one.
        new File(root, "Alpha/inner").mkdirs();

        FileChooserView chooser = new FileChooserView(RuntimeEnvironment.getApplication(), null);
        String top = root.getPath();
        // Folders come first, then files; 'Notes.txt' precedes 'b.pptx' because upper-case letters
        // sort before lower-case ones in plain String order.
        assertEquals(Arrays.asList(top, "Alpha", "zeta", "Notes.txt", "b.pptx"), rows(chooser));
        // Position 1 is the first entry after the parent row, Alpha, and clicking it opens that
        // folder.
        chooser.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList(top + "/Alpha", "inner"), rows(chooser));
        // Position 0, the parent row, leads back to the root, which lists exactly as it did at
        // first.
        chooser.performItemClick(chooser.getAdapter().getView(0, null, chooser), 0, 0);
        assertEquals(Arrays.asList(top, "Alpha", "zeta", "Notes.txt", "b.pptx"), rows(chooser));
    }
}
