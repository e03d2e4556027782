/*
 * Base for activities that share the default preferences, a login check and a main-thread message
 * handler. Each activity also cancels its own tagged HTTP requests when paused. Subclasses receive
 * handler messages by overriding onHandleMessage.
 */
package com.dordenor.teachrec.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.HttpContext;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends AppCompatActivity {

    protected SharedPreferences mPref;

    /**
     * Uses the runtime class name, so each subclass gets its own tag for cancelling requests.
     */
    protected String TAG = this.getClass().getName();

    private MyHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so getHandler returns null before onCreate has run.
        mHandler = new MyHandler(this);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isLogin() {
        // Counts as logged in whenever any token is stored, whatever its value.
        return mPref.getString(Constants.SharedPreference.PREF_TOKEN, null) != null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the queued requests carrying this activity's tag each time it leaves the
        // foreground.
        HttpContext.getInstance().getRequestQueue().cancelAll(TAG);
    }

    protected void onHandleMessage(Message msg) {

    }

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive. Messages that arrive
     * after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<BaseActivity> mActivity;

        MyHandler(BaseActivity activity) {
            mActivity = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            if (activity != null) {
                activity.onHandleMessage(msg);
            }
        }
    }

}
