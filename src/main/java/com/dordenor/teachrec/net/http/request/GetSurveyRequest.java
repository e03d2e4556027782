/*
 * Posts to the GET_SURVEY URL with the login token and parses the reply into ResGetSurveyEntity.
 * The listener receives that entity on success. On any error a short toast shows the message and
 * the listener receives null, which the @Nullable parameter declares.
 */
package com.dordenor.teachrec.net.http.request;

import android.support.annotation.Nullable;
import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResGetSurveyEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class GetSurveyRequest extends AbsRequest<ResGetSurveyEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private GetSurveyCallback mCallback;

    public GetSurveyRequest(GetSurveyCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.GET_SURVEY;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResGetSurveyEntity> getCallback() {
        return new HttpCallback<ResGetSurveyEntity>() {
            @Override
            public void onSuccess(ResGetSurveyEntity res) {
                mCallback.onGetSurveyResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped, so the listener can only tell failure from the null
                // argument.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onGetSurveyResponse(null);
            }
        };
    }

    public interface GetSurveyCallback {
        void onGetSurveyResponse(@Nullable ResGetSurveyEntity res);
    }

}
