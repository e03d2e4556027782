/*
 * Posts to the GET_GROUP URL with the login token and parses the reply into ResGroupInfoEntity.
 * The listener receives that entity on success. On any error a short toast shows the message and
 * the listener receives null. Any body is supplied by the caller through httpPost(Object).
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResGroupInfoEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class GetGroupInfoRequest extends AbsRequest<ResGroupInfoEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private GetGroupInfoCallback mCallback;

    public GetGroupInfoRequest(GetGroupInfoCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.GET_GROUP;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResGroupInfoEntity> getCallback() {
        return new HttpCallback<ResGroupInfoEntity>() {
            @Override
            public void onSuccess(ResGroupInfoEntity res) {
                mCallback.onGetGroupInfoResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped, so the listener can only tell failure from the null
                // argument.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onGetGroupInfoResponse(null);
            }
        };
    }

    public interface GetGroupInfoCallback {
        void onGetGroupInfoResponse(ResGroupInfoEntity res);
    }

}
