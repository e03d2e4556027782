/*
 * A small stand-in for Google Play services' wearable MessageApi
 * (com.google.android.gms:play-services-wearable), written for this project because the real client
 * needs the Google Play services app, which these machines lack. It joins the two ends inside one
 * process: a message to the "phone" node reaches each live WearableListenerService on that
 * service's background thread; a message to the "watch" node reaches each added MessageListener
 * (whose client is connected) on the main looper. Adding a listener puts its client on the watch end.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessageApi {

    private final List<Registration> mListeners = new CopyOnWriteArrayList<>();
    private final Set<GoogleApiClient> mWatchClients =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<GoogleApiClient, Boolean>()));

    MessageApi() {
    }

    boolean isWatchEnd(GoogleApiClient client) {
        return mWatchClients.contains(client);
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final MessageEvent event = new MessageEvent(path, data.clone());
        if (NodeApi.PHONE.getId().equals(nodeId)) {
            for (WearableListenerService service : WearableListenerService.sLive) {
                service.deliver(event);
            }
        } else if (NodeApi.WATCH.getId().equals(nodeId)) {
            Handler main = new Handler(Looper.getMainLooper());
            for (final Registration registration : mListeners) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListeners.contains(registration) && registration.client.isConnected()) {
                            registration.listener.onMessageReceived(event);
                        }
                    }
                });
            }
        }
        return new PendingResult<>(new SendMessageResult());
    }

    public void addListener(GoogleApiClient client, MessageListener listener) {
        mWatchClients.add(client);
        mListeners.add(new Registration(client, listener));
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        for (Registration registration : mListeners) {
            if (registration.client == client && registration.listener == listener) {
                mListeners.remove(registration);
            }
        }
    }

    private static final class Registration {
        final GoogleApiClient client;
        final MessageListener listener;

        Registration(GoogleApiClient client, MessageListener listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    public static final class SendMessageResult {

        SendMessageResult() {
        }
    }

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
