/*
 * Drives the file-request flow over HTTP. An account creates a folder under the first workspace it
 * lists and opens a request on that folder with a file cap and an extension list. A guest with no
 * token reads the public page and uploads through a hand-built multipart body. The owner's list
 * then shows the upload count, and deleting the request makes its public code answer 404. Each
 * step uses the code or ids returned by an earlier one, so the order cannot change.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** A folder owner asks for files by a public link; a guest uploads into the folder. */
class FileRequestJobTest extends DocumentsJobTest {

    /**
     * Builds the multipart body by hand so the file name reaches the server exactly as given. The
     * random boundary keeps the fixed four-byte payload from matching a delimiter. No token is
     * sent because the upload endpoint is public.
     */
    private HttpResponse<String> guestUpload(String code, String fileName, String name) throws Exception {
        String boundary = "----b" + UUID.randomUUID();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        b.write(head.getBytes(StandardCharsets.UTF_8));
        b.write("scan".getBytes(StandardCharsets.UTF_8));
        // The closing delimiter needs the trailing two dashes; without them the multipart body is
        // never terminated.
        b.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/public/file-requests/" + code + "/upload")))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(b.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void guestUploadsIntoRequestedFolderWithinLimits() throws Exception {
        String token = signUp("Asker");
        String workspace = json(call("GET", "/v1/workspaces", token, null)).get(0).path("workspaceId").asText();
        String folder = json(call("POST", "/v1/folders", token,
                Map.of("name", "Inbox", "parentId", workspace, "parentType", 1))).path("folderId").asText();
        // maxFiles 2 sets the budget that the public page and each upload reply count down: 2
        // before any upload, 1 after the first accepted one.
        HttpResponse<String> created = call("POST", "/v1/file-requests", token, Map.of("folderId", folder,
                "title", "Passport scan", "maxFiles", 2, "allowedExtensions", List.of("pdf", "txt")));
        assertEquals(201, created.statusCode(), created.body());
        String code = json(created).path("code").asText();

        JsonNode page = json(call("GET", "/v1/public/file-requests/" + code, null, null));
        assertEquals("Passport scan", page.path("title").asText());
        assertEquals(2, page.path("remainingFiles").asInt());

        HttpResponse<String> ok = guestUpload(code, "scan.pdf", "Guest");
        assertEquals(200, ok.statusCode(), ok.body());
        assertEquals(1, json(ok).path("remainingFiles").asInt());
        // an executable is never accepted, whatever the list
        HttpResponse<String> refused = guestUpload(code, "tool.exe", "Guest");
        assertEquals(415, refused.statusCode(), refused.body());

        // The refused upload does not count, so the owner's list still shows exactly one upload.
        JsonNode list = json(call("GET", "/v1/file-requests?folderId=" + folder, token, null));
        assertEquals(1, list.get(0).path("uploadCount").asInt());
        assertEquals(200, call("DELETE", "/v1/file-requests/" + json(created).path("id").asText(), token, null)
                .statusCode());
        // After deletion the same public code answers 404, so a removed request can no longer be
        // reached by its link.
        assertEquals(404, call("GET", "/v1/public/file-requests/" + code, null, null).statusCode());
    }
}
