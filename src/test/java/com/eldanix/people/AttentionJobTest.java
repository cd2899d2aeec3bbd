/*
 * Checks the attention inbox. Sharing a page with a person puts an ACL_CHANGED item in that
 * person's inbox, which they may acknowledge, dismiss or resolve. A pulse counts each account's
 * own changes. sharedPageFact builds the shared fact that two of the tests start from.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class AttentionJobTest extends ServerJobTest {

    /** Alice shares a page with Bob; Bob's attention inbox gets the access change. Returns {bob token, fact id}. */
    private String[] sharedPageFact() throws Exception {
        String alice = signUp("Sharer");
        String bob = signUp("Viewer");
        String bobId = json(call("GET", "/v1/profile/me", bob, null)).path("id").asText();
        // The page goes into Alice's first listed workspace.
        String ws = json(call("GET", "/v1/workspaces", alice, null)).get(0).path("workspaceId").asText();
        String page = json(call("POST", "/v1/pages", alice, Map.of("title", "Plan", "workspaceId", ws, "content", "hi")))
                .path("id").asText();
        assertEquals(200, call("POST", "/v1/access/permissions", alice, Map.of("workspaceItemId", page, "userId", bobId,
                "accessRight", "VIEW", "accessType", "PRIVATE")).statusCode());
        // Bob's snapshot must hold exactly one item, the permission change pointing at the new
        // page.
        JsonNode info = json(call("GET", "/v1/attention/snapshot", bob, null)).path("inboxInfo");
        assertEquals(1, info.size(), info.toString());
        assertEquals("ACL_CHANGED", info.get(0).path("reasonType").asText());
        assertEquals(page, info.get(0).path("target").path("objectId").asText());
        // Index 2 holds Alice's token, which the ownership test uses.
        return new String[] {bob, info.get(0).path("id").asText(), alice};
    }

    @Test
    void personAcknowledgesThenDismissesAnAttentionItem() throws Exception {
        String[] f = sharedPageFact();
        // Acknowledging returns 204 and turns the item ACKED without removing it. Dismissing later
        // empties the inbox.
        assertEquals(204, call("POST", "/v1/attention/" + f[1] + "/ack", f[0], null).statusCode());
        assertEquals("ACKED", json(call("GET", "/v1/attention/snapshot", f[0], null)).path("inboxInfo").get(0).path("status").asText());
        assertEquals(204, call("POST", "/v1/attention/visit", f[0], null).statusCode());
        assertEquals(204, call("POST", "/v1/attention/" + f[1] + "/dismiss", f[0], null).statusCode());
        assertEquals(0, json(call("GET", "/v1/attention/snapshot", f[0], null)).path("inboxInfo").size());
    }

    @Test
    void onlyTheOwnerMayChangeAnItem() throws Exception {
        String[] f = sharedPageFact();
        // Alice, who shared the page but does not own the item, gets 400 rather than 403. An
        // unknown item id is also a 400.
        assertEquals(400, call("POST", "/v1/attention/" + f[1] + "/resolve", f[2], null).statusCode());
        assertEquals(400, call("POST", "/v1/attention/" + java.util.UUID.randomUUID() + "/ack", f[0], null).statusCode());
        // Bob's resolve succeeds and removes the item from his inbox.
        assertEquals(204, call("POST", "/v1/attention/" + f[1] + "/resolve", f[0], null).statusCode());
        assertEquals(0, json(call("GET", "/v1/attention/snapshot", f[0], null)).path("inboxInfo").size());
    }

    @Test
    void theOverallPulseCountsChangesInOnesOwnWorkspacesOnly() throws Exception {
        String quiet = signUp("Quiet");
        // Both accounts record a visit before anything is created.
        assertEquals(204, call("POST", "/v1/attention/visit", quiet, null).statusCode());
        String busy = signUp("Busy");
        assertEquals(204, call("POST", "/v1/attention/visit", busy, null).statusCode());
        String ws = json(call("GET", "/v1/workspaces", busy, null)).get(0).path("workspaceId").asText();
        assertEquals(201, call("POST", "/v1/pages", busy, Map.of("title", "Elsewhere", "workspaceId", ws, "content", "hi"))
                .statusCode());
        long busyChanges = 0;
        // Polls up to 50 times, 200 ms apart (about 10 s), until busy's count is non-zero. The
        // sleep sits in the update clause, so it also runs once after the read that ends the loop.
        for (int i = 0; i < 50 && busyChanges == 0; i++, Thread.sleep(200)) {
            busyChanges = json(call("GET", "/v1/attention/snapshot", busy, null)).path("pulse").path("changesCount").asLong();
        }
        assertTrue(busyChanges > 0, "the page shows in its author's pulse");
        // Quiet's count stays 0, although busy created a page during the same time.
        assertEquals(0, json(call("GET", "/v1/attention/snapshot", quiet, null)).path("pulse").path("changesCount").asLong(),
                "another account's page is no change of this one's");
    }
}
