/*
 * Sends a registration request to Constants.URL.REGISTER and passes the ResultEntity to the
 * RegisterCallback given at construction. An error shows a Toast and produces a null result.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.ui.MainApplication;

public class RegisterRequest extends AbsRequest<ResultEntity> {
	private RegisterCallback mCallback;
	
	public RegisterRequest(RegisterCallback callback, String key) {
		super(key);
		this.mCallback = callback;
	}
	
	@Override
	protected boolean needLogin() {
		// Registration is the only request among these that returns false here. It is sent without
		// an existing login, since the user has no account yet.
		return false;
	}
	
	@Override
	protected String getUrl() {
		return Constants.URL.REGISTER;
	}
	
	@Override
	protected HttpCallback<ResultEntity> getCallback() {
		return new HttpCallback<ResultEntity>() {

			@Override
			public void onSuccess(ResultEntity res) {
				mCallback.onRegisterResponse(res);
			}

			@Override
			public void onError(int errCode, String msg) {
				Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				mCallback.onRegisterResponse(null);
			}
			
		};
	}
	
	public static interface RegisterCallback{
		public void onRegisterResponse(ResultEntity res);
	}
}
