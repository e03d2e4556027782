/*
 * Asks the server at Constants.URL.QUIT_GROUP to remove the logged-in user from a group. The
 * ResultEntity is forwarded to the QuitGroupCallback set at construction. Login is required.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.ui.MainApplication;

public class QuitGroupRequest extends AbsRequest<ResultEntity> {
	private QuitGroupCallback mCallback;
	
	public QuitGroupRequest(QuitGroupCallback callback, String key) {
		super(key);
		this.mCallback = callback;
	}

	@Override
	protected boolean needLogin() {
		return true;
	}
	
	@Override
	protected String getUrl() {
		return Constants.URL.QUIT_GROUP;
	}

	@Override
	protected HttpCallback<ResultEntity> getCallback() {
		return new HttpCallback<ResultEntity>() {

			@Override
			public void onSuccess(ResultEntity res) {
				mCallback.onQuitGroupResponse(res);
			}

			@Override
			public void onError(int errCode, String msg) {
				// Toasts the failure text and then reports null to the callback, so a quit that
				// failed looks the same to the caller as any other error.
				Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				mCallback.onQuitGroupResponse(null);
			}
		};
	}
	
	public static interface QuitGroupCallback {
		public void onQuitGroupResponse(ResultEntity res);
	}

}
