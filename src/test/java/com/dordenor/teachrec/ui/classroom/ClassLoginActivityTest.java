package com.dordenor.teachrec.ui.classroom;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import standin.ClassroomHost;

import static com.dordenor.teachrec.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassLoginActivityTest {

    private static ClassroomHost host;
    private ServiceController<SocketService> service;

    @BeforeClass
    public static void startHost() throws Exception {
        host = TestSupport.startHost();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Before
    public void bind() {
        service = TestSupport.bindable(SocketService.class);
    }

    @After
    public void unbind() {
        service.destroy();
    }

    /**
     * The login runs from setup alone; neither test clicks anything afterwards.
     */
    private ClassLoginActivity open(String ip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassLoginActivity.class)
                .putExtra("ip", ip).putExtra("hostName", "Room 101");
        return Robolectric.buildActivity(ClassLoginActivity.class, intent).setup().get();
    }

    @Test
    public void connectsLogsInStartsTheClassAndOpensTheController() {
        ClassLoginActivity activity = open("127.0.0.1");
        // The hostName extra is passed on to ControllerActivity.
        Intent next = TestSupport.nextStarted(activity, ControllerActivity.class);
        assertEquals("Room 101", next.getStringExtra("hostName"));
        assertTrue(activity.isFinishing());
        // The class directory appears only once the class has started, so it is polled.
        waitFor("the class", () -> service.get().getClassDir() != null);
        // On connecting, the first two host messages carry tags 1 then 3.
        assertEquals(1, (int) host.getReceived().get(0).getTag());
        assertEquals(3, (int) host.getReceived().get(1).getTag());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        // recentHost holds IPs, and each IP separately keys the host's display name.
        assertEquals(Collections.singleton("127.0.0.1"), pref.getStringSet("recentHost", null));
        assertEquals("Room 101", pref.getString("127.0.0.1", null));
    }

    @Test
    public void reportsAHostThatDoesNotAnswer() {
        ClassLoginActivity activity = open("127.0.0.2");
        View retry = activity.findViewById(R.id.btn_retry);
        // The failure is awaited by polling the retry button's visibility.
        waitFor("the failure", () -> retry.getVisibility() == View.VISIBLE);
        // The status text is the hostName followed by "does not answer".
        assertEquals("Room 101 does not answer", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed login leaves recentHost unset.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getStringSet("recentHost", null));
    }
}
