/*
 * Drives RegisterActivity under Robolectric against an ApiServer that TestSupport starts once for
 * the class and stops after it. The one test first submits mismatched passwords and checks that
 * the repeat field shows its error while the activity stays open. It then corrects the repeat
 * password and waits until registration and login finish the activity with RESULT_OK and a "token"
 * saved in the default shared preferences.
 */
package com.dordenor.teachrec.ui;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private static ApiServer sApi;

    /**
     * The server is shared by every test in the class, so it is started once here and stopped in
     * stopApi.
     */
    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    @Test
    public void registersLogsInAndReturnsOk() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_email)).setText("cid@school.org");
        ((EditText) activity.findViewById(R.id.edit_pwd)).setText("pw");
        ((EditText) activity.findViewById(R.id.edit_repwd)).setText("pw2");
        // With "pw" against "pw2" the error is already set when performClick returns, and nothing
        // has finished the activity.
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals(activity.getString(R.string.register_repeat_pwd_err),
                ((TextInputLayout) activity.findViewById(R.id.repwd_wrapper)).getError());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.edit_repwd)).setText("pw");
        activity.findViewById(R.id.btn_register).performClick();
        // The second attempt goes over the network, so the test polls isFinishing instead of
        // asserting at once.
        TestSupport.waitFor("register and login", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("token", null));
    }
}
