/*
 * Posts to the GET_USER URL with the login token and parses the reply into ResGetUserEntity. The
 * listener receives that entity on success. On any error a short toast shows the message and the
 * listener receives null, which the @Nullable parameter declares.
 */
package com.dordenor.teachrec.net.http.request;

import android.support.annotation.Nullable;
import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResGetUserEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class GetUserRequest extends AbsRequest<ResGetUserEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private GetUserCallback mCallback;

    public GetUserRequest(GetUserCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.GET_USER;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResGetUserEntity> getCallback() {
        return new HttpCallback<ResGetUserEntity>() {
            @Override
            public void onSuccess(ResGetUserEntity res) {
                mCallback.onGetUserResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped, so the listener can only tell failure from the null
                // argument.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onGetUserResponse(null);
            }
        };
    }

    public interface GetUserCallback {
        void onGetUserResponse(@Nullable ResGetUserEntity res);
    }

}
