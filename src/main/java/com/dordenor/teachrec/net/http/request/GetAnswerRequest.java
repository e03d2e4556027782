/*
 * Posts to the GET_ANSWER URL with the login token and parses the reply into
 * ResQuestionListEntity. The listener receives that entity on success. On any error a short toast
 * shows the message and the listener receives null. Any body is supplied by the caller through
 * httpPost(Object).
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResQuestionListEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class GetAnswerRequest extends AbsRequest<ResQuestionListEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private GetAnswerCallback mCallback;

    public GetAnswerRequest(GetAnswerCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.GET_ANSWER;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResQuestionListEntity> getCallback() {
        return new HttpCallback<ResQuestionListEntity>() {
            @Override
            public void onSuccess(ResQuestionListEntity res) {
                mCallback.onGetAnswerResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped, so the listener can only tell failure from the null
                // argument.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onGetAnswerResponse(null);
            }
        };
    }

    public interface GetAnswerCallback {
        void onGetAnswerResponse(ResQuestionListEntity res);
    }

}
