/*
 * A small stand-in for Google Play services' WearableListenerService
 * (com.google.android.gms:play-services-wearable), written for this project because the real client
 * needs the Google Play services app, which these machines lack. A live service (created and not
 * yet destroyed) receives the messages sent to the "phone" node, one at a time on its own
 * background thread, as the real service does.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public abstract class WearableListenerService extends Service {

    static final List<WearableListenerService> sLive = new CopyOnWriteArrayList<>();

    private ExecutorService mExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "WearableListenerService");
                thread.setDaemon(true);
                return thread;
            }
        });
        sLive.add(this);
    }

    @Override
    public void onDestroy() {
        sLive.remove(this);
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void deliver(final MessageEvent event) {
        try {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(event);
                }
            });
        } catch (RejectedExecutionException e) {
            // Destroyed while the message was on its way.
        }
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
