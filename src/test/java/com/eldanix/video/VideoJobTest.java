/*
 * Drives the video features over HTTP with the media files under MEDIA. The first test uploads a
 * clip in two chunks through the resumable upload URL, reads a byte range of the raw file and
 * polls until conversion completes. It then follows the HLS master playlist to a variant playlist
 * and a segment, and checks the storyboard. Later tests cover upload checks, access by an
 * outsider, version replacement, subtitles, chapters, bookmarks, progress, edit lists, covers,
 * player telemetry with first-play timing, and waveforms for audio attachments.
 */
package com.eldanix.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job video: resumable upload, conversion by the converter worker, HLS playback, storyboards and what viewers add. */
class VideoJobTest extends VideoJobs {

    @Test
    void ownerUploadsAVideoAndPlaysItOverHls() throws Exception {
        String alice = signUp("Alice");
        byte[] clip = Files.readAllBytes(MEDIA.resolve("clip.mp4"));
        // Init declares the total size up front, and its answer gives the video id, an upload URL
        // for chunks and the source attachment id later used for the storyboard.
        JsonNode init = json(call("POST", "/v1/videos/init", alice, Map.of("parentId", page(alice), "parentType", "PAGE",
                "file", Map.of("originalFileName", "clip.mp4", "contentType", "video/mp4", "bytesTotal", clip.length))));
        String video = init.path("videoId").asText();
        String upload = init.path("uploadUrl").asText();
        // Integer halving means an odd length leaves the extra byte in the second chunk, which
        // runs from half to the end.
        int half = clip.length / 2;
        assertEquals(200, chunk(upload, alice, clip, 0, half).statusCode());
        // Sending the first chunk again conflicts, and the server reports the offset it expects
        // next, which is half once the first chunk is taken.
        HttpResponse<String> again = chunk(upload, alice, clip, 0, half);
        assertEquals(409, again.statusCode());
        assertEquals(half, json(again).path("expectedOffset").asInt());
        // The second chunk reaches the declared total, so the upload reports completion.
        assertTrue(json(chunk(upload, alice, clip, half, clip.length)).path("completed").asBoolean());

        // A Range of bytes 0-99 is inclusive at both ends, so the 206 partial answer holds 100
        // bytes.
        HttpResponse<byte[]> raw = HTTP.send(HttpRequest.newBuilder(java.net.URI.create(url("/v1/videos/" + video + "/raw")))
                .header("Authorization", "Bearer " + alice).header("Range", "bytes=0-99").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, raw.statusCode());
        assertEquals(100, raw.body().length);

        JsonNode status = null;
        // Up to 120 polls half a second apart, about a minute, wait for conversion; the assertion
        // after the loop shows the last status if it never finishes.
        for (int i = 0; i < 120; i++) {
            status = json(call("GET", "/v1/videos/" + video + "/status", alice, null));
            if (status.at("/readiness/pipelineComplete").asBoolean()) break;
            Thread.sleep(500);
        }
        assertTrue(status.at("/readiness/pipelineComplete").asBoolean(), status.toString());
        String master = status.at("/playback/primaryUrl").asText();
        assertTrue(master.endsWith("/master.m3u8"), master);
        // The master playlist names the variant stream, and the variant and segment paths are
        // built by replacing the master file name.
        assertTrue(call("GET", master, alice, null).body().contains("v0/stream.m3u8"));
        String playlist = call("GET", master.replace("master.m3u8", "v0/stream.m3u8"), alice, null).body();
        // The ENDLIST tag marks a finished, not live, playlist.
        assertTrue(playlist.contains("seg_000.m4s") && playlist.contains("#EXT-X-ENDLIST"), playlist);
        HttpResponse<String> segment = call("GET", master.replace("master.m3u8", "v0/seg_000.m4s"), alice, null);
        assertEquals("video/iso.segment", segment.headers().firstValue("Content-Type").orElse(""));

        String storyboard = "/v1/storyboards/attachment/" + init.path("sourceAttachmentId").asText();
        assertTrue(json(call("GET", storyboard, alice, null)).path("ready").asBoolean());
        // The VTT index maps times to regions of sprite sheets; the first cue points at the
        // top-left 160 by 90 tile of the first sheet.
        assertTrue(call("GET", storyboard + "/index.vtt", alice, null).body().contains("sheet_0.jpg#xywh=0,0,160,90"));
    }

    @Test
    void uploadsAreCheckedAndStrangersSeeNothing() throws Exception {
        String alice = signUp("Alice");
        String page = page(alice);
        // A declared size of zero is refused, and so is an init with no parent id and no file
        // name.
        HttpResponse<String> empty = call("POST", "/v1/videos/init", alice, Map.of("parentId", page, "parentType", "PAGE",
                "file", Map.of("originalFileName", "a.mp4", "bytesTotal", 0)));
        assertEquals(400, empty.statusCode());
        assertEquals(400, call("POST", "/v1/videos/init", alice, Map.of("parentType", "PAGE", "file", Map.of("bytesTotal", 5))).statusCode());

        String mallory = signUp("Mallory");
        assertEquals(403, call("POST", "/v1/videos/init", mallory, Map.of("parentId", page, "parentType", "PAGE",
                "file", Map.of("originalFileName", "a.mp4", "bytesTotal", 5))).statusCode());
        // The video is created only after the refused init, so the outsider's 403s below are about
        // an existing video.
        String video = uploadedVideo(alice).path("videoId").asText();
        assertEquals(403, call("GET", "/v1/videos/" + video + "/status", mallory, null).statusCode());
        assertEquals(403, call("GET", "/v1/videos/" + video + "/waveform", mallory, null).statusCode());
    }

    @Test
    void aNewVersionReplacesTheActiveFile() throws Exception {
        String alice = signUp("Alice");
        String video = uploadedVideo(alice).path("videoId").asText();
        byte[] clip = Files.readAllBytes(MEDIA.resolve("clip.mp4"));
        // A version init on a video with one upload returns revision 2.
        JsonNode version = json(call("POST", "/v1/videos/" + video + "/versions/init", alice,
                Map.of("file", Map.of("originalFileName", "take2.mp4", "contentType", "video/mp4", "bytesTotal", clip.length))));
        assertEquals(2, version.path("revisionNumber").asInt(), version.toString());
        assertEquals(200, chunk(version.path("uploadUrl").asText(), alice, clip, 0, clip.length).statusCode());
        String id = version.path("versionId").asText();
        // Activating makes the new upload the active file, as the version list then reports.
        assertEquals(200, call("POST", "/v1/videos/" + video + "/versions/" + id + "/activate", alice, null).statusCode());
        JsonNode list = json(call("GET", "/v1/videos/" + video + "/versions", alice, null));
        assertEquals(id, list.path("activeVersionId").asText(), list.toString());
        // A further init gets revision 3, which shows that revision 2 was taken by the activated
        // version and not reused as a draft.
        JsonNode next = json(call("POST", "/v1/videos/" + video + "/versions/init", alice,
                Map.of("file", Map.of("originalFileName", "take3.mp4", "contentType", "video/mp4", "bytesTotal", clip.length))));
        assertEquals(3, next.path("revisionNumber").asInt(), "the replaced version is no draft: " + next);
    }

    @Test
    void viewersAddSubtitlesChaptersBookmarksProgressAndEdits() throws Exception {
        String alice = signUp("Alice");
        String video = uploadedVideo(alice).path("videoId").asText();
        String base = "/v1/videos/" + video;
        // A minimal WebVTT file: the header, a blank line and one two-second cue.
        byte[] vtt = "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nHello video\n".getBytes(StandardCharsets.UTF_8);
        // Language, label and the default flag travel as query parameters, and the body is the
        // file itself.
        JsonNode track = json(multipart(base + "/subtitles?lang=en&label=English&default=true", alice, "en.vtt", "text/vtt", vtt));
        assertTrue(track.path("isDefault").asBoolean(), track.toString());
        assertTrue(call("GET", track.path("url").asText(), alice, null).body().contains("Hello video"));
        // A plain-text file named .txt is refused as a subtitle track.
        assertEquals(400, multipart(base + "/subtitles?lang=en", alice, "notes.txt", "text/plain",
                "not subtitles".getBytes(StandardCharsets.UTF_8)).statusCode());

        // Start seconds may be fractional; the answer lists the chapters in the order sent, so
        // index 1 is Main.
        JsonNode chapters = json(call("PUT", base + "/chapters", alice,
                Map.of("chapters", List.of(Map.of("startSec", 0, "title", "Intro"), Map.of("startSec", 1.5, "title", "Main")))));
        assertEquals("Main", chapters.path(1).path("title").asText(), chapters.toString());
        assertEquals(201, call("POST", base + "/bookmarks", alice, Map.of("startMs", 500, "endMs", 1500, "note", "nice")).statusCode());
        assertEquals("nice", json(call("GET", base + "/bookmarks", alice, null)).at("/bookmarks/0/note").asText());
        // Progress is saved, and the same 1.2 seconds is read back on the next line.
        call("POST", base + "/progress", alice, Map.of("positionSec", 1.2, "durationSec", 3));
        assertEquals(1.2, json(call("GET", base + "/progress", alice, null)).path("positionSec").asDouble());

        // The visible range is set to 200-2800 ms, and its end is read back from the edit list
        // below.
        assertEquals(200, call("PUT", base + "/edit-list/visible-range", alice, Map.of("startMs", 200, "endMs", 2800)).statusCode());
        // A clip of kind SHORT is accepted, while CUT with the same bounds is refused on the next
        // line.
        assertEquals(201, call("POST", base + "/edit-list/clips", alice, Map.of("kind", "SHORT", "startMs", 1000, "endMs", 2000)).statusCode());
        assertEquals(400, call("POST", base + "/edit-list/clips", alice, Map.of("kind", "CUT", "startMs", 1000, "endMs", 2000)).statusCode());
        JsonNode edits = json(call("GET", base + "/edit-list", alice, null));
        assertEquals(2800, edits.at("/visibleRange/endMs").asInt(), edits.toString());

        // The same crop request is refused before a cover is uploaded and accepted after, echoing
        // h as 0.5.
        assertEquals(400, call("PUT", base + "/cover/crop", alice, Map.of("aspect", "16:9", "x", 0, "y", 0, "w", 1, "h", 0.5)).statusCode(),
                "no cover to crop yet");
        assertEquals(200, multipart(base + "/cover", alice, "cover.jpg", "image/jpeg", Files.readAllBytes(MEDIA.resolve("cover.jpg"))).statusCode());
        assertEquals(0.5, json(call("PUT", base + "/cover/crop", alice, Map.of("aspect", "16:9", "x", 0, "y", 0, "w", 1, "h", 0.5)))
                .path("h").asDouble());
    }

    @Test
    void playerTelemetryFirstPlayAndProblemReport() throws Exception {
        String alice = signUp("Alice");
        String video = uploadedVideo(alice).path("videoId").asText();
        // The batch has two events, one without a type; both count as received, but only the typed
        // one is stored.
        JsonNode received = json(call("POST", "/v1/telemetry/events", alice, List.of(
                Map.of("type", "player_stall", "videoId", video, "data", Map.of("atSec", 1)), Map.of("videoId", video))));
        assertEquals(2, received.path("received").asInt());
        JsonNode events = json(call("GET", "/v1/telemetry/by-video/" + video, alice, null));
        assertEquals(1, events.size(), "an event without a type is dropped: " + events);
        assertEquals("player_stall", events.path(0).path("type").asText());

        // An empty body marks the first play, and the SLO record then holds a positive first-play
        // timestamp.
        assertEquals(200, call("POST", "/v1/videos/" + video + "/slo/first-play", alice, Map.of()).statusCode());
        assertTrue(json(call("GET", "/v1/videos/" + video + "/slo", alice, null)).path("firstPlayAt").asLong() > 0);
        // The report is asked for with no time bounds and must still answer and count at least
        // this video's sample.
        HttpResponse<String> report = call("GET", "/v1/videos/slo/report", alice, null);
        assertEquals(200, report.statusCode(), "bounds are optional: " + report.body());
        assertTrue(json(report).path("sampleCount").asInt() >= 1);
        JsonNode problem = json(call("GET", "/v1/videos/" + video + "/problem-report", alice, null));
        assertEquals(video, problem.path("videoId").asText(), problem.toString());
    }

    @Test
    void audioFilesGetALoudnessWaveform() throws Exception {
        String alice = signUp("Alice");
        // The audio attachment is placed in a new folder of a new workspace.
        String ws = json(call("POST", "/v1/workspaces", alice, Map.of("workspaceName", "Audio"))).path("workspaceId").asText();
        String folder = json(call("POST", "/v1/folders/ui", alice, Map.of("name", "Sounds", "parentId", ws, "parentType", 1)))
                .path("folderId").asText();
        String audio = json(multipart("/v1/attachments", alice, "tone.mp3", "audio/mpeg", Files.readAllBytes(MEDIA.resolve("tone.mp3")),
                "parentId", folder, "parentType", "FOLDER")).path("id").asText();
        // With 20 buckets the waveform has exactly 20 peaks, and a steady loud tone puts the first
        // one above 100.
        JsonNode wave = json(call("GET", "/v1/attachments/" + audio + "/waveform?buckets=20", alice, null));
        assertEquals(20, wave.path("peaks").size(), wave.toString());
        assertTrue(wave.path("peaks").path(0).asInt() > 100, "a loud tone: " + wave);
        // Without a bucket count the answer must hold at least 502 peaks, since index 501 is read
        // and must also be loud; a missing index would read as 0.
        JsonNode full = json(call("GET", "/v1/attachments/" + audio + "/waveform", alice, null));
        assertTrue(full.path("peaks").path(501).asInt() > 100, "no silent gaps in a steady tone: " + full);
        // A bucket count of zero is refused.
        assertEquals(400, call("GET", "/v1/attachments/" + audio + "/waveform?buckets=0", alice, null).statusCode());
    }
}
