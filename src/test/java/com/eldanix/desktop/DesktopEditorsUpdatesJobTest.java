/*
 * Runs the desktop program against the server program for three flows. A file is checked out to a
 * local editor and written back, an update check finds a release an admin just published, and a
 * support bundle from the desktop is attached to a report on the server. Each test first signs the
 * shared desktop account in through DesktopJobs. The editor test also waits for the first sync and
 * for the file to reach the desktop.
 */
package com.eldanix.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Job desktop-editors-updates: a file checked out to a local editor goes back to the server when the
 * editor saves it; the desktop program finds the release an admin published on its server.
 */
class DesktopEditorsUpdatesJobTest extends DesktopJobs {

    @Test
    void fileEditedInALocalEditorIsSavedBackToTheServer() throws Exception {
        String token = syncedDesktop(desktopAccount());
        String ws = json(call("GET", "/v1/me", token, null)).path("activeWorkspaceId").asText();
        // The file is uploaded into the workspace's Disk folder. The desktop learns of it only
        // through the manual sync, hence the poll for the local attachment.
        String file = upload(token, diskFolder(token, ws), "first draft");
        String q = "?serverUrl=" + enc(server());
        desktop("POST", "/desktop/test-utils/manual-sync" + q, null, null);
        pollDesktop("/desktop/test-utils/attachment/" + file, null, r -> r.statusCode() == 200);

        // Checkout writes the file to a local path returned in the answer. The test rewrites that
        // file as an editor would, then reports the change, which is queued rather than sent at
        // once.
        HttpResponse<String> out = desktop("POST", "/desktop/editors/" + file + "/checkout" + q, token, null);
        assertEquals(200, out.statusCode(), out.body());
        Path local = Path.of(json(out).path("path").asText());
        assertEquals("first draft", Files.readString(local));
        Files.writeString(local, "edited in the editor");
        HttpResponse<String> saved = desktop("POST", "/desktop/editors/" + file + "/changed" + q, token, null);
        assertTrue(json(saved).path("queued").asBoolean(), saved.body());

        HttpResponse<String> onServer = null;
        // Polls the server up to 60 times, 300 ms apart (about 18 s), until the attachment's body
        // equals the edited text.
        for (int i = 0; i < 60; i++) {
            onServer = call("GET", "/v1/attachments/" + file, token, null);
            if ("edited in the editor".equals(onServer.body())) break;
            Thread.sleep(300);
        }
        assertEquals("edited in the editor", onServer.body());
        // Ending the checkout gives 204 the first time and 404 the second. Checking out an unknown
        // id gives 404 with ATTACHMENT_NOT_FOUND.
        assertEquals(204, desktop("DELETE", "/desktop/editors/" + file + "/checkout", token, null).statusCode());
        assertEquals(404, desktop("DELETE", "/desktop/editors/" + file + "/checkout", token, null).statusCode());
        HttpResponse<String> unknown = desktop("POST", "/desktop/editors/" + UUID.randomUUID() + "/checkout" + q, token, null);
        assertEquals(404, unknown.statusCode(), unknown.body());
        assertEquals("ATTACHMENT_NOT_FOUND", json(unknown).path("error").asText());
    }

    @Test
    void desktopFindsTheReleaseTheAdminPublished() throws Exception {
        signInDesktop(desktopAccount());
        String admin = json(call("POST", "/data/auth/admin/login?username=admin&password=OpAdmin%23Pass1&bearer=true", null, null))
                .path("token").asText();
        // Platform and architecture come from the JVM's os.name and os.arch. An os.arch containing
        // aarch64 or arm maps to arm64, anything else to x64.
        String os = System.getProperty("os.name").toLowerCase().contains("mac") ? "macos"
                : System.getProperty("os.name").toLowerCase().contains("win") ? "windows" : "linux";
        String arch = System.getProperty("os.arch").contains("aarch64") || System.getProperty("os.arch").contains("arm") ? "arm64" : "x64";
        // Version 99.0.0 on the stable channel is published, and the test then expects the desktop
        // to report it as an available update.
        HttpResponse<String> put = call("PUT", "/data/auth/admin/api/desktop-updates/releases", admin, Map.of("channel", "stable",
                "platform", os, "arch", arch, "version", "99.0.0", "payloadKind", "FULL_INSTALLER",
                "downloadUrl", "https://downloads.example.com/layers-99.0.0", "sha256", "cd".repeat(32), "active", true));
        assertEquals(200, put.statusCode(), put.body());

        String q = "?serverUrl=" + enc(server());
        // The check answers 200 at once. Status is then polled until its body names version
        // 99.0.0.
        assertEquals(200, desktop("POST", "/v1/local/desktop-updates/check" + q, null, null).statusCode());
        JsonNode status = pollDesktop("/v1/local/desktop-updates/status" + q, null,
                r -> r.body().contains("\"version\":\"99.0.0\""));
        assertTrue(status.path("updateAvailable").asBoolean(), status.toString());
        // The capabilities answer must contain an office entry.
        JsonNode capabilities = json(desktop("GET", "/v1/capabilities", null, null));
        assertTrue(capabilities.has("office"), capabilities.toString());
    }

    @Test
    void supportBundleOfTheDesktopIsAttachedToTheUsersReport() throws Exception {
        String token = signInDesktop(desktopAccount()).path("token").asText();
        // The bundle is fetched as bytes with the user's token. Its first byte must be P, the
        // first letter of a ZIP file's PK signature.
        HttpResponse<byte[]> zip = HTTP.send(HttpRequest.newBuilder(URI.create(DesktopProgram.url("/v1/local/support/bundle")))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        assertEquals('P', (char) zip.body()[0]);

        HttpResponse<String> report = call("POST", "/v1/support/reports", token,
                Map.of("category", "SYNC", "severity", "HIGH", "message", "Pages do not sync"));
        String id = json(report).path("id").asText();
        // The desktop uploads its bundle for the report id, after which the server reports
        // desktopBundleAttached. An unknown report id gets a status of 400 or above.
        HttpResponse<String> up = desktop("POST", "/v1/local/support/reports/" + id + "/upload?serverUrl=" + enc(server()), null, null);
        assertEquals(200, up.statusCode(), up.body());
        assertTrue(json(call("GET", "/v1/support/reports/" + id, token, null)).path("desktopBundleAttached").asBoolean());
        HttpResponse<String> unknown = desktop("POST", "/v1/local/support/reports/" + UUID.randomUUID() + "/upload?serverUrl="
                + enc(server()), null, null);
        assertTrue(unknown.statusCode() >= 400, unknown.body());
    }
}
