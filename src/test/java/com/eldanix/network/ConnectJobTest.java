/*
 * Drives the Connect endpoints of a workspace over HTTP, with each test starting from the
 * two-member workspace that workspaceOfTwo builds. The first test follows one match from start to
 * end. An offer and a need with the same label produce a recommendation. The introduction asked
 * from that recommendation stays hidden while only its sender wants it, and becomes MUTUAL and
 * revealed once the addressee accepts. The second test checks refusals: an unknown item kind, a
 * sender answering its own introduction, and an account outside the workspace.
 */
package com.eldanix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Connect: capability cards, recommendations and introductions by consent inside a workspace. */
class ConnectJobTest extends ServerJobTest {

    /**
     * Returns the creator's token, the joiner's token and the workspace id, in that order, and
     * callers read them by index 0, 1 and 2.
     */
    private String[] workspaceOfTwo() throws Exception {
        String olga = signUp("Olga");
        String pavel = signUp("Pavel");
        String ws = json(call("POST", "/v1/workspaces", olga, Map.of("workspaceName", "Guild"))).path("workspaceId").asText();
        String link = json(call("POST", "/v1/invite-links/workspaces/" + ws, olga, Map.of())).path("token").asText();
        // The join is asserted here so that a failed join shows up at this line and not as a
        // puzzling empty recommendation list later.
        assertEquals(200, call("POST", "/v1/invite-links/" + link + "/join", pavel, null).statusCode());
        return new String[] {olga, pavel, ws};
    }

    @Test
    void needMeetsOfferAndTheIntroductionIsRevealedOnlyWhenBothAgree() throws Exception {
        String[] w = workspaceOfTwo();
        String olga = w[0], pavel = w[1], ws = w[2];
        // An item the owner adds to its own card comes back as CONFIRMED straight away.
        assertEquals("CONFIRMED", json(call("POST", "/v1/workspaces/" + ws + "/connect/profile/me/items", olga,
                Map.of("kind", "OFFER", "label", "cold-chain logistics"))).path("status").asText());
        // The label matches the offer's label exactly, which is what the recommendation below is
        // expected to pair.
        call("POST", "/v1/workspaces/" + ws + "/connect/profile/me/items", pavel, Map.of("kind", "NEED", "label", "cold-chain logistics"));

        // path(0) is a missing node if nothing matched, so the next assertion fails and prints
        // rec.
        JsonNode rec = json(call("GET", "/v1/workspaces/" + ws + "/connect/recommendations", pavel, null)).path("recommendations").path(0);
        assertEquals("cold-chain logistics", rec.path("theyCanHelpWith").path(0).asText(), rec.toString());
        // The target subject id comes from the recommendation, so the second user never needs the
        // first user's id.
        JsonNode intro = json(call("POST", "/v1/workspaces/" + ws + "/connect/introductions", pavel,
                Map.of("toSubjectId", rec.path("subjectId").asText(), "grounds", "cold chain")));
        assertEquals("A_INTERESTED", intro.path("status").asText(), intro.toString());
        assertFalse(intro.path("revealed").asBoolean());

        // The addressee sees the same introduction id under pending before answering.
        JsonNode inbox = json(call("GET", "/v1/workspaces/" + ws + "/connect/introductions/inbox", olga, null));
        assertEquals(intro.path("id").asText(), inbox.path("pending").path(0).path("id").asText(), inbox.toString());
        // Answering is addressed by introduction id alone, outside the workspace path.
        JsonNode answered = json(call("POST", "/v1/connect/introductions/" + intro.path("id").asText() + "/respond", olga, Map.of("accept", true)));
        assertEquals("MUTUAL", answered.path("status").asText(), answered.toString());
        assertTrue(answered.path("revealed").asBoolean());
    }

    @Test
    void onlyKnownKindsOnlyTheAddresseeAnswersAndOutsidersSeeNothing() throws Exception {
        String[] w = workspaceOfTwo();
        String olga = w[0], pavel = w[1], ws = w[2];
        // GIFT is not one of the accepted kinds, so the request is refused with 400.
        assertEquals(400, call("POST", "/v1/workspaces/" + ws + "/connect/profile/me/items", olga, Map.of("kind", "GIFT", "label", "x")).statusCode());
        // The addressee's subjectId is read from her own profile, because without items there may
        // be no recommendation to take it from.
        String olgaId = json(call("GET", "/v1/workspaces/" + ws + "/connect/profile/me", olga, null)).path("subjectId").asText();
        String id = json(call("POST", "/v1/workspaces/" + ws + "/connect/introductions", pavel, Map.of("toSubjectId", olgaId))).path("id").asText();
        // Only the addressee may answer, so the sender gets 403.
        assertEquals(403, call("POST", "/v1/connect/introductions/" + id + "/respond", pavel, Map.of("accept", true)).statusCode());
        // A fresh account that never joined the workspace is refused with 403.
        assertEquals(403, call("GET", "/v1/workspaces/" + ws + "/connect/recommendations", signUp("Stranger"), null).statusCode());
    }
}
