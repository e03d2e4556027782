/*
 * Drives the host search in LauncherActivity's ClassroomFragment against a ClassroomHost. The
 * first test seeds one recent host in preferences and checks it is listed. It then searches,
 * injects a UDP answer for a second host straight into the search task's socket, and checks the
 * found list and the fade-in. Finally it opens the login for the first host and clears the recent
 * hosts through the dialog. The second test finds the host, runs and ends a class through
 * ControllerActivityTest.openController, then searches again and checks that the host can be found
 * and opened a second time.
 */
package com.dordenor.teachrec.ui.classroom;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    public void findsHostsListsRecentOnesClearsThemAndOpensTheLogin() throws Exception {
        // recentHost holds IPs; each IP keys its display name, here "Lab".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("recentHost", Collections.singleton("10.1.2.3")).putString("10.1.2.3", "Lab").commit();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LinearLayout recent = activity.findViewById(R.id.recent_list);
        // Rows are tagged with their IP, which is how both lists are looked up.
        assertEquals("Lab", ((TextView) recent.findViewWithTag("10.1.2.3").findViewById(R.id.host_name)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        // A second host on the network answers the search too.
        Object search = ReflectionHelpers.getField(activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ClassroomFragment).findFirst().get(), "mSearchTask");
        waitFor("the search socket", () -> ReflectionHelpers.getField(search, "datagramSocket") != null);
        DatagramSocket socket = ReflectionHelpers.getField(search, "datagramSocket");
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        // The answer is framed as two big-endian ints, 9527 and the JSON length, followed by the
        // JSON bytes.
        byte[] json = "{\"ipAddr\":\"127.0.0.2\",\"serverName\":\"Room 102\"}".getBytes(StandardCharsets.UTF_8);
        out.writeInt(9527);
        out.writeInt(json.length);
        out.write(json);
        // A fresh socket sends to the search socket's local port over loopback, so the second
        // host's answer arrives as a network reply would.
        try (DatagramSocket secondHost = new DatagramSocket()) {
            secondHost.send(new DatagramPacket(reply.toByteArray(), reply.size(),
                    InetAddress.getLoopbackAddress(), socket.getLocalPort()));
        }
        LinearLayout found = activity.findViewById(R.id.new_host_list);
        waitFor("the hosts", () -> found.findViewWithTag("127.0.0.1") != null);
        View item = found.findViewWithTag("127.0.0.1");
        assertEquals(4, found.getChildCount());
        assertEquals("Room 101", ((TextView) item.findViewById(R.id.host_name)).getText().toString());
        // Both fade in whole.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, item.getAlpha(), 0);
        assertEquals(1f, found.findViewWithTag("127.0.0.2").getAlpha(), 0);
        item.performClick();
        // Clicking a found row starts ClassLoginActivity with that row's ip and hostName.
        Intent login = TestSupport.nextStarted(activity, ClassLoginActivity.class);
        assertEquals("127.0.0.1", login.getStringExtra("ip"));
        assertEquals("Room 101", login.getStringExtra("hostName"));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The cleared set is polled for; after it, the recent section is gone and the clear action
        // is hidden.
        waitFor("the cleared list", () -> PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("recentHost", null) == null);
        assertEquals(View.GONE, activity.findViewById(R.id.recent_view).getVisibility());
        assertFalse(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_clear).isVisible());
    }

    @Test
    public void searchesAgainAfterAClassWithAHostFound() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LinearLayout found = activity.findViewById(R.id.new_host_list);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        waitFor("the host", () -> found.findViewWithTag("127.0.0.1") != null);
        // openController connects to the same host the search found.
        ControllerActivity controller = ControllerActivityTest.openController();
        SocketService service = controller.getSocketService();
        controller.findViewById(R.id.btn_quite).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The class ends asynchronously after the dialog's neutral button, so isActive is polled.
        waitFor("the class ended", () -> !service.isActive());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        waitFor("the host again", () -> found.findViewWithTag("127.0.0.1") != null);
        found.findViewWithTag("127.0.0.1").performClick();
        assertEquals("127.0.0.1", TestSupport.nextStarted(activity, ClassLoginActivity.class).getStringExtra("ip"));
        // This class has no @After, so the class's service is destroyed here.
        service.onDestroy();
    }
}
