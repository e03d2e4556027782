/*
 * Posts to the GET_GROUPS URL with the login token and parses the reply into ResGroupListEntity.
 * Unlike the toast-showing requests, errors go to the listener's own error method with the mapped
 * code and message. No toast is shown, so the listener decides how to present a failure.
 */
package com.dordenor.teachrec.net.http.request;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResGroupListEntity;

public class GetGroupsRequest extends AbsRequest<ResGroupListEntity> {

    /**
     * Must be non-null, because both outcomes call it without a check.
     */
    private GetGroupsCallback mCallback;

    public GetGroupsRequest(GetGroupsCallback callback, String tag) {
        super(tag);
        mCallback = callback;
    }

    @Override
    protected String getUrl() {
        return Constants.URL.GET_GROUPS;
    }

    @Override
    protected boolean needLogin() {
        return true;
    }

    @Override
    protected HttpCallback<ResGroupListEntity> getCallback() {
        return new HttpCallback<ResGroupListEntity>() {
            @Override
            public void onSuccess(ResGroupListEntity res) {
                mCallback.onGetGroupsResponse(res);
            }

            @Override
            public void onError(int errCode, String msg) {
                // The code arrives as mapped in AbsRequest: 1, 2, -1 or 3.
                mCallback.onGetGroupsError(errCode, msg);
            }
        };
    }

    public interface GetGroupsCallback {
        void onGetGroupsResponse(ResGroupListEntity res);

        void onGetGroupsError(int errCode, String msg);
    }

}
