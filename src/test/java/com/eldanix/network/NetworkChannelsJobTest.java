/*
 * Tests channels that span two organisations, between the tests' own node A and node B set up by
 * TwoNodes. A user on A resolves a user of B by e-mail, keeps them as a contact and invites that
 * contact into a new channel. On B, the invitation appears under B's own channel id, and the
 * invitee accepts it there. A then lists the invitee as an active member, and a post made at A can
 * be read at B.
 */
package com.eldanix.network;

import static com.eldanix.network.NetworkNodes.B;
import static com.eldanix.network.NetworkNodes.asUser;
import static com.eldanix.network.NetworkNodes.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class NetworkChannelsJobTest extends TwoNodes {

    /** A channel made at A takes a member from B, who accepts it there and reads A's post. */
    @Test
    void crossOrganisationChannelInvitesAcceptsAndCarriesPosts() throws Exception {
        String anna = signUp("Anna");
        // signUpAtB returns the token and then the e-mail, and the e-mail serves as the resolve
        // query.
        String[] boris = NetworkNodes.signUpAtB("Boris");
        JsonNode match = json(call("GET", "/v1/network/users/resolve?query=" + boris[1] + "&nodeId=" + NetworkNodes.nodeB, anna, null))
                .path("matches").path(0);
        // The saved contact's id is what the members call takes, not the remote reference itself.
        String kept = json(call("POST", "/v1/network/users/contacts", anna, Map.of("nodeId", NetworkNodes.nodeB,
                "remoteUserRef", match.path("remoteUserRef").asText(), "displayName", "Boris"))).path("contact").path("id").asText();

        JsonNode channel = json(call("POST", "/v1/network/channels", anna, Map.of("name", "Joint ops", "description", "shared")));
        assertEquals("OWNER", channel.path("role").asText(), channel.toString());
        String id = channel.path("id").asText();
        // Until B's user accepts, the member stays INVITED.
        JsonNode member = json(call("POST", "/v1/network/channels/" + id + "/members", anna, Map.of("networkUserContactId", kept)));
        assertEquals("INVITED", member.path("member").path("state").asText(), member.toString());

        // path(0) relies on the new account at B having this invitation as its first channel.
        JsonNode invited = ok(asUser(B, "GET", "/v1/network/channels", boris[0], null)).path("channels").path(0);
        assertEquals("Joint ops", invited.path("name").asText(), invited.toString());
        assertEquals("INVITED", invited.path("state").asText());
        // Every call at B uses B's id for the channel, read from B's list, and never A's id.
        String mirror = invited.path("id").asText();
        assertEquals("ACTIVE", ok(asUser(B, "POST", "/v1/network/channels/" + mirror + "/accept", boris[0], null)).path("state").asText());

        // The flag is OR-ed over all members, so the order of the list does not matter, and the
        // check passes only if the member is both named Boris and ACTIVE.
        boolean joined = false;
        for (JsonNode m : json(call("GET", "/v1/network/channels/" + id, anna, null)).path("members")) {
            joined |= "Boris".equals(m.path("displayName").asText()) && "ACTIVE".equals(m.path("state").asText());
        }
        assertTrue(joined, "Boris is not an active member at A");
        assertEquals(200, call("POST", "/v1/network/channels/" + id + "/messages", anna, Map.of("text", "Первый пост")).statusCode());
        // The post is read at B through the mirror id, with B's token.
        JsonNode posts = ok(asUser(B, "GET", "/v1/network/channels/" + mirror + "/messages", boris[0], null)).path("messages");
        assertEquals("Первый пост", posts.path(0).path("message").asText(), posts.toString());
        assertEquals("Anna", posts.path(0).path("senderName").asText());
    }

    @Test
    void channelNeedsANameAndAMemberNeedsAnAddress() throws Exception {
        String anna = signUp("Anna");
        // Without a name the channel is refused.
        HttpAssert.status(400, call("POST", "/v1/network/channels", anna, Map.of("description", "no name")));
        String id = json(call("POST", "/v1/network/channels", anna, Map.of("name", "Solo"))).path("id").asText();
        // A member given only a remoteUserRef, without networkUserContactId, is refused with 400.
        HttpAssert.status(400, call("POST", "/v1/network/channels/" + id + "/members", anna, Map.of("remoteUserRef", "user:x")));
    }
}
