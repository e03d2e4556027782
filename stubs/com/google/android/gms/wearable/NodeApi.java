/*
 * A small stand-in for Google Play services' wearable NodeApi
 * (com.google.android.gms:play-services-wearable), written for this project because the real client
 * needs the Google Play services app, which these machines lack. A client on the watch end (one
 * that has added a MessageListener) is the "watch" node and sees the "phone" node; every other
 * client is the "phone" node and sees the "watch" node.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public final class NodeApi {

    static final Node PHONE = new Node("phone", "Phone");
    static final Node WATCH = new Node("watch", "Watch");

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        Node other = Wearable.MessageApi.isWatchEnd(client) ? PHONE : WATCH;
        return new PendingResult<>(new GetConnectedNodesResult(Collections.singletonList(other)));
    }

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        Node local = Wearable.MessageApi.isWatchEnd(client) ? WATCH : PHONE;
        return new PendingResult<>(new GetLocalNodeResult(local));
    }

    public static final class GetConnectedNodesResult {

        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }

    public static final class GetLocalNodeResult {

        private final Node mNode;

        GetLocalNodeResult(Node node) {
            mNode = node;
        }

        public Node getNode() {
            return mNode;
        }
    }
}
