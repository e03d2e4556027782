/*
 * Turns the watch into a remote for a handheld: buttons send next, previous and record-toggle
 * messages to every connected node, and incoming messages drive the screen. The Wearable client
 * connects in onCreate; onConnected registers the listener and sends "control/connect", whose JSON
 * reply (isActive, isRecording, duration) either shows the controls with a running timer or opens
 * HostListActivity to pick a host. The picked host's ip and name go out as JSON on
 * "control/connect/host", and the reply on that path shows the controls from zero. Record replies
 * re-enable the record button, a socket-disconnect message finishes the activity, and onDestroy
 * sends a disconnect notice before closing the client.
 */
package com.dordenor.teachrec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener, DelayedConfirmationView.DelayedConfirmationListener {

    private GoogleApiClient mClient;

    /**
     * Connect, connect/host and toggle/record are both sent and matched on receipt; next and prev
     * are only sent, disconnect only sent, and socket/disconnect only received.
     */
    private static final String PATH_PPT_NEXT = "control/next";
    private static final String PATH_PPT_PREV = "control/prev";
    private static final String PATH_TOGGLE_RECORD = "control/toggle/record";
    private static final String PATH_WEAR_CONNECT = "control/connect";
    private static final String PATH_WEAR_DISCONNECT = "control/disconnect";
    private static final String PATH_CONNECT_HOST = "control/connect/host";
    private static final String PATH_SOCKET_DISCONNECT = "control/socket/disconnect";
    /**
     * These views are assigned only once the WatchViewStub has inflated its layout.
     */
    private View mBtnRecord;
    private View mProgressBar;
    private View mControllerView;
    private TextView mTxtDuration;
    private CountDownTimer mTimer;
    /**
     * Elapsed milliseconds shown in txt_duration, seeded from the connect reply or reset to 0, and
     * advanced by 1000 on each timer tick.
     */
    private long mDuration;
    private TextView mTxtTime;

    /**
     * Request code that onActivityResult matches when HostListActivity returns.
     */
    private static final int REQ_GET_HOST = 100;

    private String TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The stub inflates its layout later, so all buttons and view fields are wired inside this
        // callback rather than right after setContentView.
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                stub.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendMessage(PATH_PPT_NEXT, "");
                    }
                });
                stub.findViewById(R.id.btn_prev).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendMessage(PATH_PPT_PREV, "");
                    }
                });
                mBtnRecord = stub.findViewById(R.id.btn_record);
                mBtnRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        sendMessage(PATH_TOGGLE_RECORD, "");
                        // The button stays disabled until a toggle reply re-enables it, so a
                        // second tap cannot send another toggle while one is still pending.
                        mBtnRecord.setEnabled(false);
                    }
                });
                mProgressBar = stub.findViewById(R.id.progress);
                mControllerView = stub.findViewById(R.id.control_view);
                mTxtDuration = (TextView) stub.findViewById(R.id.txt_duration);
                mTxtTime = (TextView) stub.findViewById(R.id.txt_time);
            }
        });

        mClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Connecting here instead of in onStart keeps the client connected across onStop until
        // onDestroy; onStart and onStop only log.
        mClient.connect();

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Sends a disconnect notice to each node. The listener is removed at once; the client is
        // disconnected when a send completes, or at once when no node is connected.
        if (mClient != null && mClient.isConnected()) {
            Wearable.MessageApi.removeListener(mClient, MainActivity.this);
            PendingResult<NodeApi.GetConnectedNodesResult> pendingResult = Wearable.NodeApi.getConnectedNodes(mClient);
            pendingResult.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult result) {
                    List<Node> nodes = result.getNodes();
                    // With no node no send callback will ever run, so the client is disconnected
                    // right here.
                    if (nodes.isEmpty()) {
                        mClient.disconnect();
                    }
                    for (Node node : nodes) {
                        PendingResult<MessageApi.SendMessageResult> sendResult = Wearable.MessageApi.sendMessage(mClient, node.getId(), PATH_WEAR_DISCONNECT, new byte[]{});
                        sendResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                            @Override
                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                // Disconnecting in the send callback instead of straight away lets
                                // the notice be sent first.
                                mClient.disconnect();
                            }
                        });
                    }
                }
            });
        }
        // Cancelling stops the timer's ticks from updating views after destruction.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Registered before the connect request so the state reply reaches onMessageReceived.
        Wearable.MessageApi.addListener(mClient, this);
        sendMessage(PATH_WEAR_CONNECT, "");
    }

    /**
     * Same scheme as in HostListActivity: a silent no-op while disconnected, so button taps before
     * connection are dropped; otherwise the message goes to every connected node.
     */
    private void sendMessage(final String path, final String msg) {
        if (mClient.isConnected()) {
            PendingResult<NodeApi.GetConnectedNodesResult> pendingResult = Wearable.NodeApi.getConnectedNodes(mClient);
            pendingResult.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult result) {
                    List<Node> nodes = result.getNodes();
                    for (Node node : nodes) {
                        Wearable.MessageApi.sendMessage(mClient, node.getId(), path, msg.getBytes());
                        Log.e("sendMessage", node.getDisplayName() + ":" + path);
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.e(TAG, "onMessageReceived:" + messageEvent.getPath());
        if (messageEvent.getPath().equals(PATH_WEAR_CONNECT)) {
            final String data = new String(messageEvent.getData());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(data);
                        // getBoolean and getLong throw on a missing key; the exception is only
                        // printed, leaving the progress and control views as they were.
                        boolean isActive = json.getBoolean("isActive");
                        boolean isRecording = json.getBoolean("isRecording");
                        // Seeds the timer: a duration of 65000 shows 00:01:06 after the first
                        // tick.
                        mDuration = json.getLong("duration");
                        if (isActive) {
                            showController();
                        } else {
                            // With no active host the picker opens; its choice comes back through
                            // onActivityResult.
                            startActivityForResult(new Intent(MainActivity.this, HostListActivity.class), REQ_GET_HOST);
                        }
                        // The record background follows isRecording whether or not a host is
                        // active.
                        if (isRecording) {
                            mBtnRecord.setBackgroundResource(R.drawable.selector_button_record_stop);
                        } else {
                            mBtnRecord.setBackgroundResource(R.drawable.selector_button_record_normal);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (messageEvent.getPath().equals(PATH_CONNECT_HOST)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A fresh host connection starts counting from zero.
                    mDuration = 0;
                    showController();
                }
            });
        } else if (messageEvent.getPath().equals(PATH_TOGGLE_RECORD)) {
            final String data = new String(messageEvent.getData());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(data);
                        boolean isRecording = json.getBoolean("isRecording");
                        if (isRecording) {
                            mBtnRecord.setBackgroundResource(R.drawable.selector_button_record_stop);
                        } else {
                            mBtnRecord.setBackgroundResource(R.drawable.selector_button_record_normal);
                        }
                        // Re-enabling sits inside the try, so it happens only when the reply
                        // parses.
                        mBtnRecord.setEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (messageEvent.getPath().equals(PATH_SOCKET_DISCONNECT)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The peer reports its socket closed; finishing leads into onDestroy and its
                    // disconnect notice.
                    finish();
                }
            });
        }
    }

    private void showController() {
        // A state answer after a reconnect shows the controls again: one timer runs at a time.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A length of Long.MAX_VALUE makes the countdown effectively endless; it serves only as a
        // one-second ticker, so onFinish is empty.
        mTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The duration counts ticks by adding the interval rather than measuring real
                // elapsed time.
                mDuration += 1000;
                mTxtDuration.setText(formatMillion(mDuration));
                // Time of day in 12-hour form with the AM/PM marker of the default locale, e.g.
                // 02:05 PM.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                mTxtTime.setText(sdf.format(new Date()));
            }

            @Override
            public void onFinish() {

            }
        };
        mTimer.start();
        mProgressBar.setVisibility(View.GONE);
        mControllerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored.
        if (requestCode == REQ_GET_HOST) {
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject json = new JSONObject();
                    // The extras come from HostListActivity.onClick and are re-sent as
                    // {"ip":"...","name":"..."} on the connect/host path, whose reply shows the
                    // controls.
                    json.put("ip", data.getStringExtra("ip"));
                    json.put("name", data.getStringExtra("name"));
                    sendMessage(PATH_CONNECT_HOST, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled picker, e.g. via back, closes this activity as well, since no host
                // was chosen.
                finish();
            }
        }
    }

    @Override
    public void onTimerFinished(View view) {

    }

    @Override
    public void onTimerSelected(View view) {

    }

    /**
     * Hours are the total, while minutes and seconds are remainders: 3725000 ms gives 1 h, 62-60=2
     * min and 3725-3720=5 s, i.e. "01:02:05". Hours are not wrapped at 24, so 90000000 ms prints
     * "25:00:00".
     */
    private String formatMillion(long mils) {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mils),
                TimeUnit.MILLISECONDS.toMinutes(mils) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mils)),
                TimeUnit.MILLISECONDS.toSeconds(mils) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mils))
        );
    }
}
