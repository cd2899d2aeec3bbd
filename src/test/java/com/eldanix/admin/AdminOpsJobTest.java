/*
 * Checks the operator's monitoring routes under /data/auth/admin/api (cluster, sync, media queue,
 * diagnostics) and two /v1/admin routes reached through the adminToken cookie. It then checks that
 * each route refuses callers without the operator, and that a media query without a target is
 * rejected with a coded error. The operator token comes from AdminJobs.operator().
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class AdminOpsJobTest extends AdminJobs {

    /** A GET of a /v1/admin route, where the operator's token counts only as the adminToken cookie. */
    private HttpResponse<String> cookieCall(String path, String userToken, String adminToken) throws Exception {
        // Built by hand instead of through call() so a Cookie header can be added.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)));
        if (userToken != null) b.header("Authorization", "Bearer " + userToken);
        // The cookie is sent only when an operator token is given; a user token, if any, still
        // travels as Bearer.
        if (adminToken != null) b.header("Cookie", "adminToken=" + adminToken);
        return HTTP.send(b.GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void operatorChecksTheNodeItsQueuesAndDiagnostics() throws Exception {
        String op = operator();

        JsonNode cluster = json(call("GET", "/data/auth/admin/api/cluster/overview", op, null));
        // At least the node running this test must be listed.
        assertTrue(cluster.path("nodesTotal").asInt() >= 1, cluster.toString());
        assertFalse(json(call("GET", "/data/auth/admin/api/cluster/nodes", op, null)).path("content").isEmpty());

        HttpResponse<String> sync = call("GET", "/data/auth/admin/api/sync/overview", op, null);
        assertEquals(200, sync.statusCode(), sync.body());
        // Only the presence of the quarantine and transcription sections is checked, not their
        // contents.
        assertTrue(json(sync).has("quarantine"));
        assertEquals(200, call("GET", "/data/auth/admin/api/sync/locks", op, null).statusCode());

        HttpResponse<String> media = call("GET", "/data/auth/admin/api/media-artifacts/queue", op, null);
        assertEquals(200, media.statusCode(), media.body());
        assertTrue(json(media).has("transcription"));

        HttpResponse<String> diag = call("GET", "/data/auth/admin/api/diagnostics", op, null);
        assertEquals(200, diag.statusCode(), diag.body());
        JsonNode checks = json(diag).path("checks");
        assertTrue(checks.size() > 10, diag.body());
        for (JsonNode c : checks) {
            // a provider that throws shows up as one FAILED "diagnostics.provider.<module>" check
            assertFalse(c.path("id").asText().startsWith("diagnostics.provider."), c.toString());
        }

        // An ordinary user's bearer token plus the operator cookie gets 200, so the cookie is what
        // grants access.
        HttpResponse<String> infected = cookieCall("/v1/admin/scan/quarantine", signUp("Quara"), op);
        assertEquals(200, infected.statusCode(), infected.body());
        assertTrue(json(infected).isArray());

        // No user token at all: the cookie alone opens this route.
        HttpResponse<String> dead = cookieCall("/v1/admin/queue/dead", null, op);
        assertEquals(200, dead.statusCode(), dead.body());
        assertTrue(json(dead).isArray());
    }

    @Test
    void opsPagesRefuseWithoutTheOperatorAndCheckTheirInput() throws Exception {
        String user = signUp("Opsless");
        // The /data/auth/admin routes answer 401 both to a user token and to no token.
        assertEquals(401, call("GET", "/data/auth/admin/api/cluster/overview", user, null).statusCode());
        assertEquals(401, call("GET", "/data/auth/admin/api/diagnostics", null, null).statusCode());
        // The /v1/admin routes answer 403 instead when the operator cookie is missing, even with a
        // valid user token.
        assertEquals(403, cookieCall("/v1/admin/scan/quarantine", user, null).statusCode());
        assertEquals(403, cookieCall("/v1/admin/queue/dead", null, null).statusCode(), "the permitted route still wants the operator");

        // A valid operator but no query parameters, so the failure is the 400 input check, not
        // access.
        HttpResponse<String> noTarget = call("GET", "/data/auth/admin/api/media-artifacts", operator(), null);
        assertEquals(400, noTarget.statusCode(), noTarget.body());
        assertEquals("ERR_MEDIA_ARTIFACT_QUERY", json(noTarget).path("code").asText());
    }
}
