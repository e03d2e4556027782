package com.dordenor.teachrec.ui.classroom;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.ui.LauncherActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassroomFragmentTest {

    private static ClassroomHost host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = TestSupport.startHost();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void findsHostsListsRecentOnesClearsThemAndOpensTheLogin() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("recentHost", Collections.singleton("10.1.2.3")).putString("10.1.2.3", "Lab").commit();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LinearLayout recent = activity.findViewById(R.id.recent_list);
        assertEquals("Lab", ((TextView) recent.findViewWithTag("10.1.2.3").findViewById(R.id.host_name)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        LinearLayout found = activity.findViewById(R.id.new_host_list);
        waitFor("the host", () -> found.findViewWithTag("127.0.0.1") != null);
        View item = found.findViewWithTag("127.0.0.1");
        assertEquals(2, found.getChildCount());
        assertEquals("Room 101", ((TextView) item.findViewById(R.id.host_name)).getText().toString());
        item.performClick();
        Intent login = TestSupport.nextStarted(activity, ClassLoginActivity.class);
        assertEquals("127.0.0.1", login.getStringExtra("ip"));
        assertEquals("Room 101", login.getStringExtra("hostName"));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the cleared list", () -> PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("recentHost", null) == null);
    }

    @Test
    public void searchesAgainAfterAClassWithAHostFound() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LinearLayout found = activity.findViewById(R.id.new_host_list);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        waitFor("the host", () -> found.findViewWithTag("127.0.0.1") != null);
        ControllerActivity controller = ControllerActivityTest.openController();
        SocketService service = controller.getSocketService();
        controller.findViewById(R.id.btn_quite).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the class ended", () -> !service.isActive());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        waitFor("the host again", () -> found.findViewWithTag("127.0.0.1") != null);
        found.findViewWithTag("127.0.0.1").performClick();
        assertEquals("127.0.0.1", TestSupport.nextStarted(activity, ClassLoginActivity.class).getStringExtra("ip"));
        service.onDestroy();
    }
}
