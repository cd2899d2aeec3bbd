package com.eldanix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** The "Join" letter of a contact invite: mailed by a confirmed user, its token makes both contacts. */
class ContactInviteLetterJobTest extends MailSupport {

    @Test
    void inviteLetterGoesOutAndItsTokenLinksBoth() throws Exception {
        String[] inviter = confirmedUser("Lena");
        String friend = "friend-" + java.util.UUID.randomUUID().toString().substring(0, 8) + "@example.com";

        JsonNode invite = ok(call("POST", "/v1/me/invitations/email", inviter[1], Map.of("email", friend)));
        assertEquals("SENT", invite.path("status").asText(), invite.toString());
        String token = find(letterTo(friend, "contact_invite="), "contact_invite=([A-Za-z0-9_\\-]+\\.[A-Za-z0-9_\\-]+)");

        // The token binds the inviter: they cannot accept their own letter, and a forged one is refused.
        assertEquals("SELF", json(call("POST", "/v1/me/contacts/invite/accept", inviter[1], Map.of("token", token)))
                .path("result").asText());
        assertEquals(422, call("POST", "/v1/me/contacts/invite/accept", inviter[1],
                Map.of("token", token.substring(0, token.length() - 2) + "AA")).statusCode());

        String joined = ok(call("POST", "/v1/register", null, Map.of("email", friend, "password", "Secret#Pass123",
                "name", "Friend"))).path("accessToken").asText();
        assertEquals("ADDED", ok(call("POST", "/v1/me/contacts/invite/accept", joined, Map.of("token", token)))
                .path("result").asText());
        assertEquals("ALREADY", ok(call("POST", "/v1/me/contacts/invite/accept", joined, Map.of("token", token)))
                .path("result").asText());
    }

    @Test
    void inviteThatCouldNotBeSentStillGivesItsLink() throws Exception {
        String[] inviter = confirmedUser("Mark");
        // The address passes the form check, but the mail library refuses it, so the letter is not sent.
        JsonNode invite = ok(call("POST", "/v1/me/invitations/email", inviter[1],
                Map.of("email", "no..dot-" + java.util.UUID.randomUUID().toString().substring(0, 8) + "@example.com")));
        assertEquals(false, invite.path("sent").asBoolean(), invite.toString());
        assertTrue(invite.path("inviteLink").asText().contains("contact_invite="), invite.toString());
    }
}
