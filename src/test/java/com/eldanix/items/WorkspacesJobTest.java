/*
 * Checks workspace membership, invite links, first-week progress and workspace API tokens over
 * HTTP, with fresh users from the ItemsJobs sign-up helpers in each test. Membership is tested by
 * searching the serialised workspace list for the workspace id. An invite link is created by the
 * owner, previewed without any token and joined by a second user. A revoked or unknown token
 * answers 410. Progress moves only through telemetry events. A read-scoped API token can read the
 * item tree but not create a workspace, and it stops working once deleted.
 */
package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job workspaces: create and list workspaces, invite a member by link, first-week progress, workspace API tokens. */
class WorkspacesJobTest extends ItemsJobs {

    @Test
    void createListAndJoinByInviteLink() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Team A");
        assertTrue(json(call("GET", "/v1/workspaces", alice, null)).toString().contains(ws));

        JsonNode link = json(call("POST", "/v1/invite-links/workspaces/" + ws, alice, Map.of()));
        String token = link.path("token").asText();
        assertEquals("ACTIVE", link.path("status").asText());
        // A null token: the preview route answers without any sign-in.
        JsonNode preview = json(call("GET", "/v1/invite-links/public/" + token, null, null));
        assertEquals("Team A", preview.path("workspaceName").asText());

        String bob = signUp("Bob");
        // Bob's list is checked before the join so that the join itself is shown to grant
        // membership.
        assertFalse(json(call("GET", "/v1/workspaces", bob, null)).toString().contains(ws));
        JsonNode joined = json(call("POST", "/v1/invite-links/" + token + "/join", bob, null));
        assertEquals(ws, joined.path("workspaceId").asText());
        assertTrue(json(call("GET", "/v1/workspaces", bob, null)).toString().contains(ws));
    }

    @Test
    void blankNameAndUnknownInviteAreRefused() throws Exception {
        String alice = signUp("Alice");
        assertEquals(400, call("POST", "/v1/workspaces", alice, Map.of("workspaceName", "")).statusCode());
        HttpResponse<String> bad = call("POST", "/v1/invite-links/no-such-token/join", alice, null);
        // An unknown token answers 410, the same status as a revoked link; the body is passed as
        // the failure message.
        assertEquals(410, bad.statusCode(), bad.body());
    }

    @Test
    void revokedInviteLinkNoLongerAdmits() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Closed");
        String token = json(call("POST", "/v1/invite-links/workspaces/" + ws, alice, Map.of())).path("token").asText();
        assertEquals(200, call("POST", "/v1/invite-links/workspaces/" + ws + "/" + token + "/revoke", alice, null).statusCode());
        String bob = signUp("Bob");
        assertEquals(410, call("POST", "/v1/invite-links/" + token + "/join", bob, null).statusCode());
        assertFalse(json(call("GET", "/v1/workspaces", bob, null)).toString().contains(ws));
    }

    @Test
    void firstWeekProgressFollowsClientEvents() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "New team");
        String progress = "/v1/workspaces/" + ws + "/first-week";
        assertEquals(0, json(call("GET", progress, alice, null)).path("completed").asInt());
        // The telemetry call's own answer is not checked; its effect is seen only through the
        // progress route.
        call("POST", "/v1/telemetry/events", alice, Map.of("type", "first_drive_upload", "data", Map.of("workspaceId", ws)));
        JsonNode p = json(call("GET", progress, alice, null));
        assertTrue(p.path("steps").path("first_drive_upload").asBoolean(), p.toString());
        // One upload event yields 2 completed steps, because creating the team is counted together
        // with it.
        assertEquals(2, p.path("completed").asInt(), "the team counts as created with its first step");
        // A signed-in user who is not a member is refused the progress with 403.
        assertEquals(403, call("GET", progress, signUp("Bob"), null).statusCode());
    }

    @Test
    void readOnlyApiTokenReadsUntilRevoked() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Api");
        String tokens = "/v1/workspaces/" + ws + "/api-tokens";
        // The scopes are given as the single string "read", with a 30-day expiry.
        JsonNode created = json(call("POST", tokens, alice, Map.of("name", "ci", "scopes", "read", "expiresInDays", 30)));
        String apiToken = created.path("token").asText();
        assertTrue(apiToken.startsWith("layers_ws_"), created.toString());
        assertTrue(call("GET", tokens, alice, null).body().contains(created.path("id").asText()));
        String tree = "/v1/items/tree/" + ws + "?parentType=WORKSPACE";
        // The API token goes where call takes a user token, and it is accepted for reading the
        // workspace tree.
        assertEquals(200, call("GET", tree, apiToken, null).statusCode());
        assertEquals(403, call("POST", "/v1/workspaces", apiToken, Map.of("workspaceName", "Other")).statusCode(),
                "a read scope cannot write");
        // Mallory, who is not a member, cannot mint tokens for Alice's workspace.
        assertEquals(403, call("POST", tokens, signUp("Mallory"), Map.of("name", "x", "scopes", "read")).statusCode());

        assertEquals(204, call("DELETE", tokens + "/" + created.path("id").asText(), alice, null).statusCode());
        // After the 204 delete, any status from 400 up is accepted, since the revoked token may be
        // refused as 401 or 403.
        assertTrue(call("GET", tree, apiToken, null).statusCode() >= 400, "a revoked token signs nobody in");
    }
}
