package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job folders-disk: a folder with files in it, listed and downloaded as a zip; bulk delete; disk guard. */
class FoldersDiskJobTest extends ItemsJobs {

    @Test
    void folderContentsAndZipDownload() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Disk");
        String f = folder(alice, ws, 1, "Reports");
        uploaded(alice, f, "q1.txt", "first quarter");
        uploaded(alice, f, "q2.txt", "second quarter");
        String contents = call("GET", "/v1/folders/" + f + "/contents", alice, null).body();
        assertTrue(contents.contains("q1.txt") && contents.contains("q2.txt"), contents);

        HttpResponse<byte[]> zip = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/folders/" + f + "/download/zip")))
                .header("Authorization", "Bearer " + alice).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.contains("Reports/q1.txt") && names.contains("Reports/q2.txt"), names.toString());
    }

    @Test
    void strangerCannotReadOrFillDiskFolder() throws Exception {
        String alice = signUp("Alice");
        String f = folder(alice, diskFolder(alice, workspace(alice, "Disk")), 7, "Private");
        String mallory = signUp("Mallory");
        assertEquals(404, call("GET", "/v1/folders/" + f + "/contents", mallory, null).statusCode());
        HttpResponse<String> refused = upload(mallory, f, "x.txt", "intrusion");
        assertEquals(403, refused.statusCode(), refused.body());
        assertEquals(200, upload(alice, f, "own.txt", "mine").statusCode());
    }

    @Test
    void diskGuardFlagsMassRenamesAndRollsThemBack() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Guard");
        String f = folder(alice, ws, 1, "Work");
        List<String> files = new ArrayList<>();
        for (int i = 0; i < 30; i++) files.add(uploaded(alice, f, "doc" + i, "doc " + i));
        // As ransomware does: every file gets an unknown extension within a minute.
        for (String a : files) call("PATCH", "/v1/attachments/" + a + "/rename?newName=doc.locked", alice, null);
        String incidents = "/v1/disk-guard/incidents?workspaceId=" + ws;
        JsonNode incident = json(call("GET", incidents, alice, null)).path(0);
        assertEquals(30, incident.path("suspiciousCount").asInt(), incident.toString());
        String id = incident.path("id").asText();
        assertEquals(403, call("GET", incidents, signUp("Mallory"), null).statusCode());

        JsonNode rollback = json(call("POST", "/v1/disk-guard/incidents/" + id + "/rollback", alice, Map.of()));
        assertEquals(30, rollback.path("restored").asInt(), rollback.toString());
        assertEquals("doc0", json(call("GET", "/v1/attachments/" + files.get(0) + "/details", alice, null)).path("name").asText());
        assertEquals(200, call("POST", "/v1/disk-guard/incidents/" + id + "/unfreeze", alice, null).statusCode());
        assertEquals(0, json(call("GET", incidents, alice, null)).size());
    }

    @Test
    void bulkTrashDecidesPerItem() throws Exception {
        String alice = signUp("Alice");
        String f = folder(alice, diskFolder(alice, workspace(alice, "Disk")), 7, "Old");
        String a1 = uploaded(alice, f, "a.txt", "a");
        String a2 = uploaded(alice, f, "b.txt", "b");
        String sub = folder(alice, f, 7, "Sub");
        String mallory = signUp("Mallory");
        JsonNode refused = json(call("POST", "/v1/disk/items/trash", mallory, Map.of("attachmentIds", List.of(a1))));
        assertEquals("ERR_FORBIDDEN", refused.path("failed").path(0).path("code").asText(), refused.toString());

        JsonNode r = json(call("POST", "/v1/disk/items/trash", alice,
                Map.of("attachmentIds", List.of(a1, a2, "not-an-id"), "folderIds", List.of(sub))));
        assertEquals(3, r.path("done").size(), r.toString());
        assertEquals("not-an-id", r.path("failed").path(0).path("id").asText());
        String contents = call("GET", "/v1/folders/" + f + "/contents", alice, null).body();
        assertFalse(contents.contains(a1) || contents.contains(sub), contents);
        assertEquals(400, call("POST", "/v1/disk/items/trash", alice, Map.of()).statusCode());
    }
}
