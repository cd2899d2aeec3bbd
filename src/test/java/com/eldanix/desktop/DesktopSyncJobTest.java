/*
 * Drives the desktop program's sync through its test-utils endpoints and checks the results on the
 * server directly. Most tests start from an account already synced to the desktop. They make or
 * change a page on one side, ask for a manual sync, and then poll the other side until the change
 * appears, because the sync answers before the data lands. Other tests cover a deep sync refused
 * for a logged-out session, servers with no stored session, per-workspace download preferences,
 * and approval choices for queued downloads, which are kept per attachment.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Jobs desktop-sync and test-utils (desktop program): after sign-in the desktop program copies the
 * user's workspace, pulls what changes on the server and pushes what is made locally.
 */
class DesktopSyncJobTest extends DesktopJobs {

    @Test
    void copiesTheWorkspaceAndSyncsPagesBothWays() throws Exception {
        String email = desktopAccount();
        String token = syncedDesktop(email);
        String ws = json(call("GET", "/v1/me", token, null)).path("activeWorkspaceId").asText();
        String q = "?serverUrl=" + enc(server());
        // Waits until the desktop holds its copy of the active workspace before pages are added to
        // it.
        pollDesktop("/desktop/test-utils/workspace/" + ws, null, r -> r.statusCode() == 200);

        // The page is made on the server directly, so only a pull can bring it to the desktop.
        HttpResponse<String> made = call("POST", "/v1/pages/ui", token, Map.of("title", "From the server", "content", "srv",
                "plainText", "srv", "workspaceId", ws, "parentId", ws, "parentType", 1));
        assertEquals(201, made.statusCode(), made.body());
        String serverPage = json(made).path("id").asText();
        // 204 only means the sync was asked for, so the page is polled for rather than read once.
        assertEquals(204, desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null).statusCode());
        // The local copy exposes its text as contentText, while the server's copy uses content.
        JsonNode local = pollDesktop("/desktop/test-utils/page/" + serverPage, null, r -> r.statusCode() == 200);
        assertEquals("srv", local.path("contentText").asText(), local.toString());

        // The desktop accepts an id chosen by the client, so the same id can be looked up on the
        // server after the push.
        String localPage = UUID.randomUUID().toString();
        HttpResponse<String> created = desktop("POST", "/desktop/test-utils/local/page/create", null, Map.of("serverUrl", server(),
                "pageId", localPage, "workspaceId", ws, "parentType", "WORKSPACE", "title", "Made offline", "content", "offline text"));
        assertEquals(200, created.statusCode(), created.body());
        desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null);
        // onServer tries up to 50 times, 300 ms apart, about 15 seconds in all.
        HttpResponse<String> onServer = onServer(token, localPage, r -> r.statusCode() == 200);
        assertEquals("offline text", json(onServer).path("content").asText());

        // The local version is read so that the update and the delete can name the next versions:
        // with version 1, the update sends 2 and the delete sends 3.
        long version = json(desktop("GET", "/desktop/test-utils/page/" + localPage, null, null)).path("version").asLong();
        HttpResponse<String> updated = desktop("POST", "/desktop/test-utils/local/page/update", null, Map.of("serverUrl", server(),
                "pageId", localPage, "title", "Made offline", "content", "edited offline", "version", version + 1));
        assertEquals(200, updated.statusCode(), updated.body());
        desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null);
        // Waits on the content, not the status, since the page already exists on the server.
        onServer(token, localPage, r -> "edited offline".equals(body(r).path("content").asText()));
        HttpResponse<String> deleted = desktop("POST", "/desktop/test-utils/local/page/delete", null, Map.of("serverUrl", server(),
                "entityId", localPage, "version", version + 2));
        assertEquals(200, deleted.statusCode(), deleted.body());
        desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null);
        // A deleted page counts as gone whether the server answers 404 or still serves it with
        // isDeleted set.
        onServer(token, localPage, r -> r.statusCode() == 404 || body(r).path("isDeleted").asBoolean());
    }

    /** Polls the server's copy of a page until done accepts it. */
    private HttpResponse<String> onServer(String token, String page, Predicate<HttpResponse<String>> done) throws Exception {
        // The last response is kept so that the failure message can show it.
        HttpResponse<String> r = null;
        for (int i = 0; i < 50; i++) {
            r = call("GET", "/v1/pages/" + page, token, null);
            if (done.test(r)) return r;
            Thread.sleep(300);
        }
        // After 50 misses, the last status and body go into the failure.
        throw new AssertionError(page + " -> " + r.statusCode() + " " + r.body());
    }

    @Test
    void aDeepSyncTheServerRefusesIsNotLeftRunning() throws Exception {
        String email = desktopAccount();
        syncedDesktop(email);
        String q = "?serverUrl=" + enc(server());
        // Waits until the first copy has finished, so the deep sync does not run alongside the
        // bootstrap.
        pollDesktop("/desktop/sync/status" + q, null, r -> "BOOTSTRAP_DONE".equals(body(r).path("phase").asText()));
        String stored = json(desktop("GET", "/desktop/auth-data/get" + q, null, null)).path("token").asText();
        // Logging out the stored token leaves the desktop with a session the server refuses.
        assertEquals(200, call("POST", "/v1/auth/logout", stored, null).statusCode());
        HttpResponse<String> deep = desktop("GET", "/desktop/sync/deep-sync" + q, null, null);
        // The phase is read right after the refused deep sync and before signing in again, so it
        // reflects the failure.
        String phase = json(desktop("GET", "/desktop/sync/status" + q, null, null)).path("phase").asText();
        // Signing in again before the assertions restores the stored session for later tests, even
        // if an assertion fails.
        signInDesktop(email);
        assertTrue(deep.statusCode() >= 400, deep.body());
        assertNotEquals("DEEP_SYNC_RUNNING", phase);
    }

    @Test
    void unknownServersHaveNoSessionToSync() throws Exception {
        // localhost port 1 is a server the desktop holds no session for.
        String other = "?serverUrl=" + enc("http://localhost:1");
        JsonNode status = json(desktop("GET", "/desktop/sync/status" + other, null, null));
        assertEquals("NO_AUTH", status.path("phase").asText(), status.toString());
        HttpResponse<String> init = desktop("GET", "/desktop/sync/init" + other, null, null);
        assertTrue(init.statusCode() >= 400, init.body());
        // A file: URL is refused as a server URL.
        HttpResponse<String> badUrl = desktop("GET", "/desktop/sync/status?serverUrl=" + enc("file:///etc"), null, null);
        assertTrue(badUrl.statusCode() >= 400, badUrl.body());
    }

    @Test
    void downloadPreferencesAreKeptPerWorkspaceAndCheckedForTheirMode() throws Exception {
        String token = syncedDesktop(desktopAccount());
        String ws = json(call("GET", "/v1/me", token, null)).path("activeWorkspaceId").asText();
        String q = "?serverUrl=" + enc(server());
        // With no saved preference, the workspace reports DOCS_AUTO.
        assertEquals("DOCS_AUTO", json(desktop("GET", "/desktop/workspaces/download-prefs/" + ws + q, token, null)).path("mode").asText());
        HttpResponse<String> set = desktop("POST", "/desktop/workspaces/download-prefs", token,
                Map.of("serverUrl", server(), "workspaceId", ws, "mode", "ON_DEMAND", "askAboveBytes", 1000));
        assertEquals(200, set.statusCode(), set.body());
        JsonNode kept = json(desktop("GET", "/desktop/workspaces/download-prefs/" + ws + q, token, null));
        assertEquals("ON_DEMAND", kept.path("mode").asText());
        assertEquals(1000, kept.path("askAboveBytes").asLong());
        String summary = "/desktop/workspaces/" + ws + "/download-summary" + q;
        // docsBytes before the upload is the baseline the new document must raise.
        long before = json(desktop("GET", summary, token, null)).path("docsBytes").asLong();
        upload(token, diskFolder(token, ws), "a new document");
        desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null);
        JsonNode counted = pollDesktop(summary, token, r -> r.statusCode() == 200 && body(r).path("docsBytes").asLong() > before);
        // Under ON_DEMAND, the new document counts in docsBytes but not in autoBytes.
        assertEquals(0, counted.path("autoBytes").asLong(), counted.toString());
        // An unknown mode value is refused with 400.
        assertEquals(400, desktop("POST", "/desktop/workspaces/download-prefs", token,
                Map.of("serverUrl", server(), "workspaceId", ws, "mode", "SOMETIMES")).statusCode());
        // Deleting the preference returns the workspace to DOCS_AUTO, under which the same
        // documents now count toward autoBytes.
        assertEquals(204, desktop("DELETE", "/desktop/workspaces/download-prefs/" + ws + q, token, null).statusCode());
        assertEquals("DOCS_AUTO", json(desktop("GET", "/desktop/workspaces/download-prefs/" + ws + q, token, null)).path("mode").asText());
        assertTrue(json(desktop("GET", summary, token, null)).path("autoBytes").asLong() > 0);
    }

    @Test
    void approvalDownloadsAreDeniedOrApprovedAndTheChoiceIsKept() throws Exception {
        // A random host under .localhost gives this test its own queue, so the counts of 2 below
        // don't mix with other seeds.
        String srv = "http://queue-" + UUID.randomUUID().toString().substring(0, 8) + ".localhost";
        String ws = UUID.randomUUID().toString();
        // A seed that requires approval comes back PAUSED and carries the workspace it was seeded
        // for.
        JsonNode denied = json(desktop("POST", "/desktop/test-utils/downloads/seed", null, Map.of("serverUrl", srv,
                "workspaceId", ws, "fileName", "big.iso", "expectedBytes", 5000, "requiresApproval", true)));
        assertEquals("PAUSED", denied.path("status").asText(), denied.toString());
        assertEquals(ws, denied.path("workspaceId").asText());
        JsonNode approved = json(desktop("POST", "/desktop/test-utils/downloads/seed", null, Map.of("serverUrl", srv,
                "workspaceId", ws, "fileName", "big.zip", "requiresApproval", true)));
        String s = "?serverUrl=" + enc(srv);
        // Both seeds wait for approval, so the summary and the list each count 2.
        assertEquals(2, json(desktop("GET", "/desktop/downloads/summary" + s, null, null)).path("approvalsPending").asInt());
        assertEquals(2, json(desktop("GET", "/desktop/downloads" + s, null, null)).size());

        // Denying with mode=never cancels the row with reason DENIED and records NEVER_DOWNLOAD
        // for its attachment.
        assertEquals(204, desktop("POST", "/desktop/downloads/" + denied.path("id").asLong() + "/deny?mode=never", null, null).statusCode());
        JsonNode row = json(desktop("GET", "/desktop/downloads/" + denied.path("id").asLong(), null, null));
        assertEquals("CANCELED", row.path("state").asText(), row.toString());
        assertEquals("DENIED", row.path("reasonCode").asText(), row.toString());
        // Resuming the other row records ALWAYS_AUTO for its attachment.
        assertEquals(204, desktop("POST", "/desktop/downloads/" + approved.path("id").asLong() + "/resume", null, null).statusCode());
        Map<String, String> kept = new java.util.HashMap<>();
        // The choices are gathered into a map keyed by attachment id, so the comparison ignores
        // their order.
        for (JsonNode d : json(desktop("GET", "/desktop/downloads/decisions" + s, null, null))) {
            kept.put(d.path("attachmentId").asText(), d.path("decision").asText());
        }
        assertEquals(Map.of(denied.path("attachmentId").asText(), "NEVER_DOWNLOAD", approved.path("attachmentId").asText(), "ALWAYS_AUTO"), kept);
        // Long.MAX_VALUE is an id no row has, so deny and get both answer 404.
        assertEquals(404, desktop("POST", "/desktop/downloads/" + Long.MAX_VALUE + "/deny", null, null).statusCode());
        assertEquals(404, desktop("GET", "/desktop/downloads/" + Long.MAX_VALUE, null, null).statusCode());
        String token = signInDesktop(desktopAccount()).path("token").asText();
        // This queue server has no uploads, and an unknown upload id gets 404.
        assertEquals("[]", desktop("GET", "/desktop/uploads" + s, token, null).body());
        assertEquals(404, desktop("GET", "/desktop/uploads/" + UUID.randomUUID(), token, null).statusCode());
    }
}
