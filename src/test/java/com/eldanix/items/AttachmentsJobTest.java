package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job attachments: upload a file, download it, a version per replaced content with its passport. */
class AttachmentsJobTest extends ItemsJobs {

    @Test
    void uploadDownloadAndDetails() throws Exception {
        String alice = signUp("Alice");
        String f = folder(alice, workspace(alice, "Files"), 1, "In");
        String a = uploaded(alice, f, "notes.txt", "meeting notes");
        assertEquals("meeting notes", call("GET", "/v1/attachments/" + a, alice, null).body());
        JsonNode details = json(call("GET", "/v1/attachments/" + a + "/details", alice, null));
        assertTrue(details.toString().contains("notes.txt"), details.toString());
        String mallory = signUp("Mallory");
        assertEquals(404, call("GET", "/v1/attachments/" + a, mallory, null).statusCode(), "no right: the id is not revealed");
    }

    @Test
    void replacedContentKeepsVersionWithSignedPassport() throws Exception {
        // The test program signs passports through the e-signature stand-in the documents tests start.
        Class.forName("com.eldanix.documents.DocumentsStubs");
        String alice = signUp("Alice");
        String a = uploaded(alice, folder(alice, workspace(alice, "Files"), 1, "In"), "terms.txt", "terms v1");
        assertEquals(200, replace(alice, a, "terms.txt", "terms v2").statusCode());
        assertEquals("terms v2", call("GET", "/v1/attachments/" + a, alice, null).body());
        JsonNode version = json(call("GET", "/v1/attachments/" + a + "/versions", alice, null)).path(0);
        String sha = version.path("sha256").asText();
        String path = "/v1/attachments/" + a + "/versions/" + version.path("number").asInt() + "/passport";

        HttpResponse<String> issued = call("POST", path, alice, null);
        assertEquals(200, issued.statusCode(), issued.body());
        JsonNode passport = json(issued);
        assertEquals(sha, passport.path("payload").path("sha256").asText());
        assertTrue(json(call("POST", "/v1/passports/verify", alice, Map.of("passport", passport, "sha256", sha))).path("valid").asBoolean());
        assertEquals("CONTENT_SHA256_MISMATCH", json(call("POST", "/v1/passports/verify", alice,
                Map.of("passport", passport, "sha256", "0".repeat(64)))).path("reason").asText());
        assertEquals(403, call("POST", path, signUp("Mallory"), null).statusCode());
    }
}
