/*
 * Plays a watch with a GoogleApiClient on the Wearable API and talks through MessageApi to
 * WearListenerService, with a SocketService and a ClassroomHost behind it. ask sends a message and
 * polls the replies the listener collects for the expected reply path, consuming the match; send
 * fires without waiting. The test queries state before a class, lists the one host, connects to
 * it, sends page and record commands whose host-side tags are checked in order, and disconnects.
 * closeAll removes the listener, disconnects the client and destroys both services after each
 * test.
 */
package com.dordenor.teachrec.ui;

import android.app.Application;
import android.preference.PreferenceManager;

import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.ui.classroom.SocketService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WearListenerServiceTest {

    /**
     * Started once for the class; tags() reads the messages it has received.
     */
    private static ClassroomHost host;
    private final List<MessageEvent> replies = new ArrayList<>();
    /**
     * Every message sent to the watch is appended here from the Wearable listener callback.
     */
    private final MessageApi.MessageListener listener = replies::add;
    private GoogleApiClient watch;
    private ServiceController<WearListenerService> wear;
    private ServiceController<SocketService> socket;

    @BeforeClass
    public static void startHost() throws Exception {
        host = TestSupport.startHost();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void watchRequestsReachTheClassAndAreAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disconnectAfterWearExit", true).commit();
        wear = Robolectric.buildService(WearListenerService.class).create();
        socket = Robolectric.buildService(SocketService.class).create();
        watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.connect();
        Wearable.MessageApi.addListener(watch, listener);

        // Before any host is chosen the phone reports isActive false.
        JSONObject state = new JSONObject(ask("control/connect", "", "control/connect"));
        assertFalse(state.getBoolean("isActive"));

        JSONArray hosts = new JSONObject(ask("control/hosts", "", "control/hosts")).getJSONArray("hosts");
        assertEquals(1, hosts.length());
        assertEquals("Room 101", hosts.getJSONObject(0).getString("name"));
        assertEquals("127.0.0.1", hosts.getJSONObject(0).getString("ip"));

        // The chosen host's own JSON object goes back as the request data.
        ask("control/connect/host", hosts.getJSONObject(0).toString(), "control/connect/host");
        waitFor("class started", () -> socket.get().getClassDir() != null);
        // Connecting stores the host's name in preferences keyed by its IP.
        assertEquals("Room 101", PreferenceManager.getDefaultSharedPreferences(app).getString("127.0.0.1", null));

        send("control/next");
        send("control/prev");
        assertTrue(new JSONObject(ask("control/toggle/record", "", "control/toggle/record")).getBoolean("isRecording"));
        // The host holds exactly these five tags in this order; since send waits for nothing, this
        // also proves next and prev were delivered before the toggle's reply.
        assertEquals(Arrays.asList(1, 3, 7, 8, 18), tags());
        state = new JSONObject(ask("control/connect", "", "control/connect"));
        assertTrue(state.getBoolean("isActive"));
        assertTrue(state.getBoolean("isRecording"));

        // The disconnect reply comes back on a path different from the request's.
        ask("control/disconnect", "", "control/socket/disconnect");
        // Index 5 is the first message after the five checked above.
        assertEquals(4, (int) tags().get(5));
        assertFalse(socket.get().isRecording());
    }

    /**
     * The wearable stand-in's registries outlive a test.
     */
    @After
    public void closeAll() {
        Wearable.MessageApi.removeListener(watch, listener);
        watch.disconnect();
        socket.destroy();
        wear.destroy();
    }

    private void send(String path) {
        Wearable.MessageApi.sendMessage(watch, "phone", path, new byte[0]);
    }

    /**
     * Sends from the watch and returns the phone's reply on the path; for control/connect the test
     * does the host's part, starting SocketService with the intent the phone gave startService.
     */
    private String ask(String path, String data, String replyPath) {
        Wearable.MessageApi.sendMessage(watch, "phone", path, data.getBytes());
        if (path.equals("control/connect")) {
            // startCommand(0, 1) delivers that intent with no flags and start id 1.
            socket.withIntent(TestSupport.nextStartedService()).startCommand(0, 1);
        }
        // A one-element array lets the polling lambda hand the match out.
        MessageEvent[] reply = new MessageEvent[1];
        waitFor(replyPath, () -> {
            // If several events share the path the last one wins, and only that one is removed
            // below.
            for (MessageEvent event : replies) {
                if (event.getPath().equals(replyPath)) {
                    reply[0] = event;
                }
            }
            return reply[0] != null;
        });
        // Removing the reply keeps a later ask on the same path, such as the second
        // control/connect, from reading this one again.
        replies.remove(reply[0]);
        return new String(reply[0].getData());
    }

    private List<Integer> tags() {
        return host.getReceived().stream().map(m -> (int) m.getTag()).collect(Collectors.toList());
    }
}
