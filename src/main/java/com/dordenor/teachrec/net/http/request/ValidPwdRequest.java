/*
 * Checks a password against the server at Constants.URL.VALID_PWD as a login-requiring request.
 * The returned ResultEntity, or null on error, goes to the ValidPwdCallback supplied at
 * construction.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.ui.MainApplication;

public class ValidPwdRequest extends AbsRequest<ResultEntity> {
	private ValidPwdCallback mCallback;

	public ValidPwdRequest(ValidPwdCallback callback, String key) {
		super(key);
		this.mCallback = callback;
	}

	@Override
	protected boolean needLogin() {
		return true;
	}
	
	@Override
	protected String getUrl() {
		return Constants.URL.VALID_PWD;
	}

	@Override
	protected HttpCallback<ResultEntity> getCallback() {
		return new HttpCallback<ResultEntity>() {

			@Override
			public void onSuccess(ResultEntity res) {
				mCallback.onValidPwdResponse(res);
			}

			@Override
			public void onError(int errCode, String msg) {
				// The message is toasted, and onValidPwdResponse then gets null. A network or
				// server error therefore looks the same to the caller as a missing result.
				Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				mCallback.onValidPwdResponse(null);
			}
			
		};
	}

	public static interface ValidPwdCallback {
		public void onValidPwdResponse(ResultEntity res);
	}
}
