/*
 * Login screen: it checks the email and password fields and sends a LoginRequest. On a non-null
 * response it stores the token and profile in the default preferences. The reLogin extra decides
 * where success leads: false opens LauncherActivity, true returns RESULT_OK to the caller that
 * started this screen for a result. Registration is handed to RegisterActivity, which logs in on
 * its own and reports RESULT_OK, after which this screen opens the launcher.
 */
package com.dordenor.teachrec.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.http.entity.req.ReqLoginEntity;
import com.dordenor.teachrec.net.http.entity.res.ResLoginResultEntity;
import com.dordenor.teachrec.net.http.request.LoginRequest;

public class LoginActivity extends AppCompatActivity implements LoginRequest.LoginCallback {

    /**
     * Request code used to recognize the result coming back from RegisterActivity.
     */
    public static final int REQ_REGISTER = 100;
    private EditText mEditEmail, mEditPwd;
    private View mForgotPwd;

    private boolean reLogin;
    private InputMethodManager mInputManager;
    private TextInputLayout pwdWrapper;
    private SharedPreferences mPref;
    private TextInputLayout emailWrapper;
    private final String TAG = this.getClass().getName();
    private ProgressDialog progressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to false when the extra is absent, which is the plain start-up path.
        reLogin = getIntent().getBooleanExtra("reLogin", false);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_login);

        pwdWrapper = (TextInputLayout) findViewById(R.id.pwd_wrapper);
        emailWrapper = (TextInputLayout) findViewById(R.id.email_wrapper);
        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mEditPwd = (EditText) findViewById(R.id.edit_pwd);
        mForgotPwd = findViewById(R.id.forgot_pwd);
        View btnLogin = findViewById(R.id.btn_login);
        View btnRegister = findViewById(R.id.btn_register);


        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                String email = mEditEmail.getText().toString();
                String pwd = mEditPwd.getText().toString();
                // Fields are checked in order and the first failure ends the click. Only the
                // fields that passed before it get their error cleared.
                if (TextUtils.isEmpty(email) || !Utils.validateEmail(email)) {
                    emailWrapper.setError(getString(R.string.login_err_email));
                    return;
                } else {
                    emailWrapper.setError(null);
                    // Turning the error off also removes the space the error text took under the
                    // field.
                    emailWrapper.setErrorEnabled(false);
                }
                if (TextUtils.isEmpty(pwd)) {
                    pwdWrapper.setError(getString(R.string.login_err_pwd));
                    return;
                }else {
                    pwdWrapper.setError(null);
                    pwdWrapper.setErrorEnabled(false);
                }
                ReqLoginEntity entity = new ReqLoginEntity();
                entity.setEmail(email);
                entity.setPwd(pwd);
                // This activity is the callback, so onLoginResponse runs when the request
                // finishes.
                new LoginRequest(LoginActivity.this, TAG).httpPost(entity);
                // Shown after the request is sent and not cancelable, so it stays until
                // onLoginResponse dismisses it.
                progressDlg = ProgressDialog.show(LoginActivity.this, null, getString(R.string.logging_in), true, false);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result so onActivityResult can tell when registration ended in a
                // login.
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQ_REGISTER);
            }
        });

        mForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(Constants.FORGOT_PWD_PAGE));
                startActivity(it);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RegisterActivity sends RESULT_OK only after saving the login, so the launcher can start
        // directly. A registration that ends any other way leaves this screen open.
        if(requestCode == REQ_REGISTER && resultCode == RESULT_OK) {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        }
    }

    @Override
    public void onLoginResponse(ResLoginResultEntity res) {
        // Dismissed before the null check, so a failed login also frees the form for another try.
        if(progressDlg != null) {
            progressDlg.dismiss();
        }
        // On null nothing is stored and the user stays on the form with the fields unchanged.
        if(res != null) {
            // apply updates memory at once and writes to disk in the background, so
            // BaseActivity.isLogin sees the token immediately.
            mPref.edit().putString(Constants.SharedPreference.PREF_TOKEN, res.getToken())
                    .putString(Constants.SharedPreference.PREF_NICKNAME, res.getNickName())
                    .putLong(Constants.SharedPreference.PREF_USER_ID, res.getUserId())
                    .putString(Constants.SharedPreference.PREF_HEAD_IMG, res.getHeadImg()).apply();
        }else {
            return;
        }
        if(!reLogin) {
            // Plain entry: after a fresh login the main screen opens and this one closes.
            startActivity(new Intent(this, LauncherActivity.class));
        }else {
            // When reLogin is set, the caller that started this screen for a result decides what
            // happens next.
            setResult(RESULT_OK);
        }
        finish();
    }
}
