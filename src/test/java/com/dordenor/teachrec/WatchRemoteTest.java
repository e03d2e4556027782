/*
 * Robolectric tests of the watch remote: a ClassroomHost started once for the class answers the
 * socket side, and messages from the phone are injected through Wearable.MessageApi. Each test
 * builds its services with create and its screens with open, and both record the component in made
 * so closeAll can tear it down afterwards. The first test drives MainActivity through the host
 * picker, the control buttons and a reopen while the class runs. The second checks the duration
 * text past 24 hours. The third checks HostListActivity's list and its result, which carries the
 * same "ip" and "name" extras the first test feeds back by hand.
 */
package com.dordenor.teachrec;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import com.dordenor.teachrec.ui.WearListenerService;
import com.dordenor.teachrec.ui.classroom.SocketService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchRemoteTest {

    /**
     * Static so one host serves every test in the class; stopHost stops it after the last test.
     */
    private static ClassroomHost host;
    /**
     * Components to close after each test; open inserts at the front and create appends, so
     * closeAll finishes screens, newest first, before destroying services in the order they were
     * made.
     */
    private final List<AutoCloseable> made = new ArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        host = TestSupport.startHost();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /**
     * Finishes the screens and destroys the services a test made: the wearable stand-in's registries
     * outlive a test.
     */
    @After
    public void closeAll() throws Exception {
        for (AutoCloseable component : made) {
            component.close();
        }
        // Runs the main-thread work that finishing and destroying posted, so it does not spill
        // into the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        made.add(0, controller);
        return controller;
    }

    private <T extends Service> ServiceController<T> create(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        // ServiceController is adapted to AutoCloseable by handing over its destroy method.
        made.add(controller::destroy);
        return controller;
    }

    @Test
    public void remotePicksAHostThenDrivesTheClass() {
        create(WearListenerService.class);
        ServiceController<SocketService> socket = create(SocketService.class);
        ActivityController<MainActivity> first = open(MainActivity.class);
        MainActivity main = first.get();
        // Delivers the intent taken from TestSupport.nextStartedService to the SocketService
        // controller as a start command, since Robolectric records service starts without running
        // them.
        socket.withIntent(TestSupport.nextStartedService()).startCommand(0, 1);
        // One-element array so the lambda inside waitFor can keep the intent it found.
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        waitFor("host picker", () -> (pick[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(HostListActivity.class.getName(), pick[0].intent.getComponent().getClassName());

        // Plays the picker's answer: RESULT_OK with the host's "ip" and "name" extras, the same
        // extras HostListActivity sets when a row is tapped.
        shadowOf(main).receiveResult(pick[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("ip", "127.0.0.1").putExtra("name", "Room 101"));
        View controls = main.findViewById(R.id.control_view);
        waitFor("controls", () -> controls.getVisibility() == View.VISIBLE);
        // Once the controls show, the progress indicator is gone.
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
        TextView duration = main.findViewById(R.id.txt_duration);
        assertEquals("00:00:01", duration.getText().toString());
        waitFor("class started", () -> socket.get().getClassDir() != null);

        main.findViewById(R.id.btn_next).performClick();
        main.findViewById(R.id.btn_prev).performClick();
        View record = main.findViewById(R.id.btn_record);
        record.performClick();
        // The button stays disabled from the click until the answer to the record request arrives.
        assertFalse(record.isEnabled());
        waitFor("record answer", record::isEnabled);
        assertTrue(socket.get().isRecording());
        // Tags of every message the host has received, in arrival order; the clicks above must
        // happen in this order for the list to match.
        assertEquals(Arrays.asList(1, 3, 7, 8, 18),
                host.getReceived().stream().map(m -> (int) m.getTag()).collect(Collectors.toList()));
        // Only the screen closes; the SocketService controller is not destroyed, so the class
        // keeps running for the second screen.
        first.close();
        shadowOf(Looper.getMainLooper()).idle();

        // Reopened while the class runs: the controls at once.
        ActivityController<MainActivity> second = open(MainActivity.class);
        socket.withIntent(TestSupport.nextStartedService()).startCommand(0, 1);
        View secondControls = second.get().findViewById(R.id.control_view);
        waitFor("controls", () -> secondControls.getVisibility() == View.VISIBLE);
        // No picker is launched this time.
        assertNull(shadowOf(second.get()).getNextStartedActivityForResult());

        // Ending the session from the service side makes the open remote finish.
        socket.get().doCloseSession();
        waitFor("remote closed", second.get()::isFinishing);
    }

    @Test
    public void durationShowsHoursBeyondADay() {
        MainActivity main = open(MainActivity.class).get();
        // The phone's answer for a class that has run 25 h 1 min 4 s, given again after a reconnect.
        for (int answer = 0; answer < 2; answer++) {
            // Sends the same connect answer twice. 90064000 ms is 90064 s, which is 25 h (90000 s)
            // plus 64 s, or 25:01:04. The first value shown is one second more, and the repeated
            // answer must not push it further.
            Wearable.MessageApi.sendMessage(new GoogleApiClient.Builder(main).build(), "watch", "control/connect",
                    "{\"isActive\":true,\"isRecording\":false,\"duration\":90064000}".getBytes());
        }
        TextView duration = main.findViewById(R.id.txt_duration);
        waitFor("duration", () -> duration.getText().length() > 0);
        assertEquals("25:01:05", duration.getText().toString());
        // Advancing the main looper's clock by one second ticks the display once, and the hours
        // are not wrapped at 24.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("25:01:06", duration.getText().toString());
    }

    @Test
    public void pickerShowsTheFoundHostsAndReturnsTheTappedOne() {
        create(WearListenerService.class);
        HostListActivity picker = open(HostListActivity.class).get();
        TextView empty = picker.findViewById(R.id.empty_view);
        // A second phone, which found none, answers first.
        Wearable.MessageApi.sendMessage(new GoogleApiClient.Builder(picker).build(), "watch", "control/hosts",
                "{\"hosts\":[]}".getBytes());
        // An empty host list shows the empty view with the no_server_found text.
        waitFor("none found", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(picker.getString(R.string.no_server_found), empty.getText().toString());

        WearableListView list = picker.findViewById(R.id.wearable_list);
        // The list fills from a later answer, and showing hosts hides the empty view again.
        waitFor("hosts", () -> list.getChildCount() > 0);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Room 101", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.ip)).getText().toString());
        // Tapping the row finishes the picker at once, with RESULT_OK and the row's ip and name as
        // extras.
        row.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("127.0.0.1", shadowOf(picker).getResultIntent().getStringExtra("ip"));
        assertEquals("Room 101", shadowOf(picker).getResultIntent().getStringExtra("name"));
    }
}
