/*
 * Tests knowledge gossip between node A and its neighbour B. The first test waits for A's worker
 * to pull from B, then looks for a claim of A among B's claims. The second test sends snapshots
 * that are tampered with or incomplete, and checks that an ordinary user cannot see A's peers.
 */
package com.eldanix.network;

import static com.eldanix.network.NetworkNodes.B;
import static com.eldanix.network.NetworkNodes.ok;
import static com.eldanix.network.NetworkNodes.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

class NetworkKnowledgeJobTest extends TwoNodes {

    /** The gossip worker announces A's claim to its neighbour B and pulls B's signed snapshot. */
    @Test
    void neighboursExchangeClaimsAndSnapshots() throws Exception {
        // The wait polls up to 60 times at 500 ms, so it gives up after about 30 seconds.
        NetworkNodes.awaitPullFromB(url(""), NetworkNodes.admin(url("")));
        boolean claimed = false;
        for (JsonNode c : ok(send(B, "GET", "/v1/network/knowledge/claims", null, null)).path("claims")) {
            // A claim counts if its publisherNodeId is A, or if A's node id appears anywhere in
            // its JSON text.
            claimed |= NetworkNodes.nodeA.equals(c.path("publisherNodeId").asText()) || c.toString().contains(NetworkNodes.nodeA);
        }
        assertTrue(claimed, "B holds no claim of A");
    }

    @Test
    void snapshotThatDoesNotMatchItsSignatureIsRefused() throws Exception {
        JsonNode own = ok(send(B, "GET", "/v1/network/knowledge/snapshots/latest", null, null));
        ((ObjectNode) own.path("snapshot")).put("epoch", 999);
        HttpAssert.status(422, call("POST", "/v1/network/knowledge/snapshots", null, own));
        // A body holding only a signature, with no snapshot, is malformed and gets 400.
        HttpAssert.status(400, call("POST", "/v1/network/knowledge/snapshots", null, Map.of("signature", "x")));
        HttpAssert.status(403, call("GET", "/v1/network/knowledge/peers", signUp("Nosy"), null));
    }
}
