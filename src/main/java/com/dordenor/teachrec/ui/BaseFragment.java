/*
 * Base for fragments hosted in LauncherActivity. Each fragment has an options menu and cancels its
 * tagged HTTP requests when its view is destroyed. Subclasses supply refreshData.
 */
package com.dordenor.teachrec.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.dordenor.teachrec.net.http.HttpContext;

/**
 * 组件基类
 */

public abstract class BaseFragment extends Fragment {

    public abstract void refreshData();

    private LauncherActivity mActivity;
    private final String TAG = getClass().getName();
    private SharedPreferences mPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a LauncherActivity, otherwise this cast throws ClassCastException.
        mActivity = (LauncherActivity) getActivity();
        mPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HttpContext.getInstance().getRequestQueue().cancelAll(TAG);
    }
}
