/*
 * Posts to the GET_SUBJECT URL with the login token and parses the reply into
 * ResSubjectListEntity. The listener receives that entity on success. On any error a short toast
 * shows the message and the listener receives null. Any body is supplied by the caller through
 * httpPost(Object).
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResSubjectListEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class GetSubjectsRequest extends AbsRequest<ResSubjectListEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private GetSubjectsCallback mCallback;

    public GetSubjectsRequest(GetSubjectsCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.GET_SUBJECT;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResSubjectListEntity> getCallback() {
        return new HttpCallback<ResSubjectListEntity>() {
            @Override
            public void onSuccess(ResSubjectListEntity res) {
                mCallback.onGetSubjectsResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped, so the listener can only tell failure from the null
                // argument.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onGetSubjectsResponse(null);
            }
        };
    }

    public interface GetSubjectsCallback {
        void onGetSubjectsResponse(ResSubjectListEntity res);
    }

}
