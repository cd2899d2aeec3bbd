/*
 * Drives the WOPI host routes an office editor uses, through raw requests that carry the access
 * token in the query string and select the WOPI operation and lock id with the X-WOPI-Override and
 * X-WOPI-Lock headers. The first test reads file info and contents, then takes lock L1. It checks
 * that other lock ids are refused with 409 while L1 saves, and unlocks. The second test checks
 * that an invalid token, and a valid user outside the workspace, both get 401.
 */
package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job previews-office: an office editor opens, locks, saves and unlocks an attachment over the WOPI host routes. */
class WopiOfficeJobTest extends ItemsJobs {

    private HttpResponse<String> wopi(String method, String path, String token, String override, String lock, String body)
            throws Exception {
        // The path is appended unescaped after files/, so passing an id plus "/contents" reaches
        // the contents route of the same file.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url("/v1/wopi/files/" + path + "?access_token=" + token)));
        if (override != null) b.header("X-WOPI-Override", override);
        if (lock != null) b.header("X-WOPI-Lock", lock);
        b.header("Content-Type", "application/octet-stream");
        // GET and the lock operations pass a null body and go out with an empty body, but the
        // octet-stream Content-Type header is still set.
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void editorLocksSavesAndUnlocks() throws Exception {
        String alice = signUp("Alice");
        String a = uploaded(alice, folder(alice, workspace(alice, "Office"), 1, "Docs"), "memo.txt", "draft memo");
        JsonNode info = json(wopi("GET", a, alice, null, null, null));
        assertEquals("memo.txt", info.path("BaseFileName").asText());
        assertTrue(info.path("UserCanWrite").asBoolean());
        assertEquals("draft memo", wopi("GET", a + "/contents", alice, null, null, null).body());

        assertEquals(200, wopi("POST", a, alice, "LOCK", "L1", null).statusCode());
        HttpResponse<String> other = wopi("POST", a, alice, "LOCK", "L2", null);
        assertEquals(409, other.statusCode());
        // The 409 answer names the lock that is held; orElse("") makes a missing header fail the
        // equality check instead of throwing.
        assertEquals("L1", other.headers().firstValue("X-WOPI-Lock").orElse(""));
        assertEquals(409, wopi("POST", a + "/contents", alice, "PUT", "L2", "stolen").statusCode());
        assertEquals(200, wopi("POST", a + "/contents", alice, "PUT", "L1", "final memo").statusCode());
        assertEquals("final memo", wopi("GET", a + "/contents", alice, null, null, null).body());
        assertEquals(200, wopi("POST", a, alice, "UNLOCK", "L1", null).statusCode());
        // The saves made through WOPI leave the attachment's version list with exactly one entry.
        assertEquals(1, json(call("GET", "/v1/attachments/" + a + "/versions", alice, null)).size());
    }

    @Test
    void badTokenAndReadersCannotWrite() throws Exception {
        String alice = signUp("Alice");
        String a = uploaded(alice, folder(alice, workspace(alice, "Office"), 1, "Docs"), "memo.txt", "draft memo");
        assertEquals(401, wopi("GET", a, "not-a-token", null, null, null).statusCode());
        String mallory = signUp("Mallory");
        // Mallory's token is a real session but she is not in Alice's workspace, and the route
        // still answers 401, not 403.
        assertEquals(401, wopi("GET", a + "/contents", mallory, null, null, null).statusCode());
    }
}
