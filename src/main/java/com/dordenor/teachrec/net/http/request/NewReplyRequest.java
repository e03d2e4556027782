/*
 * Submits a reply to Constants.URL.NEW_REPLY as a login-requiring request. Unlike the ResultEntity
 * requests, it parses the answer as a ResReplyEntity, which is passed to the NewReplyCallback
 * given at construction.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResReplyEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class NewReplyRequest extends AbsRequest<ResReplyEntity> {
	private NewReplyCallback mCallback;
	
	public NewReplyRequest(NewReplyCallback callback, String key) {
		super(key);
		this.mCallback = callback;
	}
	
	@Override
	protected boolean needLogin() {
		return true;
	}
	
	@Override
	protected String getUrl() {
		return Constants.URL.NEW_REPLY;
	}
	
	@Override
	protected HttpCallback<ResReplyEntity> getCallback() {
		return new HttpCallback<ResReplyEntity>() {
			
			@Override
			public void onSuccess(ResReplyEntity res) {
				mCallback.onNewReplyResponse(res);
			}
			
			@Override
			public void onError(int errCode, String msg) {
				// The caller never sees errCode, only the toasted message followed by
				// onNewReplyResponse(null). Callers therefore can tell success from failure only
				// by null.
				Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				mCallback.onNewReplyResponse(null);
			}
		};
	}

	public static interface NewReplyCallback {
		public void onNewReplyResponse(ResReplyEntity res);
	}
}
