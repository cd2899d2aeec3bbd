/*
 * Tests that a meeting imported from text can be downloaded as a plain transcript, subtitles, a
 * PDF, a ZIP bundle and a minutes document, and that its recording can be read through a public
 * share link. The download helper returns raw bytes, and the test reads each format in its own
 * way: text, ZIP entry names, or one entry of the minutes archive. The recording id that sharing
 * needs comes from the recordings list, which is why the meeting is imported first. Other tests
 * check that an outsider is refused, and that minutes of a recorded call reach a participant by
 * mail.
 */
package com.eldanix.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.fasterxml.jackson.databind.JsonNode;


import org.junit.jupiter.api.Test;

/** Export and sharing: a meeting's transcript and minutes as files, and its recording by public link. */
class MeetingExportShareJobTest extends MeetingsJobs {

    /**
     * Sends a GET with the given bearer token and returns the body as raw bytes without checking
     * the status, so callers can assert on refusals as well as on successful downloads.
     */
    private HttpResponse<byte[]> download(String path, String token) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).header("Authorization", "Bearer " + token).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void meetingIsExportedAndSharedByLink() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Release sync").path("videoId").asText();
        String export = "/v1/videos/" + videoId + "/export/";

        // The imported lines are expected 12 s apart, so the second line is stamped [00:12].
        String text = new String(download(export + "transcript.txt", alice).body(), StandardCharsets.UTF_8);
        assertTrue(text.contains("[00:12] Bob: I will write the release notes by Thursday."), text);
        // The SRT check expects CRLF line ends and 1-based cue numbers: the fourth line is cue 4,
        // running from 36 s to the 48 s end of the meeting.
        String srt = new String(download(export + "transcript.srt", alice).body(), StandardCharsets.UTF_8);
        assertTrue(srt.contains("4\r\n00:00:36,000 --> 00:00:48,000\r\nCarol: The budget is approved"), srt);
        HttpResponse<byte[]> pdf = download(export + "transcript.pdf", alice);
        // Only the first five bytes are decoded, enough to see the PDF header marker.
        assertTrue(new String(pdf.body(), 0, 5, StandardCharsets.US_ASCII).startsWith("%PDF"));
        List<String> names = new ArrayList<>();
        // Each entry is read only for its name; the list keeps archive order, so the assertion
        // below also fixes the order of the three files.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download(export + "everything.zip", alice).body()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertEquals(List.of("summary.pdf", "transcript.pdf", "transcript.txt"), names);
        // A .docx file is itself a ZIP archive, and its body text is in word/document.xml, which
        // zipText pulls out.
        String docx = zipText(download(export + "minutes.docx", alice).body(), "word/document.xml");
        assertTrue(docx.contains("Alice, Bob, Carol"), docx);

        String recordingId = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0).path("id").asText();
        String link = ok(call("POST", "/v1/meeting-recordings/" + recordingId + "/recording-share", alice, null)).path("url").asText();
        // The share URL ends in its token; everything after the last slash is sent to the public
        // endpoint, which is called without any user token.
        String token = link.substring(link.lastIndexOf('/') + 1);
        JsonNode shared = ok(call("GET", "/v1/public/recordings/" + token, null, null));
        assertEquals(4, shared.path("transcript").size());
        assertEquals("Carol", shared.path("transcript").get(3).path("speaker").asText());
    }

    @Test
    void strangersGetNoExportNorShare() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Closed sync").path("videoId").asText();
        String recordingId = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0).path("id").asText();
        String bob = signUp("Bob");
        // The second user owns neither the video nor the recording, so export and share both
        // answer 403, while an unknown public token answers 404.
        assertEquals(403, download("/v1/videos/" + videoId + "/export/transcript.txt", bob).statusCode());
        assertEquals(403, call("POST", "/v1/meeting-recordings/" + recordingId + "/recording-share", bob, null).statusCode());
        assertEquals(404, call("GET", "/v1/public/recordings/forged.token", null, null).statusCode());
    }

    /**
     * Walks the archive's entries in order and returns the first one whose name matches exactly,
     * decoded as UTF-8; readAllBytes reads only the current entry, not the rest of the archive.
     */
    private static String zipText(byte[] zip, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(name)) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // Reached only when the loop ran out of entries, so a missing entry fails the test with
        // its name.
        throw new AssertionError(name + " missing");
    }

    @Test
    void minutesOfARecordedCallAreMailedToAParticipant() throws Exception {
        String alice = signUp("Alice");
        // The sender's address is confirmed first: the 36-character uuid is taken from the link in
        // the confirmation letter and opened without a token.
        String uuid = letterTo(ok(call("GET", "/v1/me", alice, null)).path("email").asText(), "/v1/confirm\\?uuid=([0-9a-f-]{36})");
        assertEquals(200, call("GET", "/v1/confirm?uuid=" + uuid, null, null).statusCode());
        String bob = signUp("Bob");
        String bobEmail = ok(call("GET", "/v1/me", bob, null)).path("email").asText();
        String recordingId = recordedCall(alice, bob).path("id").asText();

        JsonNode sent = ok(call("POST", "/v1/meeting-recordings/" + recordingId + "/minutes-shares", alice,
                Map.of("recipients", List.of(Map.of("email", bobEmail, "name", "Bob")), "lang", "en")));
        assertEquals(bobEmail, sent.path("shares").path(0).path("email").asText(), sent.toString());
        // Looks for a letter to the recipient that carries a /meeting-minutes/ link with a
        // URL-safe token.
        letterTo(bobEmail, "/meeting-minutes/([A-Za-z0-9_-]+)");
    }
}
