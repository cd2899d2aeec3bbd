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

    private HttpResponse<String> quarantine(String userToken, String adminToken) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url("/v1/admin/scan/quarantine")))
                .header("Authorization", "Bearer " + userToken);
        if (adminToken != null) b.header("Cookie", "adminToken=" + adminToken);
        return HTTP.send(b.GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void operatorChecksTheNodeItsQueuesAndDiagnostics() throws Exception {
        String op = operator();

        JsonNode cluster = json(call("GET", "/data/auth/admin/api/cluster/overview", op, null));
        assertTrue(cluster.path("nodesTotal").asInt() >= 1, cluster.toString());
        assertFalse(json(call("GET", "/data/auth/admin/api/cluster/nodes", op, null)).path("content").isEmpty());

        HttpResponse<String> sync = call("GET", "/data/auth/admin/api/sync/overview", op, null);
        assertEquals(200, sync.statusCode(), sync.body());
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

        HttpResponse<String> infected = quarantine(signUp("Quara"), op);
        assertEquals(200, infected.statusCode(), infected.body());
        assertTrue(json(infected).isArray());
    }

    @Test
    void opsPagesRefuseWithoutTheOperatorAndCheckTheirInput() throws Exception {
        String user = signUp("Opsless");
        assertEquals(401, call("GET", "/data/auth/admin/api/cluster/overview", user, null).statusCode());
        assertEquals(401, call("GET", "/data/auth/admin/api/diagnostics", null, null).statusCode());
        assertEquals(403, quarantine(user, null).statusCode());

        HttpResponse<String> noTarget = call("GET", "/data/auth/admin/api/media-artifacts", operator(), null);
        assertEquals(400, noTarget.statusCode(), noTarget.body());
        assertEquals("ERR_MEDIA_ARTIFACT_QUERY", json(noTarget).path("code").asText());
    }
}
