/*
 * Checks node identity and the directory between node A and node B. A verifies B's signed card,
 * rejects the same card once a field is edited, and finds B in its directory through the neighbour
 * feed. The second test lets only A's operator add neighbours or edit A's presence card, and shows
 * an edit on the public card.
 */
package com.eldanix.network;

import static com.eldanix.network.NetworkNodes.B;
import static com.eldanix.network.NetworkNodes.ok;
import static com.eldanix.network.NetworkNodes.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

class NetworkIdentityJobTest extends TwoNodes {

    @Test
    void nodeChecksAnotherNodesCardAndListsItFromItsNeighbour() throws Exception {
        // B's identity carries its name, the card and the card's signature.
        JsonNode id = ok(send(B, "GET", "/v1/node/identity", null, null));
        assertEquals("Beta Org", id.path("name").asText());
        // Verification runs on A with no user token.
        JsonNode good = json(call("POST", "/v1/node/verify", null,
                Map.of("nodeCard", id.path("card"), "signature", id.path("signature").asText())));
        assertTrue(good.path("valid").asBoolean(), good.toString());
        assertEquals(NetworkNodes.nodeB, good.path("nodeId").asText());

        ((ObjectNode) id.path("card")).put("name", "Mallory Org");
        JsonNode forged = json(call("POST", "/v1/node/verify", null,
                Map.of("nodeCard", id.path("card"), "signature", id.path("signature").asText())));
        assertFalse(forged.path("valid").asBoolean());
        // The exact reason string is part of the expected answer.
        assertEquals("signature does not match the card", forged.path("reason").asText());

        // The neighbour's published feed reached A's directory, verified.
        JsonNode card = json(call("GET", "/v1/network/directory/card/beta", null, null));
        assertEquals(NetworkNodes.nodeB, card.path("nodeId").asText(), card.toString());
        assertEquals("SELF_VERIFIED", card.path("verification").asText(), card.toString());
        JsonNode found = json(call("POST", "/v1/network/directory/search", null, Map.of("query", "Beta")));
        assertEquals(NetworkNodes.nodeB, found.path("organizations").path(0).path("nodeId").asText(), found.toString());
    }

    @Test
    void onlyTheOperatorChangesThePresenceCardAndNeighbours() throws Exception {
        // Only the operator adds neighbours, so an ordinary user gets 403.
        assertEquals(403, call("POST", "/v1/network/directory/hosts", signUp("Nosy"), Map.of("baseUrl", B)).statusCode());
        String admin = NetworkNodes.admin(url(""));
        // EVERYWHERE is not an accepted visibility, so it is refused with 400.
        assertEquals(400, send(url(""), "PUT", "/v1/network/node/visibility", admin, Map.of("visibility", "EVERYWHERE")).statusCode());
        JsonNode edited = ok(send(url(""), "PUT", "/v1/network/node/presence-card", admin,
                Map.of("displayName", "Alpha Org", "description", "Logistics in the north")));
        assertEquals("Logistics in the north", edited.path("card").path("description").asText());
        // Read without a token, the card shows the edit and is marked published.
        JsonNode card = json(call("GET", "/v1/network/node/presence-card", null, null));
        assertEquals("Logistics in the north", card.path("card").path("description").asText());
        assertTrue(card.path("published").asBoolean(), card.toString());
    }
}
