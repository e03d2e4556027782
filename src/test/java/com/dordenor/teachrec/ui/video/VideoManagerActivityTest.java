/*
 * Robolectric tests for VideoManagerActivity, the list of a user's locally saved videos. Each test
 * puts Video rows straight into the app database, writes matching zero-filled files to the
 * activity's external cache dir, and then works the rows through their long-click menu. Results
 * are read back from the row views and from the database, so the UI and the stored state must
 * agree. An API server is shared by the class, and UploadService is made bindable before the
 * activity is built.
 */
package com.dordenor.teachrec.ui.video;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.data.DatabaseOper;
import com.dordenor.teachrec.data.Video;
import com.dordenor.teachrec.ui.MainApplication;
import com.dordenor.teachrec.ui.UploadService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerActivityTest {
    private static ApiServer sApi;
    private ListView mList;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    private void pick(int row, int item) {
        // The long-click listener is called directly, with row passed as both the position and the
        // id; then entry item is clicked in the menu dialog. Entries 0, 1 and 2 retitle, upload
        // and delete.
        mList.getOnItemLongClickListener().onItemLongClick(mList, mList.getChildAt(row), row, row);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    /**
     * Reads a text view of the first row only, whatever row is asked for.
     */
    private String row(int id) {
        return ((TextView) mList.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void listRetitleUploadDelete() throws Exception {
        long userId = TestSupport.login("jo@school.org", "pw").getUserId();
        DatabaseOper db = MainApplication.getInstance().getDataOper();
        Video video = new Video();
        video.setUserId(userId);
        video.setFileName("lesson1.mp4");
        video.setTitle("Lesson 1");
        // The test expects a row with state 2 to show the saved status text, and expects the state
        // to read 3 after an upload.
        video.setState(2);
        long id = db.insertVideo(video);

        TestSupport.bindable(UploadService.class);
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        // The file can only be written once the activity exists, since its external cache dir
        // gives the path; the 30000 bytes give the upload something to send.
        Files.write(new File(activity.getExternalCacheDir(), "lesson1.mp4").toPath(), new byte[30000]);
        mList = activity.findViewById(R.id.list);
        TestSupport.waitFor("list", () -> mList.getChildCount() == 1);
        assertEquals("Lesson 1", row(R.id.title));
        assertEquals(activity.getString(R.string.video_status_saved), row(R.id.status));

        pick(0, 0);
        Intent retitle = shadowOf(activity).getNextStartedActivity();
        // The retitle screen must open with the old title filled in; the done menu item ends it,
        // and its result code is passed back by hand because Robolectric does not do it.
        ModVideoTitleActivity mod = Robolectric.buildActivity(ModVideoTitleActivity.class, retitle).setup().get();
        EditText edit = mod.findViewById(R.id.edit);
        assertEquals("Lesson 1", edit.getText().toString());
        edit.setText("Lesson one");
        shadowOf(mod).clickMenuItem(R.id.action_done);
        shadowOf(activity).receiveResult(retitle, shadowOf(mod).getResultCode(), null);
        TestSupport.waitFor("new title", () -> "Lesson one".equals(row(R.id.title)));

        pick(0, 1);
        String uploaded = activity.getString(R.string.video_status_upload);
        TestSupport.waitFor("upload", () -> uploaded.equals(row(R.id.status)));
        // mProgress is a private field of the circle_progress view, read by reflection; it must
        // reach 100 once the upload status shows.
        assertEquals(100, (int) ReflectionHelpers.getField(mList.getChildAt(0).findViewById(R.id.circle_progress), "mProgress"));
        assertEquals(3, db.getVideo(id).getState());

        // Deleting must drop both the list row and the database row.
        pick(0, 2);
        TestSupport.waitFor("deleted", () -> mList.getChildCount() == 0);
        assertNull(db.getVideo(id));
    }

    @Test
    public void twoUploadsSideBySideEachMarkTheirVideo() throws Exception {
        long userId = TestSupport.login("kim@school.org", "pw").getUserId();
        DatabaseOper db = MainApplication.getInstance().getDataOper();
        long[] ids = new long[2];
        for (int i = 0; i < ids.length; i++) {
            Video video = new Video();
            video.setUserId(userId);
            video.setFileName("part" + i + ".mp4");
            video.setTitle("Part " + i);
            video.setState(2);
            ids[i] = db.insertVideo(video);
        }
        TestSupport.bindable(UploadService.class);
        VideoManagerActivity activity = Robolectric.buildActivity(VideoManagerActivity.class).setup().get();
        for (int i = 0; i < ids.length; i++) {
            Files.write(new File(activity.getExternalCacheDir(), "part" + i + ".mp4").toPath(), new byte[30000]);
        }
        mList = activity.findViewById(R.id.list);
        TestSupport.waitFor("list", () -> mList.getChildCount() == 2);
        pick(0, 1);
        pick(1, 1);
        TestSupport.waitFor("both uploaded", () -> db.getVideo(ids[0]).getState() == 3 && db.getVideo(ids[1]).getState() == 3);
    }
}
