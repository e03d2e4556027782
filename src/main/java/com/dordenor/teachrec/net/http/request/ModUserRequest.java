/*
 * Sends a user-modification request to Constants.URL.MOD_USER as a login-requiring AbsRequest. The
 * parsed ResultEntity goes to the ModUserCallback given at construction. The key is passed
 * unchanged to the base constructor.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.ui.MainApplication;

public class ModUserRequest extends AbsRequest<ResultEntity> {
	private ModUserCallback mCallback;
	
	public ModUserRequest(ModUserCallback callback, String key) {
		super(key);
		this.mCallback = callback;
	}
	
	@Override
	protected boolean needLogin() {
		return true;
	}
	
	@Override
	protected String getUrl() {
		return Constants.URL.MOD_USER;
	}
	
	@Override
	protected HttpCallback<ResultEntity> getCallback() {
		return new HttpCallback<ResultEntity>() {

			@Override
			public void onSuccess(ResultEntity res) {
				mCallback.onModUserResponse(res);
			}

			@Override
			public void onError(int errCode, String msg) {
				// On failure the message is shown as a short Toast, and the caller is still
				// notified with null, so onModUserResponse must treat null as failure.
				Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				mCallback.onModUserResponse(null);
			}
			
		};
	}

	public static interface ModUserCallback{
		public void onModUserResponse(ResultEntity res);
	}
}
