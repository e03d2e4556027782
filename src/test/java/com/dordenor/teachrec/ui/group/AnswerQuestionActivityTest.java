/*
 * Covers the answer screen for a group question. The main test builds a question zip whose entry
 * 'd' holds a drawing and uploads it through the API. It opens the question from the subjects
 * list, records and posts an answer of three touch events, then downloads the stored answer to
 * check its contents. Two smaller tests open the screen on an empty question folder: one checks
 * that a busy microphone still allows posting, the other that leaving mid-recording releases the
 * recorder. One ApiServer is started for the class and stopped after all tests.
 */
package com.dordenor.teachrec.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.ui.DownloadService;
import com.dordenor.teachrec.ui.UploadService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnswerQuestionActivityTest {
    /**
     * Template for one point in the question drawing; the three %d fill x, y and event.
     */
    private static final String POINT = "{\"x\":%d,\"y\":%d,\"color\":-16776961,\"penSize\":2,\"shape\":1,\"event\":%d}";
    private static ApiServer sApi;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    /**
     * The same value is used for x and y, so each touch lands on the board's diagonal.
     */
    private static void touch(View view, int action, float xy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy, xy, 0));
    }

    @Test
    public void fetchReplayRecordZipAndUploadTheAnswer() throws Exception {
        // Logging in and creating the group on the API comes before any screen opens, so
        // SubjectsActivity finds the question under that group id.
        TestSupport.login("hal@school.org", "pw");
        long groupId = TestSupport.newGroup("Chem");
        File question = new File(RuntimeEnvironment.getApplication().getCacheDir(), "q.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(question))) {
            zip.putNextEntry(new ZipEntry("d"));
            // A 100 by 100 drawing with a down, move and up point (events 0, 2, 1); these three
            // points come back as oldPoints in the answer.
            zip.write(("{\"width\":100,\"height\":100,\"points\":[" + String.format(POINT, 10, 10, 0) + ","
                    + String.format(POINT, 50, 60, 2) + "," + String.format(POINT, 90, 90, 1) + "]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        TestSupport.upload(Constants.URL.UPLOAD_QUESTION, question, "groupId", "" + groupId, "title", "Balance");

        // Called before each screen that binds to the service is built.
        TestSupport.bindable(DownloadService.class);
        SubjectsActivity subjects = Robolectric.buildActivity(SubjectsActivity.class,
                new Intent().putExtra("groupId", groupId)).setup().get();
        RecyclerView list = subjects.findViewById(R.id.recyclerView);
        // The list loads asynchronously, so the test waits for the uploaded question's row.
        TestSupport.waitFor("question", () -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.subject_res_button).performClick();
        // The tap records an intent carrying the question's id, which is reused below to look up
        // the answer.
        Intent intent = TestSupport.nextStarted(subjects, AnswerQuestionActivity.class);

        TestSupport.bindable(UploadService.class);
        AnswerQuestionActivity activity = Robolectric.buildActivity(AnswerQuestionActivity.class, intent)
                .setup().get();
        // The three touches fall between start and stop, so they become the answer's own points.
        shadowOf(activity).clickMenuItem(R.id.action_start);
        View board = activity.findViewById(R.id.handwriting_view);
        touch(board, MotionEvent.ACTION_DOWN, 20);
        touch(board, MotionEvent.ACTION_MOVE, 40);
        touch(board, MotionEvent.ACTION_UP, 40);
        shadowOf(activity).clickMenuItem(R.id.action_stop);
        shadowOf(activity).clickMenuItem(R.id.action_post);
        // Posting uploads in the background; the screen finishes and sets RESULT_OK when done.
        TestSupport.waitFor("answer sent", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // the answer as the stand-in keeps it (no app class reads it back)
        HttpURLConnection get = (HttpURLConnection) new URL(Constants.URL.GET_ANSWER).openConnection();
        // A POST with the login token in the 'token' header and a JSON body naming the question
        // id; the response's 'list' holds the stored answers.
        get.setDoOutput(true);
        get.setRequestProperty("token", PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null));
        get.getOutputStream().write(("{\"id\":" + intent.getLongExtra("id", 0) + "}").getBytes(StandardCharsets.UTF_8));
        JsonNode answers = new ObjectMapper().readTree(get.getInputStream()).get("list");
        assertEquals(1, answers.size());
        File zip = new File(activity.getCacheDir(), "answer.zip");
        // The answer zip is fetched from the url the API returned and saved in the cache.
        Files.copy(new URL(answers.get(0).get("url").asText()).openStream(), zip.toPath());
        try (ZipFile answer = new ZipFile(zip)) {
            // Entry 'i' must exist alongside the drawing entry 'd'.
            assertNotNull(answer.getEntry("i"));
            JsonNode drawing = new ObjectMapper().readTree(answer.getInputStream(answer.getEntry("d")));
            // The 3 oldPoints are the question's drawing carried over; the 3 points are the down,
            // move and up touches drawn here.
            assertEquals(3, drawing.get("oldPoints").size());
            assertEquals(3, drawing.get("points").size());
        }
    }

    /** The answer screen for a question that has no drawing. */
    private static ActivityController<AnswerQuestionActivity> answerScreen() {
        // The question folder is created empty, so the screen opens with no drawing to show.
        File question = new File(RuntimeEnvironment.getApplication().getCacheDir(), "question");
        question.mkdirs();
        TestSupport.bindable(UploadService.class);
        return Robolectric.buildActivity(AnswerQuestionActivity.class,
                new Intent().putExtra("path", question.getPath()).putExtra("id", 1L)).setup();
    }

    @Test
    @Config(shadows = TestSupport.BusyMicrophone.class)
    public void answersWithoutSoundWhenTheMicrophoneIsBusy() {
        // With the BusyMicrophone shadow active for this test only, recording starts without
        // sound.
        AnswerQuestionActivity activity = answerScreen().get();
        shadowOf(activity).clickMenuItem(R.id.action_start);
        shadowOf(activity).clickMenuItem(R.id.action_stop);
        // After stop, the post item must still become visible although no sound was recorded.
        TestSupport.waitFor("the post item", () -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_post).isVisible());
    }

    @Test
    public void leavingWhileRecordingEndsTheRecording() {
        ActivityController<AnswerQuestionActivity> screen = answerScreen();
        shadowOf(screen.get()).clickMenuItem(R.id.action_start);
        // The screen keeps the recorder private, so it is read by reflection before the screen is
        // torn down.
        MediaRecorder recorder = ReflectionHelpers.getField(screen.get(), "mRecorder");
        // Taking the screen through pause, stop and destroy while recording must leave the
        // recorder released.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }
}
