/*
 * Runs end-to-end HTTP checks of how node A (this server) and node B reach each other once
 * TwoNodes has linked them before each test. A is driven through call, or through send with
 * url(""), and B through send or asUser with B's base address. Every check reads the other side's
 * API, so each result crosses the nodes. The tests cover an operator message to B's front door, a
 * person at A finding, keeping and messaging a person at B, and the refusals around resolving
 * people, adding contacts and deciding requests.
 */
package com.eldanix.network;

import static com.eldanix.network.NetworkNodes.B;
import static com.eldanix.network.NetworkNodes.asUser;
import static com.eldanix.network.NetworkNodes.ok;
import static com.eldanix.network.NetworkNodes.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class NetworkPeopleJobTest extends TwoNodes {

    /** A person finds a colleague of the confirmed organisation by e-mail, keeps them and writes; it lands at B. */
    @Test
    void personFindsSomeoneAtTheOtherOrganisationAndWritesToThem() throws Exception {
        // The operator credential for A, from NetworkNodes.admin with A's own base address. It is
        // the bearer for every operator call on A in this test.
        String admin = NetworkNodes.admin(url(""));
        // contactOfB is A's record of B and contactOfA is B's record of A. Both must read
        // MUTUAL_CONFIRMED. The record's JSON is the failure message, so a wrong status shows the
        // whole contact.
        JsonNode contact = ok(send(url(""), "GET", "/v1/network/contacts/" + NetworkNodes.contactOfB, admin, null)).path("contact");
        assertEquals("MUTUAL_CONFIRMED", contact.path("status").asText(), contact.toString());
        JsonNode back = ok(send(B, "GET", "/v1/network/contacts/" + NetworkNodes.contactOfA, NetworkNodes.admin(B), null));
        assertEquals("MUTUAL_CONFIRMED", back.path("contact").path("status").asText());
        // The operator writes to the other organisation's front door; it lands in B's reception inbox.
        String note = "Front desk, hello " + System.nanoTime();
        // The nanoTime suffix makes the note unique, so the substring check on B's inbox cannot
        // match a message left by an earlier test.
        assertEquals("DELIVERED", ok(send(url(""), "POST", "/v1/network/actions/message", admin,
                Map.of("nodeId", NetworkNodes.nodeB, "text", note))).path("deliveryStatus").asText());
        // The whole inbox JSON is searched as text, so the note's position or field name does not
        // matter.
        assertTrue(ok(send(B, "GET", "/v1/network/primary-contacts/inbox", NetworkNodes.admin(B), null)).toString().contains(note));

        // signUpAtB returns Boris's token at index 0 and his e-mail at index 1.
        String anna = signUp("Anna");
        String[] borisAccount = NetworkNodes.signUpAtB("Boris");
        String boris = borisAccount[0];
        String borisEmail = borisAccount[1];
        // Anna asks A to look Boris up by e-mail at node B. The first match carries the
        // remoteUserRef needed to keep him, and orgName reports B's organisation.
        JsonNode found = json(call("GET", "/v1/network/users/resolve?query=" + borisEmail + "&nodeId=" + NetworkNodes.nodeB, anna, null));
        JsonNode match = found.path("matches").path(0);
        assertEquals("Boris", match.path("displayName").asText(), found.toString());
        assertEquals("Beta Org", found.path("orgName").asText());

        // Keeping stores a personal contact at A from the remote reference. Its id, not Boris's
        // reference, keys the direct-message thread below.
        JsonNode kept = json(call("POST", "/v1/network/users/contacts", anna, Map.of("nodeId", NetworkNodes.nodeB,
                "remoteUserRef", match.path("remoteUserRef").asText(), "displayName", "Boris", "orgName", "Beta Org")));
        String keptId = kept.path("contact").path("id").asText();
        // Only the 200 is checked here; delivery is proved from B's side next.
        HttpAssert.status(200, call("POST", "/v1/network/users/dm/" + keptId + "/messages", anna, Map.of("text", "Привет, Борис")));

        // Boris never adds anyone, so his first contact is the one Anna's message made, carrying
        // her name and A's organisation.
        JsonNode atB = ok(asUser(B, "GET", "/v1/network/users/contacts", boris, null)).path("contacts").path(0);
        assertEquals("Anna", atB.path("displayName").asText(), atB.toString());
        assertEquals("Alpha Org", atB.path("orgName").asText());
        // The thread is fetched by B's own contact id. Its first message is Anna's text, flagged
        // remote because it came from the other node.
        JsonNode thread = ok(asUser(B, "GET", "/v1/network/users/dm/" + atB.path("id").asText(), boris, null));
        assertEquals("Привет, Борис", thread.path("messages").path(0).path("message").asText(), thread.toString());
        assertTrue(thread.path("messages").path(0).path("remote").asBoolean());
    }

    /** A front door whose label has a space takes the other organisation's message. */
    @Test
    void aFrontDoorWhoseLabelHasASpaceTakesMessages() throws Exception {
        // B's operator opens a second front door whose label contains a space and which accepts
        // MESSAGE actions.
        ok(send(B, "POST", "/v1/network/primary-contacts", NetworkNodes.admin(B), Map.of("label", "front desk",
                "displayName", "Front desk", "address", "desk@beta.example", "actions", List.of("MESSAGE"))));
        String admin = NetworkNodes.admin(url(""));
        // A refreshes its copy of B's card so that it lists the new front door before the door is
        // addressed by label.
        ok(send(url(""), "POST", "/v1/network/contacts/" + NetworkNodes.contactOfB + "/refresh-card", admin, null));
        String note = "Desk, hello " + System.nanoTime();
        // contactLabel selects the labelled front door, and the label is sent with its space as
        // is.
        JsonNode sent = ok(send(url(""), "POST", "/v1/network/actions/message", admin,
                Map.of("nodeId", NetworkNodes.nodeB, "contactLabel", "front desk", "text", note)));
        assertEquals("DELIVERED", sent.path("deliveryStatus").asText(), sent.toString());
        assertTrue(ok(send(B, "GET", "/v1/network/primary-contacts/inbox", NetworkNodes.admin(B), null)).toString().contains(note));
    }

    /**
     * Each call hits one refusal and is checked only by status code.
     */
    @Test
    void peopleAreSearchedOnlyAtConfirmedOrganisationsAndTheBookIsTheOperators() throws Exception {
        String anna = signUp("Anna");
        // nd_unknown is no confirmed contact, so resolving there is forbidden (403) rather than
        // not found.
        HttpAssert.status(403, call("GET", "/v1/network/users/resolve?query=x@y.z&nodeId=nd_unknown", anna, null));
        // %20 decodes to a single space, and that blank query is refused with 400.
        HttpAssert.status(400, call("GET", "/v1/network/users/resolve?query=%20&nodeId=" + NetworkNodes.nodeB, anna, null));
        // A signed-up person's token gets 401 on the operator's contact list.
        HttpAssert.status(401, call("GET", "/v1/network/contacts", anna, null));
        String admin = NetworkNodes.admin(url(""));
        HttpAssert.status(404, send(url(""), "POST", "/v1/network/contacts/add", admin, Map.of("handle", "no-such-node")));
        // Handing A its own address as the handle is a 400, while an unknown handle above is a
        // 404.
        HttpAssert.status(400, send(url(""), "POST", "/v1/network/contacts/add", admin, Map.of("handle", url(""))));
        // A request already decided cannot be decided again.
        JsonNode accepted = ok(send(B, "GET", "/v1/network/contact-requests?direction=INBOUND&status=ACCEPTED",
                NetworkNodes.admin(B), null)).path("requests").path(0);
        // The first ACCEPTED inbound request listed at B is declined again and must get 409.
        HttpAssert.status(409, send(B, "POST", "/v1/network/contact-requests/" + accepted.path("id").asText() + "/decline",
                NetworkNodes.admin(B), null));
    }
}
