/*
 * Posts to the LOGIN URL and parses the reply into ResLoginResultEntity. It is the only request
 * here that sends no token header. The listener receives the entity on success. On any error a
 * short toast shows the message and the listener receives null.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResLoginResultEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class LoginRequest extends AbsRequest<ResLoginResultEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private LoginCallback mCallback;

    public LoginRequest(LoginCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.LOGIN;
    }

    @Override
    protected boolean needLogin() {
        // False, so no token is read from preferences and no token header is added.
        return false;
    }

    @Override
    protected HttpCallback<ResLoginResultEntity> getCallback() {
        return new HttpCallback<ResLoginResultEntity>() {
            @Override
            public void onSuccess(ResLoginResultEntity res) {
                mCallback.onLoginResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped, so the listener can only tell failure from the null
                // argument.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onLoginResponse(null);
            }
        };
    }

    public interface LoginCallback {
        void onLoginResponse(ResLoginResultEntity res);
    }
}
