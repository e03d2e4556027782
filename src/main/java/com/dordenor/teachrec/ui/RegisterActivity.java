/*
 * Registration screen that checks the email, password and repeated password, then sends a
 * RegisterRequest. Once that succeeds, it logs in with the same credentials through a
 * LoginRequest. This activity is the callback for both requests, and one non-cancelable progress
 * dialog spans both, with its text switched between the steps. A successful login stores the token
 * and profile in the default preferences and finishes with RESULT_OK, which LoginActivity treats
 * as the signal to open the launcher.
 */
package com.dordenor.teachrec.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqLoginEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqRegisterEntity;
import com.dordenor.teachrec.net.http.entity.res.ResLoginResultEntity;
import com.dordenor.teachrec.net.http.request.LoginRequest;
import com.dordenor.teachrec.net.http.request.RegisterRequest;

public class RegisterActivity extends AppCompatActivity implements RegisterRequest.RegisterCallback, LoginRequest.LoginCallback{

    private EditText mEditEmail, mEditPwd, mEditRePwd;
    private InputMethodManager mInputManager;
    private TextInputLayout mEmailWrapper, mPwdWrapper, mRePwdWrapper;
    private SharedPreferences mPref;
    private final String TAG = this.getClass().getName();
    private ProgressDialog progressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_register);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mEmailWrapper = (TextInputLayout) findViewById(R.id.email_wrapper);
        mPwdWrapper = (TextInputLayout) findViewById(R.id.pwd_wrapper);
        mRePwdWrapper = (TextInputLayout) findViewById(R.id.repwd_wrapper);
        mEditEmail = (EditText) findViewById(R.id.edit_email);
        mEditPwd = (EditText) findViewById(R.id.edit_pwd);
        mEditRePwd = (EditText) findViewById(R.id.edit_repwd);
        View btnRegister = findViewById(R.id.btn_register);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String email = mEditEmail.getText().toString();
                String pwd = mEditPwd.getText().toString();
                String rePwd = mEditRePwd.getText().toString();
                // Checks stop at the first failing field. Only the fields that passed before it
                // get their error cleared.
                if (TextUtils.isEmpty(email) || !Utils.validateEmail(email)) {
                    mEmailWrapper.setError(getString(R.string.login_err_email));
                    return;
                } else {
                    mEmailWrapper.setError(null);
                    mEmailWrapper.setErrorEnabled(false);
                }
                if (TextUtils.isEmpty(pwd)) {
                    mPwdWrapper.setError(getString(R.string.login_err_pwd));
                    return;
                } else {
                    mPwdWrapper.setError(null);
                    mPwdWrapper.setErrorEnabled(false);
                }
                // The repeat must be non-empty and match the password exactly, case included.
                if (TextUtils.isEmpty(rePwd) || !rePwd.equals(pwd)) {
                    mRePwdWrapper.setError(getString(R.string.register_repeat_pwd_err));
                    return;
                }else {
                    mRePwdWrapper.setError(null);
                    mRePwdWrapper.setErrorEnabled(false);
                }

                ReqRegisterEntity entity = new ReqRegisterEntity();
                entity.setEmail(email);
                entity.setPwd(pwd);

                // This activity is the callback, so onRegisterResponse runs when the request
                // completes.
                new RegisterRequest(RegisterActivity.this, TAG).httpPost(entity);
                // Not cancelable, and it stays open through the login that follows a successful
                // registration.
                progressDlg = ProgressDialog.show(RegisterActivity.this, null, getString(R.string.registering), true, false);
            }
        });
    }


    @Override
    public void onRegisterResponse(ResultEntity res) {
        // A non-null result leads straight to a login. On null the dialog closes and the form
        // stays for another try.
        if(res != null) {
            // 注册成功,直接登录
            ReqLoginEntity entity = new ReqLoginEntity();
            // The credentials are read again from the fields here, not taken from the earlier
            // request entity.
            entity.setEmail(mEditEmail.getText().toString());
            entity.setPwd(mEditPwd.getText().toString());
            new LoginRequest(RegisterActivity.this, TAG).httpPost(entity);
            if(progressDlg != null) {
                // The same dialog stays up, so registering and logging in appear as one wait.
                progressDlg.setMessage(getString(R.string.logging_in));
            }

        }else {
            // 注册失败
            if (progressDlg != null) {
                progressDlg.dismiss();
            }
        }
    }


    @Override
    public void onLoginResponse(ResLoginResultEntity res) {
        // Dismissed on both outcomes, ending the wait that began with the register click.
        if(progressDlg != null) {
            progressDlg.dismiss();
        }
        if(res != null) {
            // Uses the same keys LoginActivity writes, so BaseActivity.isLogin sees the token
            // afterwards.
            mPref.edit().putString(Constants.SharedPreference.PREF_TOKEN, res.getToken())
                    .putString(Constants.SharedPreference.PREF_NICKNAME,res.getNickName())
                    .putLong(Constants.SharedPreference.PREF_USER_ID, res.getUserId())
                    .putString(Constants.SharedPreference.PREF_HEAD_IMG, res.getHeadImg()).apply();
        }else {
            // On null the activity stays open and sets no result.
            return;
        }
        // No launcher is started here; LoginActivity starts it when RESULT_OK arrives with its
        // REQ_REGISTER code.
        setResult(RESULT_OK);
        finish();
    }

}
