/*
 * Tests LoginActivity against an ApiServer shared by the class. submit opens the screen with a
 * given intent, types an email and a password and presses the login button, and error reads the
 * message a TextInputLayout shows. Form errors are checked right after the click, with no waiting.
 * The login test first registers the account through RegisterRequest, then checks a refused
 * password, a success that stores the session in the default SharedPreferences and opens
 * LauncherActivity, and a success with "reLogin" that returns RESULT_OK instead.
 */
package com.dordenor.teachrec.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.TestSupport;
import com.dordenor.teachrec.net.http.entity.req.ReqRegisterEntity;
import com.dordenor.teachrec.net.http.request.RegisterRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import standin.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static ApiServer sApi;

    @BeforeClass
    public static void startApi() throws Exception {
        sApi = TestSupport.startApi();
    }

    @AfterClass
    public static void stopApi() {
        sApi.stop();
    }

    private static LoginActivity submit(Intent intent, String email, String pwd) {
        // setup takes the activity through create, start and resume so its views can be used.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.edit_email)).setText(email);
        ((EditText) activity.findViewById(R.id.edit_pwd)).setText(pwd);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    private static CharSequence error(Activity activity, int wrapper) {
        return ((TextInputLayout) activity.findViewById(wrapper)).getError();
    }

    @Test
    public void formRefusesBadEmailAndEmptyPassword() {
        LoginActivity activity = submit(new Intent(), "ann@", "secret");
        // "ann@" has no domain, so the email field shows its error.
        assertEquals(activity.getString(R.string.login_err_email), error(activity, R.id.email_wrapper));
        activity = submit(new Intent(), "ann@school.org", "");
        // A valid email clears the email error, and the empty password then sets the password
        // error.
        assertNull(error(activity, R.id.email_wrapper));
        assertEquals(activity.getString(R.string.login_err_pwd), error(activity, R.id.pwd_wrapper));
    }

    @Test
    public void loginStoresTheUserThenOpensLauncherOrReturnsOk() {
        ReqRegisterEntity register = new ReqRegisterEntity();
        register.setEmail("bob@school.org");
        register.setPwd("pw1");
        AtomicReference<Object> registered = new AtomicReference<>();
        // The callback stores the answer, and waitFor blocks until it is non-null.
        new RegisterRequest(registered::set, "test").httpPost(register);
        TestSupport.waitFor("register", () -> registered.get() != null);

        LoginActivity wrong = submit(new Intent(), "bob@school.org", "nope");
        // A wrong password shows the server's refusal as a toast and leaves the screen open.
        TestSupport.waitFor("refusal", () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());

        LoginActivity activity = submit(new Intent(), "bob@school.org", "pw1");
        TestSupport.waitFor("login", activity::isFinishing);
        // Without "reLogin", a successful login starts LauncherActivity and finishes.
        TestSupport.nextStarted(activity, LauncherActivity.class);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNotNull(pref.getString("token", null));
        // The account was registered with only email and password; the stored nickname is the
        // email's part before the @.
        assertEquals("bob", pref.getString("nickName", null));
        assertTrue(pref.getLong("userId", 0) > 0);

        // With "reLogin" set, the same login returns RESULT_OK to the caller and starts no screen.
        LoginActivity again = submit(new Intent().putExtra("reLogin", true), "bob@school.org", "pw1");
        TestSupport.waitFor("login again", again::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
