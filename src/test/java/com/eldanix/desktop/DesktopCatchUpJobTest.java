/*
 * Checks that content made on the server reaches the desktop program's local copy after a manual
 * sync. It covers a single new comment and a backlog of 100 pages created while the desktop was
 * logged out.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job desktop-sync (desktop program): what is made on the server reaches the desktop, however far behind it is. */
class DesktopCatchUpJobTest extends DesktopJobs {

    @Test
    void aCommentMadeOnTheServerReachesTheDesktop() throws Exception {
        String token = syncedDesktop(desktopAccount());
        String q = "?serverUrl=" + enc(server());
        // A desktop test-utils route creates mentions on the server and returns the created ids.
        // manual-sync then runs a sync at once, and polling waits until the comment exists locally
        // under the same folder.
        JsonNode made = json(desktop("POST", "/desktop/ux/test-utils/e2e/mentions" + q, token, null)).path("created");
        assertEquals(204, desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null).statusCode());
        JsonNode local = pollDesktop("/desktop/test-utils/comment/" + made.path("commentId").asText(), null, r -> r.statusCode() == 200);
        assertEquals(made.path("folderId").asText(), local.path("parentId").asText(), local.toString());
    }

    @Test
    void syncNowFarBehindBringsEveryPage() throws Exception {
        String token = syncedDesktop(desktopAccount());
        String ws = json(call("GET", "/v1/me", token, null)).path("activeWorkspaceId").asText();
        String q = "?serverUrl=" + enc(server());
        // Logging out first means the pages are created while the desktop is not syncing, so the
        // next sync has to catch up on all 100.
        assertEquals(200, desktop("POST", "/desktop/auth-data/logout" + q, null, null).statusCode());
        // 100 pages (with their roles and permissions) take more statements than a request's default budget allows.
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            pages.add(json(call("POST", "/v1/pages/ui", token, Map.of("title", "Behind " + i, "content", "b", "plainText", "b",
                    "workspaceId", ws, "parentId", ws, "parentType", 1))).path("id").asText());
        }
        // After signing in again, one manual sync must bring every page, and the sync phase
        // afterwards must not be SYNC_PARTIAL.
        signInDesktop(desktopAccount());
        assertEquals(204, desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null).statusCode());
        for (String page : pages) assertEquals(200, desktop("GET", "/desktop/test-utils/page/" + page, null, null).statusCode(), page);
        assertNotEquals("SYNC_PARTIAL", json(desktop("GET", "/desktop/sync/status" + q, null, null)).path("phase").asText());
    }
}
