/*
 * Tests the recordings library: a meeting imported from text is listed with its length, found by
 * transcript search, renamed, recognised as a duplicate on re-import and deleted. Import rejects a
 * missing place or title and a bad date, and hides recordings from strangers. Uploaded videos go
 * through a private helper that initialises the upload and sends every byte in one PUT. One test
 * checks that the owner alone can download the original file; another cuts a clip between subtitle
 * times and checks its length and leading silence with ffmpeg.
 */
package com.eldanix.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Recordings library: a meeting imported from text is listed, searched, renamed and removed; clips of an uploaded one. */
class RecordingsLibraryJobTest extends MeetingsJobs {

    @Test
    void importedMeetingIsListedSearchedRenamedAndRemoved() throws Exception {
        String alice = signUp("Alice");
        JsonNode meeting = importMeeting(alice, workspaceOf(alice), "Planning");
        // Each of the four lines of TRANSCRIPT becomes one segment.
        assertEquals(4, meeting.path("segmentCount").asInt());
        String videoId = meeting.path("videoId").asText();

        JsonNode item = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0);
        assertEquals(videoId, item.path("videoId").asText());
        // Four segments 12 s apart make 4 × 12 = 48 s.
        assertEquals(48, item.path("durationSec").asInt());
        String recordingId = item.path("id").asText();

        // Two lines mention the budget, so the meeting gives two hits; the second is the last
        // line, whose speaker is expected to be Carol.
        JsonNode hits = ok(call("GET", "/v1/recordings/transcript-search?q=budget", alice, null));
        assertEquals(recordingId, hits.get(0).path("recordingId").asText());
        assertEquals(2, hits.get(0).path("hits").size());
        assertEquals("Carol", hits.get(0).path("hits").get(1).path("speaker").asText());

        // A rename answers 204 with no body, so the new title is read back separately.
        assertEquals(204, call("PATCH", "/v1/recordings/" + recordingId, alice, Map.of("title", "Release planning")).statusCode());
        assertEquals("Release planning", ok(call("GET", "/v1/recordings/" + recordingId, alice, null)).path("title").asText());

        // importing the same text again gives the same meeting
        assertTrue(importMeeting(alice, workspaceOf(alice), "Planning").path("duplicate").asBoolean());

        // Deleting once empties the list, which shows that the duplicate import above added no
        // second recording.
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
        // Without a parentId the import fails with ERR_PLACE_REQUIRED, without a title with
        // ERR_TITLE_REQUIRED, and a date that cannot be parsed with ERR_BAD_DATE.
        assertEquals("ERR_TITLE_REQUIRED", json(call("POST", "/v1/meetings/import-from-text", alice,
                Map.of("parentId", ws, "transcript", TRANSCRIPT))).path("code").asText());
        assertEquals("ERR_BAD_DATE", json(call("POST", "/v1/meetings/import-from-text", alice,
                Map.of("title", "T", "parentId", ws, "occurredAt", "next week", "transcript", TRANSCRIPT))).path("code").asText());

        importMeeting(alice, ws, "Private");
        String recordingId = ok(call("GET", "/v1/recordings", alice, null)).path("items").get(0).path("id").asText();
        String bob = signUp("Bob");
        // To a stranger another user's recording answers 404, so they cannot tell whether it
        // exists, and search returns nothing.
        assertEquals(404, call("GET", "/v1/recordings/" + recordingId, bob, null).statusCode());
        assertEquals(404, call("DELETE", "/v1/recordings/" + recordingId, bob, null).statusCode());
        assertEquals(0, ok(call("GET", "/v1/recordings/transcript-search?q=budget", bob, null)).size());
        // A title of only whitespace is refused with 400.
        assertEquals(400, call("PATCH", "/v1/recordings/" + recordingId, alice, Map.of("title", " ")).statusCode());

        // a name on a line of its own speaks the lines that follow as one reply
        assertEquals(1, importMeeting(alice, ws, "Notes", "Alice:\nWe ship on Friday.\nCarol checks the budget.")
                .path("segmentCount").asInt());
    }

    @Test
    void aRevokedFileKeepsItsRecordingOutOfTheSharedList() throws Exception {
        String alice = signUp("Alice");
        String file = importMeeting(alice, workspaceOf(alice), "Planning").path("sourceAttachmentId").asText();
        String bob = signUp("Bob");
        String bobId = json(call("GET", "/v1/profile/me", bob, null)).path("id").asText();
        // VIEW is granted first and then replaced by NONE, so the second pass checks that
        // withdrawing access removes the shared recording.
        for (String right : new String[] {"VIEW", "NONE"}) {
            assertEquals(200, call("POST", "/v1/access/permissions", alice, Map.of("attachmentId", file, "userId", bobId,
                    "accessRight", right, "accessType", "PRIVATE")).statusCode());
            // The shared list holds the recording only while the file grants VIEW: 1 after VIEW, 0
            // after NONE.
            assertEquals("VIEW".equals(right) ? 1 : 0, ok(call("GET", "/v1/recordings?scope=SHARED", bob, null)).path("items").size());
        }
    }

    @Test
    void uploadedRecordingIsDownloadedByItsOwnerOnly() throws Exception {
        Path file = Files.createTempFile("standup", ".mp4");
        // Builds a one-second MP4 of a sine tone over a blue picture; -shortest keeps the two
        // streams the same length.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=1",
                "-f", "lavfi", "-i", "color=c=blue:s=64x64:d=1", "-shortest", "-pix_fmt", "yuv420p", file.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        byte[] bytes = Files.readAllBytes(file);
        String alice = signUp("Alice");
        // autogenDisabled is true here, while the clip test passes false.
        String videoId = upload(alice, "standup.mp4", bytes, true);

        // The export must return the uploaded bytes unchanged, named by the original file name in
        // Content-Disposition.
        HttpResponse<byte[]> got = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/videos/" + videoId + "/export/recording")))
                .header("Authorization", "Bearer " + alice).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, got.statusCode());
        assertTrue(got.headers().firstValue("Content-Disposition").orElse("").contains("standup.mp4"));
        assertArrayEquals(bytes, got.body());
        // Another user is refused the download with 403.
        assertEquals(403, call("GET", "/v1/videos/" + videoId + "/export/recording", signUp("Bob"), null).statusCode());
    }

    @Test
    void clipOfAnUploadedConversationIsCutFromItsTranscriptTimes() throws Exception {
        // Two voices, three turns with 1.5 s of silence between them, on a blue picture.
        Path dir = Files.createTempDirectory("talk");
        // Each turn is written to its own WAV file, and ffmpeg concatenates three turns with two
        // 1.5 s silent inputs between them, then adds a blue video track; -shortest ends the
        // endless colour source with the audio.
        Process made = new ProcessBuilder("sh", "-c", "espeak-ng -s 140 -v en-us+m3 -w a.wav 'Good morning everyone. Let us review"
                + " the release plan for this week.' && espeak-ng -s 140 -v en-us+f3 -w b.wav 'The build is green and the release"
                + " notes are written.' && espeak-ng -s 140 -v en-us+m3 -w c.wav 'Thank you. Then we ship the release on Friday.'"
                + " && ffmpeg -loglevel error -y -i a.wav -f lavfi -t 1.5 -i anullsrc=r=22050:cl=mono -i b.wav -f lavfi -t 1.5"
                + " -i anullsrc=r=22050:cl=mono -i c.wav -f lavfi -i color=c=blue:s=64x64:r=10 -filter_complex"
                + " '[0:a][1:a][2:a][3:a][4:a]concat=n=5:v=0:a=1[a]' -map 5:v -map '[a]' -shortest -pix_fmt yuv420p talk.mp4")
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, made.waitFor());
        String alice = signUp("Alice");
        String videoId = upload(alice, "talk.mp4", Files.readAllBytes(dir.resolve("talk.mp4")), false);

        // The player asks for subtitles: the stand-in's speech recogniser hears one segment per turn.
        JsonNode track = ok(call("GET", "/v1/videos/" + videoId + "/subtitles", alice, null)).get(0);
        // The subtitle track URL is fetched as WebVTT text.
        String vtt = call("GET", track.path("url").asText(), alice, null).body();
        assertTrue(vtt.contains("release"), vtt);
        List<Double> times = new ArrayList<>();
        // Captures each mm:ss.mmm stamp followed by " -->" or by the end of a line, that is, both
        // the start and the end of every cue.
        Matcher stamp = Pattern.compile("(\\d\\d):(\\d\\d\\.\\d{3})(?= -->| *\\n)").matcher(vtt);
        while (stamp.find()) times.add(Integer.parseInt(stamp.group(1)) * 60 + Double.parseDouble(stamp.group(2)));
        // Three cues give six stamps: the start and end of the first turn are at indices 0 and 1,
        // of the second at 2 and 3.
        assertEquals(6, times.size(), vtt);

        // Adopted, the transcript makes the upload a meeting; the clip runs from the end of the first turn
        // to the end of the second: silent until the second turn starts, and as long as asked.
        assertEquals(202, call("POST", "/v1/videos/" + videoId + "/transcript/adopt-subtitles", alice, null).statusCode());
        HttpResponse<String> cut = null;
        // Retries while the clip request answers 404, up to 100 times with a 100 ms sleep in the
        // update step.
        for (int i = 0; i < 100 && (cut == null || cut.statusCode() == 404); i++, Thread.sleep(100)) {
            cut = call("POST", "/v1/videos/" + videoId + "/clips", alice, Map.of("startSec", times.get(1), "endSec", times.get(3)));
        }
        Path clip = dir.resolve("clip.mp4");
        HTTP.send(HttpRequest.newBuilder(URI.create(url(ok(cut).path("url").asText()))).header("Authorization", "Bearer " + alice)
                .build(), HttpResponse.BodyHandlers.ofFile(clip));
        // ffmpeg writes the probe's duration and silencedetect output to stderr, which is merged
        // into stdout so one read captures both.
        Process probe = new ProcessBuilder("ffmpeg", "-hide_banner", "-i", clip.toString(), "-af", "silencedetect=n=-50dB:d=0.5",
                "-f", "null", "-").redirectErrorStream(true).start();
        String heard = new String(probe.getInputStream().readAllBytes());
        assertEquals(0, probe.waitFor(), heard);
        Matcher length = Pattern.compile("Duration: 00:00:(\\S+),").matcher(heard);
        // Takes the first silence_start and the nearest silence_end after it, so only the leading
        // gap is measured.
        Matcher silent = Pattern.compile("silence_start: (\\S+)\\s[\\s\\S]*?silence_end: (\\S+)").matcher(heard);
        assertTrue(length.find() && silent.find(), heard);
        // Example: cues ending at 3.2 s and 7.9 s give a clip of 7.9 − 3.2 = 4.7 s, accepted
        // within 0.2 s.
        assertEquals(times.get(3) - times.get(1), Double.parseDouble(length.group(1)), 0.2);
        assertEquals(0, Double.parseDouble(silent.group(1)), 0.1);
        // The clip starts at the end of the first turn, so it is silent from 0 until the second
        // turn begins, about 1.5 s in (times[2] − times[1]), within 0.5 s.
        assertEquals(times.get(2) - times.get(1), Double.parseDouble(silent.group(2)), 0.5);
    }

    /**
     * Initialises a video upload in the user's first workspace and then sends every byte in one
     * PUT, so a single request completes it.
     */
    private String upload(String token, String name, byte[] bytes, boolean autogenDisabled) throws Exception {
        String videoId = ok(call("POST", "/v1/videos/init", token, Map.of("parentId", workspaceOf(token), "parentType", "WORKSPACE",
                "autogenDisabled", autogenDisabled, "file", Map.of("originalFileName", name, "contentType", "video/mp4",
                        "bytesTotal", bytes.length)))).path("videoId").asText();
        HttpResponse<String> sent = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/videos/" + videoId + "/upload")))
                .header("Authorization", "Bearer " + token).header("Content-Range", "bytes 0-" + (bytes.length - 1) + "/" + bytes.length)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
        // The answer to this single PUT must report the upload as completed before the video id is
        // handed back.
        assertTrue(ok(sent).path("completed").asBoolean());
        return videoId;
    }
}
