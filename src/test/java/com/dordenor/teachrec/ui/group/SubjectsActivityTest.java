/*
 * Shares an uploaded video into a group's subject list, then replies twice: once to the subject
 * and once to a reply. The video is uploaded through the API first. The share menu starts
 * NewVideoActivity, and choosing a row finishes it with a result that is handed back to
 * SubjectsActivity. subject and replies always read the first subject row, and reply taps a
 * target, checks the reply hint, sends, and waits for the reply list to reach a given child count.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.ui.DownloadService;
import com.dordenor.teachrec.ui.video.VideoPlayerActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubjectsActivityTest {
    private static ApiServer sApi;
    private SubjectsActivity mActivity;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    private View subject() {
        // getChildAt returns null until the list has a row, which the wait for the subject relies
        // on.
        return ((RecyclerView) mActivity.findViewById(R.id.recyclerView)).getChildAt(0);
    }

    private ViewGroup replies() {
        return subject().findViewById(R.id.reply_view);
    }

    /**
     * Both targets belong to gus, so the hint names gus each time; children is the reply list's
     * child count once the reply shows.
     */
    private void reply(View target, String text, int children) {
        target.performClick();
        EditText edit = mActivity.findViewById(R.id.edit_reply);
        assertEquals(mActivity.getString(R.string.subject_reply_to, "gus"), edit.getHint().toString());
        edit.setText(text);
        mActivity.findViewById(R.id.btn_send).performClick();
        TestSupport.waitFor(text, () -> replies().getChildCount() == children);
    }

    @Test
    public void shareAVideoThenReplyToTheSubjectAndToAUser() throws Exception {
        TestSupport.login("gus@school.org", "pw");
        long groupId = TestSupport.newGroup("Bio");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cells.mp4");
        // 2048 zero bytes under an .mp4 name, uploaded with title and splitPos fields.
        Files.write(clip.toPath(), new byte[2048]);
        TestSupport.upload(Constants.URL.UPLOAD_VIDEO, clip, "title", "Cells", "splitPos", "0");

        TestSupport.bindable(DownloadService.class);
        mActivity = Robolectric.buildActivity(SubjectsActivity.class, new Intent().putExtra("groupId", groupId))
                .setup().get();
        shadowOf(mActivity).clickMenuItem(R.id.action_share_video);
        Intent share = shadowOf(mActivity).getNextStartedActivity();
        NewVideoActivity picker = Robolectric.buildActivity(NewVideoActivity.class, share).setup().get();
        RecyclerView videos = picker.findViewById(R.id.recyclerView);
        // The picker lists the uploaded video once it has loaded; tapping the row shares it and
        // finishes the picker.
        TestSupport.waitFor("videos", () -> videos.getChildCount() == 1);
        videos.getChildAt(0).performClick();
        TestSupport.waitFor("shared", picker::isFinishing);
        // Passing the picker's result back makes the subjects list show the new subject.
        shadowOf(mActivity).receiveResult(share, shadowOf(picker).getResultCode(), null);
        TestSupport.waitFor("subject", () -> subject() != null);
        assertEquals(mActivity.getString(R.string.shared_a_video, "gus"),
                ((TextView) subject().findViewById(R.id.subject_content)).getText().toString());

        subject().findViewById(R.id.subject_res_button).performClick();
        // The resource button of a video subject starts the player with the video's url.
        Intent play = TestSupport.nextStarted(mActivity, VideoPlayerActivity.class);
        assertTrue(play.getStringExtra("url").endsWith(".mp4"));

        // Replying to the subject brings the reply list to 2 children.
        reply(subject().findViewById(R.id.subject_view), "Nice", 2);
        // Replying to the reply at child 1 brings the list to 4, and the two replies sit at
        // children 1 and 3.
        reply(replies().getChildAt(1), "Thanks", 4);
        TextView first = replies().getChildAt(1).findViewById(R.id.content);
        TextView second = replies().getChildAt(3).findViewById(R.id.content);
        assertEquals("Nice", first.getText().toString());
        // A reply to a user is prefixed with '@gus ', and that mention is a clickable span.
        assertEquals("@gus Thanks", second.getText().toString());
        Spanned mention = (Spanned) second.getText();
        // Clicking the mention shows gus's email in a toast.
        mention.getSpans(0, mention.length(), ClickableSpan.class)[0].onClick(second);
        TestSupport.waitFor("email", () -> "gus@school.org".equals(ShadowToast.getTextOfLatestToast()));
    }
}
