/*
 * Robolectric test that runs a teacher's uploaded video through the video page of
 * LauncherActivity: the video is listed, played, shared to a group and deleted. Each step acts on
 * the list's row menu and checks the result either in the UI or on the API server that TestSupport
 * starts once for the class. The steps must run in this order, because sharing and deleting act on
 * the single row the upload made.
 */
package com.dordenor.teachrec.ui.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.entity.req.ReqIDEntity;
import com.dordenor.teachrec.net.http.entity.res.SubjectEntity;
import com.dordenor.teachrec.net.http.request.GetSubjectsRequest;
import com.dordenor.teachrec.ui.LauncherActivity;
import com.dordenor.teachrec.ui.group.SelectGroupActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    /**
     * One API server for every test in the class, started before the first and stopped after the
     * last.
     */
    private static ApiServer sApi;
    private LauncherActivity mLauncher;
    private RecyclerView mList;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    /**
     * Long-clicks the first row to open its menu dialog, then clicks menu entry item; 0 shares and
     * 1 deletes, as the steps below show.
     */
    private void pick(int item) {
        mList.getChildAt(0).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    @Test
    public void listPlayShareDelete() throws Exception {
        TestSupport.login("ida@school.org", "pw");
        // The group's id is kept so the server can be asked later for what was shared into it.
        long groupId = TestSupport.newGroup("Geo");
        // A 2048-byte file of zeros is enough to upload; its title must be Rivers, because the
        // list row is checked for that text.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rivers.mp4");
        Files.write(clip.toPath(), new byte[2048]);
        TestSupport.upload(Constants.URL.UPLOAD_VIDEO, clip, "title", "Rivers", "splitPos", "0");

        mLauncher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((ViewPager) mLauncher.findViewById(R.id.pager)).setCurrentItem(2);
        // The pager is on page 2; the loop scans the fragment manager for the VideoFragment, and
        // the last match wins.
        Fragment fragment = null;
        for (Fragment f : mLauncher.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) fragment = f;
        }
        mList = fragment.getView().findViewById(R.id.recyclerView);
        // The list is filled from the server, so rows can arrive late; the row count is polled
        // until the one uploaded video is there.
        TestSupport.waitFor("videos", () -> mList.getChildCount() == 1);
        assertEquals("Rivers", ((TextView) mList.getChildAt(0).findViewById(R.id.title)).getText().toString());

        mList.getChildAt(0).performClick();
        // A tap on a row starts VideoPlayerActivity, and the player must pass the intent's url
        // extra on to its VideoView.
        Intent play = TestSupport.nextStarted(mLauncher, VideoPlayerActivity.class);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        assertEquals(play.getStringExtra("url"),
                shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());

        pick(0);
        // Sharing first starts SelectGroupActivity; that activity is built by hand from the
        // captured intent.
        Intent select = shadowOf(mLauncher).getNextStartedActivity();
        SelectGroupActivity selector = Robolectric.buildActivity(SelectGroupActivity.class, select).setup().get();
        ListView groups = selector.findViewById(R.id.group_list);
        TestSupport.waitFor("groups", () -> groups.getCount() == 1);
        shadowOf(groups).performItemClick(0);
        // Robolectric does not carry a result between activities that are built separately, so the
        // selector's result code and intent are fed back to the launcher, which then shares and
        // shows a toast.
        shadowOf(mLauncher).receiveResult(select, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        TestSupport.waitFor("shared", () -> mLauncher.getString(R.string.video_shared_successful)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The server is asked for the group's subjects; the first one must be the shared video,
        // with the resId the share intent carried (0 if that extra is missing).
        ReqIDEntity group = new ReqIDEntity();
        group.setId(groupId);
        AtomicReference<List<SubjectEntity>> subjects = new AtomicReference<>();
        new GetSubjectsRequest(res -> subjects.set(res.getList()), "test").httpPost(group);
        TestSupport.waitFor("subjects", () -> subjects.get() != null);
        assertEquals(select.getLongExtra("resId", 0), subjects.get().get(0).getResId());
        assertEquals(Constants.ResType.RES_TYPE_VIDEO, subjects.get().get(0).getResType());

        pick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After the delete is confirmed the list empties, and the empty view shows the no-video
        // text.
        TestSupport.waitFor("deleted", () -> mList.getChildCount() == 0);
        assertEquals(mLauncher.getString(R.string.no_video_available),
                ((TextView) fragment.getView().findViewById(R.id.empty_view)).getText().toString());
    }
}
