/*
 * Runs the operator's app store routes on a machine without Docker. It reads the catalog and one
 * app, backs the store up and feeds the same archive back through restore. It also checks that
 * install, unknown apps, an empty restore and a non-operator are refused with distinct status
 * codes.
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** The app store without a Docker Engine on this machine: catalog, backup and restore run; lifecycle calls refuse. */
class AppStoreJobTest extends AdminJobs {

    private static final String STORE = "/data/auth/admin/api/app-store";

    @Test
    void operatorBrowsesTheCatalogAndBacksUpTheStore() throws Exception {
        String op = operator();
        JsonNode apps = json(call("GET", STORE + "/catalog", op, null)).path("apps");
        assertTrue(apps.size() >= 1, apps.toString());
        // The first catalog entry serves as a known app id.
        String id = apps.get(0).path("id").asText();
        assertEquals(id, json(call("GET", STORE + "/apps/" + id, op, null)).path("id").asText());
        // Defaulting to true means a missing available field also fails; the field must be present
        // and false.
        assertFalse(json(call("GET", STORE + "/health/docker", op, null)).path("available").asBoolean(true));

        // Sent by hand as a POST with no body so the answer is kept as raw bytes, since call()
        // reads bodies as text.
        HttpResponse<byte[]> backup = HTTP.send(HttpRequest.newBuilder(URI.create(url(STORE + "/backup")))
                .header("Authorization", "Bearer " + op).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, backup.statusCode());
        // The backup just made is uploaded again as the file part, with no extra fields.
        HttpResponse<String> restored = multipart(STORE + "/restore", op, "backup.zip", backup.body(), Map.of());
        assertEquals(200, restored.statusCode(), restored.body());
        assertTrue(json(restored).path("filesRestored").asInt() >= 1, restored.body());

        // Any signed-up user can read capabilities, and both keys must be present.
        JsonNode capabilities = json(call("GET", "/v1/capabilities", signUp("Capable"), null));
        assertTrue(capabilities.has("externalRoom") && capabilities.has("sendLink"), capabilities.toString());
    }

    @Test
    void lifecycleRefusesWithoutDockerUnknownAppsAndStrangers() throws Exception {
        String op = operator();
        String id = json(call("GET", STORE + "/catalog", op, null)).path("apps").get(0).path("id").asText();
        HttpResponse<String> install = call("POST", STORE + "/apps/" + id + "/install", op, null);
        // The catalog id exists, so the 503 comes from the missing engine, not from the id.
        assertEquals(503, install.statusCode(), install.body());
        assertEquals("docker_unavailable", json(install).path("error").asText());
        assertEquals(404, call("POST", STORE + "/apps/no-such-app/install", op, null).statusCode());
        // A zero-byte upload is refused with 409 rather than 400.
        assertEquals(409, multipart(STORE + "/restore", op, "empty.zip", new byte[0], Map.of()).statusCode());
        assertEquals(401, call("GET", STORE + "/catalog", signUp("Tenant"), null).statusCode());
    }
}
