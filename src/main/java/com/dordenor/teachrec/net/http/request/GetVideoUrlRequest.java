/*
 * Posts to the GET_VIDEO_URL URL with the login token and parses the reply into
 * ResGetVideoUrlEntity. The listener receives that entity on success. On any error a short toast
 * shows the message and the listener receives null. Any body is supplied by the caller through
 * httpPost(Object).
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResGetVideoUrlEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class GetVideoUrlRequest extends AbsRequest<ResGetVideoUrlEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private GetVideoUrlCallback mCallback;

    public GetVideoUrlRequest(GetVideoUrlCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.GET_VIDEO_URL;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResGetVideoUrlEntity> getCallback() {
        return new HttpCallback<ResGetVideoUrlEntity>() {
            @Override
            public void onSuccess(ResGetVideoUrlEntity res) {
                mCallback.onGetVideoUrlResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // errCode is dropped, so the listener can only tell failure from the null
                // argument.
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                mCallback.onGetVideoUrlResponse(null);
            }
        };
    }

    public interface GetVideoUrlCallback {
        void onGetVideoUrlResponse(ResGetVideoUrlEntity res);
    }

}
