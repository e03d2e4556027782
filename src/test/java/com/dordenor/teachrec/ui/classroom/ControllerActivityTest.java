/*
 * Exercises ControllerActivity against a ClassroomHost and an ApiServer started once for the
 * class. openController is the shared entry also used by the annotation and classroom tests, and
 * receivedAfter finds the first host message with a given tag at or after an index. The tests
 * cover the running duration, sending a file and turning pages, recording with the host's
 * recording appended to the local file, a busy microphone, a refused record start, barcode codes
 * for download and group joins, and ending the class. After each test the current activity's
 * SocketService is destroyed.
 */
package com.dordenor.teachrec.ui.classroom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.data.DatabaseOper;
import com.dordenor.teachrec.data.Video;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.dordenor.teachrec.ui.MainApplication;
import com.dordenor.teachrec.ui.group.GroupBarcodeActivity;
import com.dordenor.teachrec.ui.group.SelectGroupActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import standin.ApiServer;
import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {

    private static ClassroomHost host;
    private static ApiServer api;
    /**
     * Reassigned when a test opens a second controller, so closeService destroys the latest
     * service.
     */
    private ControllerActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        host = TestSupport.startHost();
        api = TestSupport.startApi();
    }

    @AfterClass
    public static void stopServers() {
        host.stop();
        api.stop();
    }

    @After
    public void closeService() {
        activity.getSocketService().onDestroy();
    }

    /** Connects through ClassLoginActivity and opens the ControllerActivity it starts, once the class has started. */
    static ControllerActivity openController() {
        // The bindable SocketService is set up before the login activity is built; the returned
        // controller is not kept.
        TestSupport.bindable(SocketService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassLoginActivity.class)
                .putExtra("ip", "127.0.0.1").putExtra("hostName", "Room 101");
        ClassLoginActivity login = Robolectric.buildActivity(ClassLoginActivity.class, intent).setup().get();
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class,
                TestSupport.nextStarted(login, ControllerActivity.class)).setup().get();
        // Both the service and its annotation directory must exist before the controller is
        // returned.
        waitFor("the class", () -> controller.getSocketService() != null
                && controller.getSocketService().getAnnotationDir() != null);
        return controller;
    }

    /**
     * Scans from from to the end and returns the first matching index, or -1; with tags [1, 3, 10,
     * 11], from 2 and tag 11 it returns 3.
     */
    static int receivedAfter(ClassroomHost host, int from, int tag) {
        List<Message> received = host.getReceived();
        for (int i = from; i < received.size(); i++) {
            if (received.get(i).getTag() == tag) {
                return i;
            }
        }
        return -1;
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so the wait succeeds only while the expected toast is
        // the newest one.
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendsAFileTurnsPagesAndShowsTheDuration() throws Exception {
        activity = openController();
        TextView duration = activity.findViewById(R.id.duration);
        SocketService service = activity.getSocketService();
        // Each poll advances the main looper one second so the duration ticks; only the seconds
        // field is formatted, so 3400 ms must show "00:00:03".
        waitFor("a running duration", () -> {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return service.getDuration() >= 1000
                    && duration.getText().toString().equals(String.format("00:00:%02d", service.getDuration() / 1000));
        });

        // Seed 1 gives the same 25000 bytes on every run, compared byte for byte with the host's
        // copy below.
        byte[] data = new byte[25000];
        new Random(1).nextBytes(data);
        File file = new File(Environment.getExternalStorageDirectory(), "lesson.pptx");
        Files.write(file.toPath(), data);
        activity.findViewById(R.id.btn_open_file).performClick();
        AlertDialog chooserDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser's list is the first child of the dialog's custom frame.
        ListView chooser = (ListView) ((ViewGroup) chooserDialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        // Folders come first, so the only file is the last row.
        chooser.performItemClick(null, chooser.getCount() - 1, 0);
        assertFalse(chooserDialog.isShowing());
        waitForToast("File opened");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog ends at 100 and is no longer showing once the file is opened.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        // The host keeps exactly one file, with the .pptx extension kept.
        File[] sent = host.getFilesDir().listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].getName().endsWith(".pptx"));
        assertArrayEquals(data, Files.readAllBytes(sent[0].toPath()));

        activity.findViewById(R.id.btn_next_page).performClick();
        waitFor("page 2", () -> host.getPage() == 2);
        activity.findViewById(R.id.btn_prev_page).performClick();
        waitFor("page 1", () -> host.getPage() == 1);
        // A second prev at page 1 produces only the toast checked next.
        activity.findViewById(R.id.btn_prev_page).performClick();
        waitForToast("Already at the first page");
    }

    @Test
    public void recordsAudioAndAppendsTheHostsRecording() throws Exception {
        activity = openController();
        SocketService service = activity.getSocketService();
        DatabaseOper data = MainApplication.getInstance().getDataOper();
        View record = activity.findViewById(R.id.btn_record);
        record.performClick();
        // The button is disabled while the start is pending and re-enabled once it completes.
        assertFalse(record.isEnabled());
        waitFor("the recording", record::isEnabled);
        waitForToast("Recording started");
        assertTrue(service.isRecording());
        // Starting the recording adds exactly one Video row under user id -1.
        List<Video> videos = data.getVideoByUserId(-1);
        assertEquals(1, videos.size());
        File file = new File(service.getExternalCacheDir(), videos.get(0).getFileName());
        // Robolectric's MediaRecorder writes nothing: the audio is written here.
        Files.write(file.toPath(), new byte[300]);

        record.performClick();
        // Stopping is done once the row's state reads 2.
        waitFor("the host's recording", () -> data.getVideo(videos.get(0).getId()).getState() == 2);
        waitForToast("Recording stopped");
        assertFalse(service.isRecording());
        Video video = data.getVideo(videos.get(0).getId());
        // splitPos is the 300 bytes of local audio, and the host's recording of getSize bytes
        // follows it, so the file is 300 + size long.
        assertEquals(300, video.getSplitPos());
        assertTrue(video.getSize() > 0);
        assertEquals(300 + video.getSize(), file.length());
    }

    @Test
    @Config(shadows = TestSupport.BusyMicrophone.class)
    public void aBusyMicrophoneStillLetsTheRecordingEnd() {
        activity = openController();
        SocketService service = activity.getSocketService();
        View record = activity.findViewById(R.id.btn_record);
        record.performClick();
        waitForToast("Recording started");
        record.performClick();
        waitForToast("Recording stopped");
        assertFalse(service.isRecording());
        assertTrue(service.isActive());
    }

    @Test
    public void theRecordButtonOutlivesARefusal() {
        activity = openController();
        View record = activity.findViewById(R.id.btn_record);
        record.performClick();
        waitForToast("Recording started");

        // The link drops; the host records on and refuses the next start.
        SocketService first = activity.getSocketService();
        // doCloseSession drops the link; the first service is destroyed before a second controller
        // is opened.
        first.doCloseSession();
        waitFor("the link dropped", () -> !first.isActive());
        first.onDestroy();
        activity = openController();
        View again = activity.findViewById(R.id.btn_record);
        again.performClick();
        // The refusal's toast text comes from the start_record_fail string resource.
        waitForToast(activity.getString(R.string.start_record_fail));
        waitFor("the button back", again::isEnabled);
        // Ending the class ends the host's recording.
        activity.getSocketService().doEndClass();
        // Polling ends only when the second service reports the class inactive.
        waitFor("the class ended", () -> !activity.getSocketService().isActive());
    }

    @Test
    public void showsTheDownloadCodeAndAGroupsJoinCode() {
        // Logging in and creating the group happen before the controller opens.
        TestSupport.login("teacher@example.com", "secret");
        TestSupport.newGroup("Physics");
        activity = openController();

        activity.findViewById(R.id.btn_barcode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent barcode = TestSupport.nextStarted(activity, GroupBarcodeActivity.class);
        assertEquals(Constants.DOWNLOAD_PAGE, barcode.getStringExtra("content"));
        GroupBarcodeActivity shown = Robolectric.buildActivity(GroupBarcodeActivity.class, barcode).setup().get();
        assertNotNull(((ImageView) shown.findViewById(R.id.img_barcode)).getDrawable());
        int from = host.getReceived().size();
        shadowOf(activity).receiveResult(barcode, Activity.RESULT_CANCELED, null);
        // Cancelling the barcode screen makes the host receive a tag-21 message at or after from.
        waitFor("the code hidden", () -> receivedAfter(host, from, 21) >= 0);

        activity.findViewById(R.id.btn_barcode).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent select = TestSupport.nextStarted(activity, SelectGroupActivity.class);
        SelectGroupActivity groups = Robolectric.buildActivity(SelectGroupActivity.class, select).setup().get();
        ListView list = groups.findViewById(R.id.group_list);
        // The list is polled until it shows the one group created above.
        waitFor("the groups", () -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
        barcode = TestSupport.nextStarted(activity, GroupBarcodeActivity.class);
        // The join content is PREFIX_JOIN_GROUP followed by the authCode in the selection's
        // result, and the title is "Join group " plus the group's name.
        assertEquals(Constants.BARCODE_PREFIX.PREFIX_JOIN_GROUP + shadowOf(groups).getResultIntent().getStringExtra("authCode"),
                barcode.getStringExtra("content"));
        assertEquals("Join group Physics", barcode.getStringExtra("title"));
    }

    @Test
    public void endsTheClass() {
        activity = openController();
        SocketService service = activity.getSocketService();
        File classDir = service.getClassDir();
        // The class directory exists while the class runs and is gone after it ends.
        assertTrue(classDir.exists());
        activity.findViewById(R.id.btn_quite).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the session closed", () -> activity.isFinishing() && !service.isActive());
        assertFalse(classDir.exists());
        // The scan starts at 0 because any tag-4 message received so far is accepted.
        assertTrue(receivedAfter(host, 0, 4) >= 0);
    }
}
