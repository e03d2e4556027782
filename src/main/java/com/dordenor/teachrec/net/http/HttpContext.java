/*
 * Keeps one process-wide Volley RequestQueue behind a static instance. Each call to init builds a
 * new queue from the Context and replaces the previous one. getInstance returns null until init
 * has run, so addToRequestQueue must not be reached before it.
 */
package com.dordenor.teachrec.net.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue. init must run first (MainApplication.onCreate).
 */
public class HttpContext {

    private static HttpContext instance;
    private final RequestQueue mRequestQueue;

    private HttpContext(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static void init(Context context) {
        instance = new HttpContext(context);
    }

    public static HttpContext getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
