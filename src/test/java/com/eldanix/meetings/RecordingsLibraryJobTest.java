package com.eldanix.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Recordings library: a meeting imported from text is listed, searched, renamed and removed. */
class RecordingsLibraryJobTest extends MeetingsJobs {

    @Test
    void importedMeetingIsListedSearchedRenamedAndRemoved() throws Exception {
        String alice = signUp("Alice");
        JsonNode meeting = importMeeting(alice, workspaceOf(alice), "Planning");
        assertEquals(4, meeting.path("segmentCount").asInt());
        String videoId = meeting.path("videoId").asText();

        JsonNode item = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0);
        assertEquals(videoId, item.path("videoId").asText());
        assertEquals(48, item.path("durationSec").asInt());
        String recordingId = item.path("id").asText();

        JsonNode hits = ok(call("GET", "/v1/recordings/transcript-search?q=budget", alice, null));
        assertEquals(recordingId, hits.get(0).path("recordingId").asText());
        assertEquals(2, hits.get(0).path("hits").size());
        assertEquals("Carol", hits.get(0).path("hits").get(1).path("speaker").asText());

        assertEquals(204, call("PATCH", "/v1/recordings/" + recordingId, alice, Map.of("title", "Release planning")).statusCode());
        assertEquals("Release planning", ok(call("GET", "/v1/recordings/" + recordingId, alice, null)).path("title").asText());

        // importing the same text again gives the same meeting
        assertTrue(importMeeting(alice, workspaceOf(alice), "Planning").path("duplicate").asBoolean());

        assertEquals(204, call("DELETE", "/v1/recordings/" + recordingId, alice, null).statusCode());
        assertEquals(0, ok(call("GET", "/v1/recordings", alice, null)).path("items").size());
    }

    @Test
    void importRulesAndStrangers() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        // no place, no title, a bad date
        assertEquals("ERR_PLACE_REQUIRED", json(call("POST", "/v1/meetings/import-from-text", alice,
                Map.of("title", "T", "transcript", TRANSCRIPT))).path("code").asText());
        assertEquals("ERR_TITLE_REQUIRED", json(call("POST", "/v1/meetings/import-from-text", alice,
                Map.of("parentId", ws, "transcript", TRANSCRIPT))).path("code").asText());
        assertEquals("ERR_BAD_DATE", json(call("POST", "/v1/meetings/import-from-text", alice,
                Map.of("title", "T", "parentId", ws, "occurredAt", "next week", "transcript", TRANSCRIPT))).path("code").asText());

        importMeeting(alice, ws, "Private");
        String recordingId = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0).path("id").asText();
        String bob = signUp("Bob");
        assertEquals(404, call("GET", "/v1/recordings/" + recordingId, bob, null).statusCode());
        assertEquals(404, call("DELETE", "/v1/recordings/" + recordingId, bob, null).statusCode());
        assertEquals(0, ok(call("GET", "/v1/recordings/transcript-search?q=budget", bob, null)).size());
        assertEquals(400, call("PATCH", "/v1/recordings/" + recordingId, alice, Map.of("title", " ")).statusCode());
    }

    @Test
    void uploadedRecordingIsDownloadedByItsOwnerOnly() throws Exception {
        Path file = Files.createTempFile("standup", ".mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=1", "-shortest", "-pix_fmt", "yuv420p", file.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        byte[] bytes = Files.readAllBytes(file);
        String alice = signUp("Alice");
        String videoId = ok(call("POST", "/v1/videos/init", alice, Map.of("parentId", workspaceOf(alice), "parentType", "WORKSPACE",
                "autogenDisabled", true, "file", Map.of("originalFileName", "standup.mp4", "contentType", "video/mp4",
                        "bytesTotal", bytes.length)))).path("videoId").asText();
        HttpResponse<String> sent = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/videos/" + videoId + "/upload")))
                .header("Authorization", "Bearer " + alice).header("Content-Range", "bytes 0-" + (bytes.length - 1) + "/" + bytes.length)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(ok(sent).path("completed").asBoolean());

        HttpResponse<byte[]> got = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/videos/" + videoId + "/export/recording")))
                .header("Authorization", "Bearer " + alice).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, got.statusCode());
        assertTrue(got.headers().firstValue("Content-Disposition").orElse("").contains("standup.mp4"));
        assertArrayEquals(bytes, got.body());
        assertEquals(403, call("GET", "/v1/videos/" + videoId + "/export/recording", signUp("Bob"), null).statusCode());
    }
}
