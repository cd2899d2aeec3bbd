/*
 * Tests the recording controls of a call room: recording policy, transcription language, AI
 * processing and workspace retention, each set by the organizer and refused with a coded error
 * when its value is bad. The first test follows one recording through its notice, an
 * acknowledgement, a pause and a resume, which produces a new recording tied to the first.
 * Outsiders get 404 on room settings but 403 on workspace retention. Two further tests turn an
 * uploaded audio file into minutes and check that a recorded two-person call becomes a video with
 * a summary page.
 */
package com.eldanix.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Recording controls of a call room: who may record, transcription language, AI processing, workspace
 * retention, and a recording's notice, acknowledgement, pause and resume. The rooms and their recording
 * run on the LiveKit stand-in the chat tests start (com.eldanix.chat.ChatStubs).
 */
class RecordingControlsJobTest extends MeetingsJobs {

    static {
        // Class.forName initializes the chat stub class, so its static setup has run before any
        // test; a missing class fails this class's own initialization.
        try {
            Class.forName("com.eldanix.chat.ChatStubs");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a call group with no other members and returns its id, which the tests use under
     * /v1/livekit/rooms/.
     */
    private String room(String token) throws Exception {
        return ok(call("POST", "/v1/livekit/groups", token, Map.of("name", "Standup", "memberUserIds", List.of()))).path("id").asText();
    }

    @Test
    void organizerSetsControlsAndRecordsWithNoticePauseAndResume() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        String room = room(alice);
        String rooms = "/v1/livekit/rooms/" + room;

        // The policy is sent in lower case and echoed in upper case.
        assertEquals("EVERYONE", ok(call("PUT", rooms + "/recording-policy", alice, Map.of("policy", "everyone"))).path("policy").asText());
        assertEquals("en", ok(call("PUT", rooms + "/transcription-language", alice, Map.of("language", "en"))).path("language").asText());
        assertTrue(ok(call("PATCH", rooms + "/ai-processing", alice, Map.of("enabled", true))).path("enabled").asBoolean());
        // Thirty days is accepted, while the next test shows that 3 days is refused.
        assertEquals(30, ok(call("PUT", "/v1/workspaces/" + ws + "/recording-retention", alice, Map.of("days", 30))).path("days").asInt());
        // No recording has started yet, so the notice reports none.
        assertFalse(ok(call("GET", rooms + "/recording-notice", alice, null)).path("recording").asBoolean());

        // The response carries both the recording id and the egress id; pausing needs the egress
        // id, while notices and acks use the recording id.
        JsonNode started = ok(call("POST", rooms + "/recordings/start?workspaceId=" + ws, alice, null));
        String recordingId = started.path("id").asText();
        JsonNode notice = ok(call("GET", rooms + "/recording-notice", alice, null));
        assertEquals(recordingId, notice.path("recordingId").asText());
        assertFalse(notice.path("acknowledged").asBoolean());
        // After the organizer acknowledges, the recording's ack list holds exactly that one
        // acknowledgement.
        assertTrue(ok(call("POST", rooms + "/recording-ack", alice, null)).path("acknowledged").asBoolean());
        assertEquals(1, ok(call("GET", rooms + "/recordings/" + recordingId + "/acks", alice, null)).size());

        // a pause holds while the call is live: wait until the recording's LiveKit room is seen as active
        for (int i = 0; i < 100 && !ok(call("GET", "/v1/livekit/groups/" + room, alice, null)).path("active").asBoolean(); i++) {
            // At most 100 polls of 100 ms, about 10 s; if the room never turns active, the pause
            // below is expected to fail.
            Thread.sleep(100);
        }

        assertTrue(ok(call("POST", rooms + "/recordings/" + started.path("egressId").asText() + "/pause", alice, null)).path("paused").asBoolean());
        assertEquals("paused", ok(call("GET", rooms + "/recording-state", alice, null)).path("state").asText());
        // Resuming starts a new recording whose rootRecordingId points at the first, and the room
        // state then names the new id.
        JsonNode resumed = ok(call("POST", rooms + "/recording-pause/resume", alice, null));
        assertEquals(recordingId, resumed.path("rootRecordingId").asText());
        JsonNode state = ok(call("GET", rooms + "/recording-state", alice, null));
        assertEquals("recording", state.path("state").asText());
        assertEquals(resumed.path("id").asText(), state.path("recordingId").asText());
    }

    @Test
    void badValuesAndOutsidersAreRefused() throws Exception {
        String alice = signUp("Alice");
        String rooms = "/v1/livekit/rooms/" + room(alice);
        // Each bad value is answered with its own error code, read from the response body without
        // checking the status.
        assertEquals("ERR_RECORDING_POLICY_INVALID", json(call("PUT", rooms + "/recording-policy", alice, Map.of("policy", "sometimes"))).path("code").asText());
        assertEquals("ERR_TRANSCRIPTION_LANGUAGE_INVALID", json(call("PUT", rooms + "/transcription-language", alice, Map.of("language", "klingon"))).path("code").asText());
        assertEquals("ERR_ENABLED_REQUIRED", json(call("PATCH", rooms + "/ai-processing", alice, Map.of())).path("code").asText());
        assertEquals("ERR_RETENTION_DAYS_INVALID", json(call("PUT", "/v1/workspaces/" + workspaceOf(alice) + "/recording-retention", alice, Map.of("days", 3))).path("code").asText());
        // Posting an artifact is expected to answer 501.
        assertEquals(501, call("POST", rooms + "/artifacts", alice, Map.of("type", "NOTE")).statusCode());

        String bob = signUp("Bob");
        // To an outsider the room endpoints answer 404 rather than 403.
        assertEquals(404, call("GET", rooms + "/recording-policy", bob, null).statusCode());
        assertEquals(404, call("PUT", rooms + "/transcription-language", bob, Map.of("language", "ru")).statusCode());
        assertEquals(404, call("POST", rooms + "/recording-ack", bob, null).statusCode());
        // The workspace retention endpoint answers an outsider with 403 instead.
        assertEquals(403, call("GET", "/v1/workspaces/" + workspaceOf(alice) + "/recording-retention", bob, null).statusCode());
    }

    @Test
    void minutesFromAnUploadedRecording() throws Exception {
        Path audio = Files.createTempFile("talk", ".m4a");
        // espeak-ng writes speech to stdout, and ffmpeg reads it from stdin and writes an MP4
        // audio file; the shell pipe needs sh -c.
        Process ffmpeg = new ProcessBuilder("sh", "-c", "espeak-ng --stdout 'We ship the release on Friday and Bob writes the notes.'"
                + " | ffmpeg -loglevel error -y -i - -f mp4 " + audio).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        byte[] bytes = Files.readAllBytes(audio);
        String alice = signUp("Alice");
        // Minutes need the AI service, so the limits must report it as available before anything
        // is started.
        assertTrue(ok(call("GET", "/v1/minutes/recordings/limits", alice, null)).path("aiAvailable").asBoolean());
        String videoId = ok(call("POST", "/v1/minutes/recordings/init", alice,
                Map.of("fileName", "talk.m4a", "contentType", "audio/mp4", "bytesTotal", bytes.length))).path("videoId").asText();
        String minutes = "/v1/minutes/recordings/" + videoId;
        // Starting before any bytes arrive is refused with MINUTES_NOT_UPLOADED.
        assertEquals("MINUTES_NOT_UPLOADED", json(call("POST", minutes + "/start", alice, Map.of("lang", "en"))).path("code").asText());

        // The whole file goes in one PUT whose Content-Range covers all of it: for 1000 bytes the
        // header is "bytes 0-999/1000".
        ok(HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/videos/" + videoId + "/upload")))
                .header("Authorization", "Bearer " + alice).header("Content-Type", "application/octet-stream")
                .header("Content-Range", "bytes 0-" + (bytes.length - 1) + "/" + bytes.length)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString()));
        ok(call("POST", minutes + "/start", alice, Map.of("lang", "en", "title", "Standup")));
        JsonNode status = null;
        // Polls up to 300 times at 200 ms, about 60 s, and stops early when the phase is DONE or
        // the error field is anything but JSON null.
        for (int i = 0; i < 300; i++) {
            status = ok(call("GET", minutes, alice, null));
            if ("DONE".equals(status.path("phase").asText()) || !status.path("error").isNull()) break;
            Thread.sleep(200);
        }
        assertEquals("DONE", status.path("phase").asText(), status.toString());
        assertFalse(status.path("minutesAttachmentId").isNull());
        // Another user cannot read the minutes status.
        assertEquals(403, call("GET", minutes, signUp("Bob"), null).statusCode());
    }

    @Test
    void aRecordedCallOfTwoBecomesAMeeting() throws Exception {
        String alice = signUp("Alice");
        // recordedCall returns only after the recording has both a videoId and a summaryPageId.
        JsonNode recording = recordedCall(alice, signUp("Bob"));
        JsonNode video = ok(call("GET", "/v1/videos/" + recording.path("videoId").asText() + "/status", alice, null));
        // The video's byte total must equal the recording's file size.
        assertEquals(recording.path("fileSizeBytes").asLong(), video.path("file").path("bytesTotal").asLong());
        assertEquals(200, call("GET", "/v1/attachments/" + video.path("sourceAttachmentId").asText() + "/details", alice, null).statusCode());
        JsonNode page = ok(call("GET", "/v1/pages/" + recording.path("summaryPageId").asText(), alice, null));
        // The summary page title starts with the name of the group created for the call.
        assertTrue(page.path("title").asText().startsWith("Release sync"), page.toString());
    }
}
