/*
 * Requests creation of a group at Constants.URL.NEW_GROUP, with login required, and relays the
 * outcome to the NewGroupCallback given at construction. The ResultEntity arrives on success and
 * null on error.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.ui.MainApplication;

public class NewGroupRequest extends AbsRequest<ResultEntity> {
	private NewGroupCallback mCallback;
	
	public NewGroupRequest(NewGroupCallback callback, String key) {
		super(key);
		this.mCallback = callback;
	}
	
	@Override
	protected boolean needLogin() {
		return true;
	}
	
	@Override
	protected String getUrl() {
		return Constants.URL.NEW_GROUP;
	}
	
	@Override
	protected HttpCallback<ResultEntity> getCallback() {
		return new HttpCallback<ResultEntity>() {

			@Override
			public void onSuccess(ResultEntity res) {
				mCallback.onNewGroupResponse(res);
			}

			@Override
			public void onError(int errCode, String msg) {
				// Shows the failure message as a short Toast before signalling failure to the
				// callback with a null result. The error code is not passed on.
				Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				mCallback.onNewGroupResponse(null);
			}
			
		};
	}

	public static interface NewGroupCallback {
		public void onNewGroupResponse(ResultEntity res);
	}

}
