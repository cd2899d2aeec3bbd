/*
 * Checks content moving between the two linked nodes. B sends a sealed message that A's operator
 * reads and accepts from its inbox. A publishes a share and mirrors it to B, where its public link
 * opens until A revokes it. The send endpoint's refusals are checked last. Items are followed
 * across nodes by envelopeId, or by snapshotId and shareToken.
 */
package com.eldanix.network;

import static com.eldanix.network.NetworkNodes.B;
import static com.eldanix.network.NetworkNodes.ok;
import static com.eldanix.network.NetworkNodes.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class NetworkTransferJobTest extends TwoNodes {

    /** B's operator seals a note to its confirmed contact A; A's operator finds it in the inbox and takes it. */
    @Test
    void sealedObjectTravelsToTheConfirmedNodeAndIsAccepted() throws Exception {
        String text = "Delivery plan " + System.nanoTime();
        // B's operator addresses A by B's contact id for A. The returned item carries the delivery
        // status and the envelopeId that names the item on A.
        JsonNode sent = ok(send(B, "POST", "/v1/network/send", NetworkNodes.admin(B), Map.of("contentType", "MESSAGE",
                "target", Map.of("contactId", NetworkNodes.contactOfA), "source", Map.of("text", text)))).path("item");
        assertEquals("DELIVERED", sent.path("status").asText(), sent.toString());

        String admin = NetworkNodes.admin(url(""));
        String envelope = sent.path("envelopeId").asText();
        // A's inbox is keyed by the same envelopeId. The item shows the original text, B's
        // organisation as sender, and status NEW until accepted.
        JsonNode item = ok(send(url(""), "GET", "/v1/network/inbox/" + envelope, admin, null)).path("item");
        assertEquals(text, item.path("content").path("text").asText(), item.toString());
        assertEquals("Beta Org", item.path("senderName").asText());
        assertEquals("NEW", item.path("status").asText());
        // Accepting moves the item from NEW to ACCEPTED, as the returned item shows.
        JsonNode taken = ok(send(url(""), "POST", "/v1/network/inbox/" + envelope + "/accept", admin, null)).path("item");
        assertEquals("ACCEPTED", taken.path("status").asText(), taken.toString());
    }

    /** A snapshot published at A is mirrored to B, opens there by its link, and is gone at A once revoked. */
    @Test
    void publishedShareIsMirroredAtTheNeighbour() throws Exception {
        String admin = NetworkNodes.admin(url(""));
        // Publishing returns two handles: snapshotId, used for the operator's mirror and revoke
        // calls, and shareToken, used in the public link.
        JsonNode share = ok(send(url(""), "POST", "/v1/network/shares/publish", admin, Map.of("sourceEntityType", "PAGE",
                "sourceEntityId", "price-list", "title", "Price list", "excerpt", "2027 prices")));
        String id = share.path("snapshotId").asText();
        String token = share.path("shareToken").asText();
        // Mirroring pushes the snapshot to B's host and reports delivered true.
        assertEquals(true, ok(send(url(""), "POST", "/v1/network/shares/" + id + "/mirror", admin, Map.of("mirrorHost", B)))
                .path("delivered").asBoolean());
        // The public link at B opens with no credential (null auth) and names A's organisation as
        // the source.
        JsonNode atB = ok(send(B, "GET", "/v1/network/shares/public/" + token, null, null));
        assertEquals("Price list", atB.path("title").asText(), atB.toString());
        assertEquals("Alpha Org", atB.path("sourceNodeName").asText());
        // Only A's card is signed, not the snapshot, so B does not hold the copy as signature-verified.
        JsonNode held = null;
        // Scans every mirror at B for this snapshotId; if several match, the last one wins.
        for (JsonNode m : ok(send(B, "GET", "/v1/network/shares/mirrors", NetworkNodes.admin(B), null)).path("mirrors")) {
            if (m.path("snapshotId").asText().equals(id)) held = m;
        }
        assertEquals("UNVERIFIED", held.path("verification").asText(), String.valueOf(held));
        // Revoking at A makes the public link on A (call targets A) answer 404.
        ok(send(url(""), "POST", "/v1/network/shares/" + id + "/revoke", admin, null));
        HttpAssert.status(404, call("GET", "/v1/network/shares/public/" + token, null, null));
    }

    @Test
    void sendingNeedsTheOperatorAKnownTypeAndARecipient() throws Exception {
        // nd_nobody never confirmed A, so this note has no confirmed recipient.
        Map<String, Object> note = Map.of("contentType", "MESSAGE", "target", Map.of("nodeId", "nd_nobody"), "source", Map.of("text", "hi"));
        // A signed-up non-operator gets 403 before the target matters.
        HttpAssert.status(403, call("POST", "/v1/network/send", signUp("Nosy"), note));
        String admin = NetworkNodes.admin(url(""));
        // PARCEL is no known content type, which is a 400.
        HttpAssert.status(400, send(url(""), "POST", "/v1/network/send", admin, Map.of("contentType", "PARCEL", "target", Map.of("nodeId", "nd_nobody"))));
        // A node that never confirmed us takes nothing without its receive code.
        HttpAssert.status(409, send(url(""), "POST", "/v1/network/send", admin, note));
        // Asks for a receive code valid for 5 minutes and one use; only its layers_rc_ prefix is
        // checked.
        JsonNode code = ok(send(url(""), "POST", "/v1/network/receive-codes", admin, Map.of("ttlMinutes", 5, "maxUses", 1)));
        assertEquals(true, code.path("code").asText().startsWith("layers_rc_"), code.toString());
    }
}
