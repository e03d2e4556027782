/*
 * Posts to the MOD_GROUP URL with the login token and reports through ModGroupCallback. On success
 * the listener gets the parsed ResultEntity. On any error a short toast shows the message and the
 * listener gets null. The caller passes the body through httpPost(Object).
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.ui.MainApplication;

public class ModGroupRequest extends AbsRequest<ResultEntity> {

    /**
     * Must be non-null, since both outcomes call it without a check.
     */
    private ModGroupCallback mCallback;

    public ModGroupRequest(ModGroupCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.MOD_GROUP;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResultEntity> getCallback() {
        return new HttpCallback<ResultEntity>() {
            @Override
            public void onSuccess(ResultEntity res) {
                mCallback.onModGroupResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped here; the null argument is the listener's only sign of
                // failure.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onModGroupResponse(null);
            }
        };
    }

    public interface ModGroupCallback {
        void onModGroupResponse(ResultEntity res);
    }

}
