/*
 * Creates a survey via Constants.URL.NEW_SURVEY as a login-requiring AbsRequest. The response is
 * parsed as a ResNewSurveyEntity rather than a plain ResultEntity and handed to the
 * NewSurveyCallback given at construction.
 */
package com.dordenor.teachrec.net.http.request;

import android.widget.Toast;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.AbsRequest;
import com.dordenor.teachrec.net.http.entity.res.ResNewSurveyEntity;
import com.dordenor.teachrec.ui.MainApplication;

public class NewSurveyRequest extends AbsRequest<ResNewSurveyEntity> {
	private NewSurveyCallback mCallback;
	
	public NewSurveyRequest(NewSurveyCallback callback, String key) {
		super(key);
		this.mCallback = callback;
	}
	
	@Override
	protected boolean needLogin() {
		return true;
	}
	
	@Override
	protected String getUrl() {
		return Constants.URL.NEW_SURVEY;
	}
	
	@Override
	protected HttpCallback<ResNewSurveyEntity> getCallback() {
		return new HttpCallback<ResNewSurveyEntity>() {

			@Override
			public void onSuccess(ResNewSurveyEntity res) {
				mCallback.onNewSurveyResponse(res);
			}

			@Override
			public void onError(int errCode, String msg) {
				// After a short Toast of the failure message, onNewSurveyResponse receives null.
				// Callers must treat null as failure and keep any survey data they still need.
				Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
				mCallback.onNewSurveyResponse(null);
			}
			
		};
	}

	public static interface NewSurveyCallback {
		public void onNewSurveyResponse(ResNewSurveyEntity res);
	}
}
