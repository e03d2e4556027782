/*
 * Posts to the DEL_GROUP URL with the login token and reports through DelGroupCallback. On success
 * the listener gets the parsed ResultEntity. On any error a short toast shows the message and the
 * listener gets null. The caller passes the body through httpPost(Object).
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.ui.MainApplication;

public class DelGroupRequest extends AbsRequest<ResultEntity> {

    /**
     * Must be non-null, since both outcomes call it without a check.
     */
    private DelGroupCallback mCallback;

    public DelGroupRequest(DelGroupCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.DEL_GROUP;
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
                mCallback.onDelGroupResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped here; the null argument is the listener's only sign of
                // failure.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onDelGroupResponse(null);
            }
        };
    }

    public interface DelGroupCallback {
        void onDelGroupResponse(ResultEntity res);
    }

}
