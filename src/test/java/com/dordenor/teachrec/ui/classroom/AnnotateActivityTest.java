/*
 * Opens a class through ControllerActivityTest.openController, then checks annotation end to end.
 * The annotate button saves the host's screen as screen_1.png in the annotation directory and
 * starts AnnotateActivity on that file. A stroke drawn there reaches the host as three tag-10
 * messages whose points are scaled back to the 1920x1080 screen. The history list then offers that
 * file, and picking it restarts AnnotateActivity and sends a request naming it. The SocketService
 * opened with the controller is destroyed after each test.
 */
package com.dordenor.teachrec.ui.classroom;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqAnnotationEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static com.dordenor.teachrec.ui.classroom.ControllerActivityTest.receivedAfter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnotateActivityTest {

    /**
     * Shared by the class's tests; started once and stopped in stopHost.
     */
    private static ClassroomHost host;
    private ControllerActivity controller;

    @BeforeClass
    public static void startHost() throws Exception {
        host = TestSupport.startHost();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @After
    public void closeService() {
        controller.getSocketService().onDestroy();
    }

    @Test
    public void annotatesTheHostsScreenAndPicksAnEarlierAnnotation() throws Exception {
        controller = ControllerActivityTest.openController();
        // Messages before this index come from connecting; later lookups count from here.
        int from = host.getReceived().size();
        controller.findViewById(R.id.btn_annotate).performClick();
        Intent intent = TestSupport.nextStarted(controller, AnnotateActivity.class);
        File screen = new File(controller.getSocketService().getAnnotationDir(), "screen_1.png");
        assertEquals(screen.getPath(), intent.getStringExtra("filePath"));
        // The screen file already holds data by the time the intent is started.
        assertTrue(screen.length() > 0);

        AnnotateActivity activity = Robolectric.buildActivity(AnnotateActivity.class, intent).setup().get();
        View board = activity.findViewById(R.id.handwriting_view);
        // Drawing needs a laid-out view and the activity's bound service, so both are awaited.
        waitFor("the layout", () -> board.getWidth() > 0 && activity.getSocketService() != null);
        WhiteboardActivityTest.stroke(board, 10, 10, 40, 40, 40, 40);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The tag-11 message is searched for only among messages received after from.
        waitFor("the end", () -> receivedAfter(host, from, 11) > 0);
        assertEquals(3, host.getReceived().stream().filter(m -> m.getTag() == 10).count());
        // The 1920x1080 screen is fitted into the view; points go back in the screen's pixels.
        float scale = Math.min(board.getWidth() / 1920f, board.getHeight() / 1080f);
        // from + 2 is the third message after the mark, checked below to be tag 10.
        PointEntity move = new ObjectMapper().readValue(host.getReceived().get(from + 2).getTxtData(), PointEntity.class);
        assertEquals(10, (int) host.getReceived().get(from + 2).getTag());
        assertEquals(40 / scale, move.getX(), 0.01f);

        controller.findViewById(R.id.btn_browse).performClick();
        Intent browse = TestSupport.nextStarted(controller, AnnotationHistoryActivity.class);
        AnnotationHistoryActivity history = Robolectric.buildActivity(AnnotationHistoryActivity.class, browse).setup().get();
        ListView list = history.findViewById(R.id.list);
        // The adapter is set asynchronously, so the list is polled until it has one.
        waitFor("the annotations", () -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
        assertEquals("screen_1.png", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        list.performItemClick(null, 0, 0);
        // again marks where messages caused by returning the history's result begin.
        int again = host.getReceived().size();
        // Handing the history's result intent to the controller plays the return from it; the
        // first message after again is read as a ReqAnnotationEntity.
        shadowOf(controller).receiveResult(browse, Activity.RESULT_OK, shadowOf(history).getResultIntent());
        assertEquals(screen.getPath(), TestSupport.nextStarted(controller, AnnotateActivity.class).getStringExtra("filePath"));
        ReqAnnotationEntity req = new ObjectMapper().readValue(host.getReceived().get(again).getTxtData(), ReqAnnotationEntity.class);
        assertEquals("screen_1.png", req.getFileName());
    }
}
