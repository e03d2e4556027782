/*
 * Posts to the VIDEOS URL with the login token and parses the reply into ResVideoListEntity.
 * Errors go to the listener's separate error method with the mapped code and message rather than
 * to a toast. The listener therefore chooses how to show a failure.
 */
package com.dordenor.teachrec.net.http.request;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResVideoListEntity;

public class GetVideosRequest extends AbsRequest<ResVideoListEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private VideoListCallback mCallback;

    public GetVideosRequest(VideoListCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.VIDEOS;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResVideoListEntity> getCallback() {
        return new HttpCallback<ResVideoListEntity>() {
            @Override
            public void onSuccess(ResVideoListEntity res) {
                mCallback.onVideoListResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // The code arrives as mapped in AbsRequest: 1, 2, -1 or 3.
                mCallback.onVideoListError(errCode, msg);
            }
        };
    }

    public interface VideoListCallback {
        void onVideoListResponse(ResVideoListEntity res);

        void onVideoListError(int errCode, String msg);
    }

}
