/*
 * Links a paired wearable to the phone side: control paths sent from the watch are turned into
 * broadcasts or a start of SocketService, and a host request runs a UDP discovery whose results
 * are sent back to the watch. The GoogleApiClient is built and connected in onCreate and
 * disconnected in onDestroy, and sendMessage sends only while it is connected. onMessageReceived
 * picks its action by exact path. For control/hosts it blocks in a receive loop until five seconds
 * pass without a reply, while a helper thread broadcasts the probes.
 */
package com.dordenor.teachrec.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dordenor.teachrec.net.socket.entity.res.ResSearchServerEntity;
import com.dordenor.teachrec.ui.classroom.SocketService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearListenerService extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "WearListenerService";

    /**
     * Read once when the class loads, from the system property teachrec.search.host, and defaults
     * to the limited broadcast address.
     */
    private static final String MULTICAST_HOST = System.getProperty("teachrec.search.host", "255.255.255.255");
    /**
     * Probes go to this UDP port; replies come back to the local port the socket was given.
     */
    private static final int PORT = 59527;
    /**
     * Written as the only content of each probe, and required as the first int of every reply that
     * is accepted.
     */
    private static final int SEARCH_TAG = 9527;
    /**
     * Receive buffer size; a longer reply is cut off at this many bytes.
     */
    private static final int RECEIVE_LENGTH = 1024;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Replaced with a new socket for each host request and closed at the end of that request.
     */
    private DatagramSocket datagramSocket;
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Message paths shared with the watch and compared with equals, so both sides must use exactly
     * the same strings; PATH_GET_HOST is also the path of the reply.
     */
    public static final String PATH_PPT_NEXT = "control/next";
    public static final String PATH_PPT_PREV = "control/prev";
    public static final String PATH_WEAR_DISCONNECT = "control/disconnect";
    public static final String PATH_TOGGLE_RECORD = "control/toggle/record";
    public static final String PATH_WEAR_CONNECT = "control/connect";
    public static final String PATH_SOCKET_DISCONNECT = "control/socket/disconnect";
    public static final String PATH_CONNECT_HOST = "control/connect/host";
    public static final String PATH_GET_HOST = "control/hosts";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "Created");
        // The client is built only once per service instance; connect is asynchronous, and
        // onConnected only logs.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            Log.v(TAG, "GoogleApiClient created");
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            Log.v(TAG, "Connecting to GoogleApiClient..");
        }

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroyed");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            Log.v(TAG, "GoogleApiClient disconnected");
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v(TAG, "onConnectionSuspended called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v(TAG, "onConnectionFailed called");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v(TAG, "onConnected called");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        Log.v(TAG, "Data Changed");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Log.e(TAG, "onMessageReceived:" + messageEvent.getPath());
        // Paths that match none of the branches are ignored.
        if(messageEvent.getPath().equals(PATH_PPT_NEXT)) {
            sendBroadcast(new Intent(SocketService.ACTION_PPT_NEXT));
        } else if(messageEvent.getPath().equals(PATH_PPT_PREV)) {
            sendBroadcast(new Intent(SocketService.ACTION_PPT_PREV));
        } else if(messageEvent.getPath().equals(PATH_WEAR_DISCONNECT)) {
            sendBroadcast(new Intent(SocketService.ACTION_WEAR_DISCONNECT));
        } else if(messageEvent.getPath().equals(PATH_TOGGLE_RECORD)) {
            sendBroadcast(new Intent(SocketService.ACTION_TOGGLE_RECORD));
        } else if(messageEvent.getPath().equals(PATH_WEAR_CONNECT)) {
            // Starts SocketService directly with isWearConnect set, which also creates the service
            // if it is not running, instead of sending a broadcast like the other paths.
            Intent intent = new Intent(this, SocketService.class);
            intent.putExtra("isWearConnect", true);
            startService(intent);
        } else if(messageEvent.getPath().equals(PATH_CONNECT_HOST)) {
            try {
                Intent intent = new Intent(SocketService.ACTION_CONNECT_HOST);
                // The payload must be a JSON object with string fields ip and name; if either is
                // missing, the JSONException is logged and nothing is broadcast.
                JSONObject jsonObject = new JSONObject(new String(messageEvent.getData()));
                intent.putExtra("ip", jsonObject.getString("ip"));
                intent.putExtra("name", jsonObject.getString("name"));
                sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(messageEvent.getPath().equals(PATH_GET_HOST)) {
            List<ResSearchServerEntity> hosts = new ArrayList<>();
            try {
                // Broadcast must be enabled on the socket to send to a broadcast address; the
                // five-second timeout applies to each receive, so the loop ends once five seconds
                // pass with no packet.
                datagramSocket = new DatagramSocket();
                datagramSocket.setBroadcast(true);
                datagramSocket.setSoTimeout(5000);
                // Probes are sent from a separate thread so that replies arriving while probing is
                // still under way are already being read.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ByteArrayOutputStream baos;
                        DataOutputStream daos;
                        try {
                            baos = new ByteArrayOutputStream();
                            daos = new DataOutputStream(baos);
                            // Each probe is just SEARCH_TAG as a four-byte big-endian int.
                            daos.writeInt(SEARCH_TAG);
                            byte[] sendMSG = baos.toByteArray();
                            // Fifty probes spaced 50 ms apart take about 2.5 seconds, which is
                            // shorter than the receive timeout, so sending normally finishes
                            // before the loop can end.
                            for (int i = 0; i < 50; i++) {
                                datagramSocket.send(new DatagramPacket(sendMSG, sendMSG.length, InetAddress.getByName(MULTICAST_HOST), PORT));
                                Thread.sleep(50);
                            }
                            baos.close();
                            daos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                DatagramPacket datagramPacket;
                byte[] receiveData;
                ByteArrayInputStream bais;
                DataInputStream dais;
                int tag;
                int length;
                byte[] content;
                String jsonStr;
                ResSearchServerEntity resServerEntity;
                // Collect replies until the receive timeout ends the loop
                while (true) {
                    receiveData = new byte[RECEIVE_LENGTH];
                    datagramPacket = new DatagramPacket(receiveData, receiveData.length);
                    // Blocks until a packet arrives or the timeout throws SocketTimeoutException,
                    // which leaves the loop through the outer catch.
                    datagramSocket.receive(datagramPacket);
                    // A reply is an int tag, an int length and then that many bytes of JSON.
                    // getData returns the whole 1024-byte buffer, so after the two ints available
                    // is 1016 and length is checked against that.
                    bais = new ByteArrayInputStream(datagramPacket.getData());
                    dais = new DataInputStream(bais);
                    tag = dais.readInt();
                    if (tag == SEARCH_TAG) {
                        length = dais.readInt();
                        if (length < 0 || length > dais.available()) {
                            bais.close();
                            dais.close();
                            continue;
                        }
                        content = new byte[length];
                        if (dais.read(content) != -1) {
                            jsonStr = new String(content);
                            try {
                                resServerEntity = mapper.readValue(jsonStr, ResSearchServerEntity.class);
                            } catch (IOException e) {
                                // One unreadable reply is skipped; the other hosts still answer.
                                resServerEntity = null;
                            }
                            // Repeats are found through ResSearchServerEntity's equals, and
                            // replies that carry no IP address are left out.
                            if (resServerEntity != null && !hosts.contains(resServerEntity))
                                if (resServerEntity.getIpAddr() != null)
                                    hosts.add(resServerEntity);
                        }
                    }
                    bais.close();
                    dais.close();
                }
            } catch (Exception e) {
                // Reached on the timeout, or on any other failure. Either way, hosts found so far
                // are still sent.
                Log.e(TAG, "Read search message timeout!");
            } finally {
                // Runs whether the loop ended by timeout or by any other failure, so each request
                // releases its socket.
                datagramSocket.close();
            }

            // Sends {"hosts":[{"ip":...,"name":...}]} on PATH_GET_HOST, even when no host answered
            // and the array is empty.
            try {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (ResSearchServerEntity resServerEntity : hosts) {
                    JSONObject inner = new JSONObject();
                    inner.put("ip", resServerEntity.getIpAddr());
                    inner.put("name", resServerEntity.getServerName());
                    jsonArray.put(inner);
                }
                jsonObject.put("hosts", jsonArray);
                sendMessage(PATH_GET_HOST, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing while the client is not connected; otherwise the connected nodes are looked up
     * asynchronously and the UTF-8-independent default-charset bytes of msg go to each of them on
     * the given path.
     */
    private void sendMessage(final String path, final String msg) {
        if(mGoogleApiClient.isConnected()) {
            PendingResult<NodeApi.GetConnectedNodesResult> nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
            nodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                    for(Node node : getConnectedNodesResult.getNodes()) {
                        Log.e(TAG, "sendRemoteMessage:"+node.getDisplayName()+":"+path);
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                path, msg.getBytes());
                    }
                }
            });
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Log.v(TAG, "Peer Connected " + peer.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Log.v(TAG, "Peer Disconnected " + peer.getDisplayName());
    }
}
