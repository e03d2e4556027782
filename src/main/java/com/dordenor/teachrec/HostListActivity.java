/*
 * Shows the hosts reported by the connected handheld in a watch list and hands the one the user
 * taps back to the caller. Once the Wearable client connects in onStart, onConnected registers
 * this activity as message listener and sends an empty "control/hosts" request to every connected
 * node. The reply on the same path carries JSON with a "hosts" array of name and ip objects, which
 * is parsed on the UI thread into HostEntity items for the Adapter. A tap puts that row's ip and
 * name into the result intent and finishes, and onStop removes the listener and disconnects, so
 * each return to the foreground asks for the list again.
 */
package com.dordenor.teachrec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostListActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MessageApi.MessageListener, WearableListView.ClickListener {

    private GoogleApiClient mClient;

    private TextView mEmptyView;

    protected String TAG = this.getClass().getName();

    private Adapter mAdapter;

    /**
     * One path serves both as the request sent from onConnected and as the key that recognises the
     * reply in onMessageReceived.
     */
    private static final String PATH_GET_HOST = "control/hosts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_list);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mEmptyView = (TextView) findViewById(R.id.empty_view);

        WearableListView listView = (WearableListView) findViewById(R.id.wearable_list);
        // The adapter starts with no rows and is filled only by setData when a host reply arrives.
        mAdapter = new Adapter(this);
        listView.setAdapter(mAdapter);
        // Taps go to onClick below, which reads the HostEntity stored as the tapped row's tag.
        listView.setClickListener(this);

        // The client is built here but connected in onStart; both connection callbacks come back
        // to this activity.
        mClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // connect() is asynchronous; the host request is only sent later from onConnected.
        if (mClient != null && !mClient.isConnected()) {
            mClient.connect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The listener is registered before the request goes out, so the reply, which arrives
        // through onMessageReceived, finds it in place.
        Wearable.MessageApi.addListener(mClient, this);
        sendMessage(PATH_GET_HOST, "");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mClient != null) {
            // The listener is removed before disconnecting, undoing what onConnected set up.
            Wearable.MessageApi.removeListener(mClient, this);
            mClient.disconnect();
        }
    }

    /**
     * Does nothing while the client is not connected; otherwise it asks for the connected nodes
     * asynchronously and sends the same path and payload to each of them, so with no nodes nothing
     * is sent. An empty msg becomes a zero-length payload.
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
                        Log.e(TAG, "sendMessage" + node.getDisplayName() + ":" + path);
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
        Log.e(TAG, "onMessageReceived" + messageEvent.getPath());
        // Messages on any other path are ignored here.
        if (messageEvent.getPath().equals(PATH_GET_HOST)) {
            final String data = new String(messageEvent.getData());
            // Views may only be touched on the UI thread; runOnUiThread runs the block at once
            // when already there and posts it otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The expected shape is {"hosts":[{"name":"...","ip":"..."}]}; a missing
                        // key or malformed text throws JSONException, handled below.
                        JSONObject object = new JSONObject(data);
                        JSONArray array = object.getJSONArray("hosts");
                        // A new list is built on every reply and replaces the adapter's list, so
                        // hosts from an earlier reply do not linger.
                        List<HostEntity> hostList = new ArrayList<HostEntity>();
                        for (int i = 0; i < array.length(); i++) {
                            HostEntity host = new HostEntity();
                            JSONObject json = (JSONObject) array.get(i);
                            host.name = json.getString("name");
                            host.ip = json.getString("ip");
                            hostList.add(host);
                        }
                        mAdapter.setData(hostList);
                        // An empty array such as {"hosts":[]} gives zero rows plus the no-server
                        // text.
                        if (hostList.size() == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                            mEmptyView.setText(getString(R.string.no_server_found));
                        } else {
                            mEmptyView.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a parse error setData is never reached, so the adapter keeps its
                        // previous rows while the same no-server text is shown.
                        mEmptyView.setVisibility(View.VISIBLE);
                        mEmptyView.setText(getString(R.string.no_server_found));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        Intent result = new Intent();
        // The tag was set in onBindViewHolder; the "ip" and "name" extras are the keys
        // MainActivity.onActivityResult reads back.
        HostEntity entity = (HostEntity) viewHolder.itemView.getTag();
        result.putExtra("ip", entity.ip);
        result.putExtra("name", entity.name);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onTopEmptyRegionClick() {

    }

    class HostEntity {
        public String name;
        public String ip;
    }


    /**
     * Static, so it holds its own Context; setData swaps the list reference rather than copying
     * the elements.
     */
    private static final class Adapter extends WearableListView.Adapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        List<HostEntity> hosts = new ArrayList<HostEntity>();

        private Adapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public void setData(List<HostEntity> hosts) {
            this.hosts = hosts;
            // Every row is rebound against the new list.
            notifyDataSetChanged();
        }

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without a parent, so the root's layout_ attributes get no parent
            // LayoutParams.
            return new WearableListView.ViewHolder(
                    mInflater.inflate(R.layout.view_host_item, null));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            TextView name = (TextView) holder.itemView.findViewById(R.id.name);
            TextView ip = (TextView) holder.itemView.findViewById(R.id.ip);
            name.setText(hosts.get(position).name);
            ip.setText(hosts.get(position).ip);
            // Storing the entity as the tag is what lets onClick recover the tapped host.
            holder.itemView.setTag(hosts.get(position));
        }

        @Override
        public int getItemCount() {
            return hosts.size();
        }
    }
}
