/*
 * Exercises contact requests and blocks between fresh accounts over HTTP: sending, listing
 * incoming requests, accepting, blocking and unblocking. It also covers the refusals for self,
 * malformed, unknown and repeated targets. Users are addressed by the id read from their own
 * profile, while a request is accepted by the contact record's own id.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class ContactsJobTest extends ServerJobTest {

    /**
     * Reads the account's user id from its own profile; the contact and block endpoints take this
     * id, not the token.
     */
    private String id(String token) throws Exception {
        return json(call("GET", "/v1/profile/me", token, null)).path("id").asText();
    }

    @Test
    void personRequestsContactOtherAcceptsThenBlocks() throws Exception {
        String ann = signUp("Ann");
        String ben = signUp("Ben");
        String annId = id(ann);
        String benId = id(ben);
        assertEquals(201, call("POST", "/v1/me/contacts/requests", ben, Map.of("linkedUserId", annId)).statusCode());
        JsonNode incoming = json(call("GET", "/v1/me/contacts/requests", ann, null));
        assertEquals(1, incoming.size());
        // The incoming entry names the requester in linkedUserId, and its own id is what the
        // accept call takes.
        assertEquals(benId, incoming.get(0).path("linkedUserId").asText());
        String contactId = incoming.get(0).path("id").asText();
        assertEquals(200, call("POST", "/v1/me/contacts/requests/" + contactId + "/accept", ann, null).statusCode());
        JsonNode bens = json(call("GET", "/v1/me/contacts", ben, null));
        // After Ann accepts, the contact also appears on Ben's side, checked by finding Ann's id
        // anywhere in the JSON.
        assertTrue(bens.toString().contains(annId), bens.toString());

        assertEquals(201, call("POST", "/v1/me/blocks", ann, Map.of("linkedUserId", benId)).statusCode());
        assertEquals(benId, json(call("GET", "/v1/me/blocks", ann, null)).get(0).path("userId").asText());
        // Unblocking is addressed by the blocked user's id, not a block record id, and leaves the
        // list empty.
        assertEquals(204, call("DELETE", "/v1/me/blocks/" + benId, ann, null).statusCode());
        assertEquals(0, json(call("GET", "/v1/me/blocks", ann, null)).size());
    }

    @Test
    void requestRulesSelfUnknownAndDuplicate() throws Exception {
        String a = signUp("Cid");
        String b = signUp("Dan");
        String aId = id(a);
        assertEquals("ERR_SELF_CONTACT", json(call("POST", "/v1/me/contacts/requests", a, Map.of("linkedUserId", aId))).path("code").asText());
        // A value that is not a UUID fails validation, while a well-formed but unknown UUID gives
        // 404.
        assertEquals("ERR_VALIDATION", json(call("POST", "/v1/me/contacts/requests", a, Map.of("linkedUserId", "nope"))).path("code").asText());
        assertEquals(404, call("POST", "/v1/me/contacts/requests", a,
                Map.of("linkedUserId", java.util.UUID.randomUUID().toString())).statusCode());
        assertEquals(201, call("POST", "/v1/me/contacts/requests", b, Map.of("linkedUserId", aId)).statusCode());
        // Repeating the same pending request gives 409.
        assertEquals(409, call("POST", "/v1/me/contacts/requests", b, Map.of("linkedUserId", aId)).statusCode());
    }

    @Test
    void requestFromABlockedPersonLeavesTheBlock() throws Exception {
        String eve = signUp("Eve");
        String fay = signUp("Fay");
        String fayId = id(fay);
        assertEquals(201, call("POST", "/v1/me/blocks", eve, Map.of("linkedUserId", fayId)).statusCode());
        // The status of this request is left unchecked; the test only asserts that Eve's block on
        // Fay survives it.
        call("POST", "/v1/me/contacts/requests", fay, Map.of("linkedUserId", id(eve)));
        assertEquals(fayId, json(call("GET", "/v1/me/blocks", eve, null)).path(0).path("userId").asText());
    }

}
