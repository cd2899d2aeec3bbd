package com.eldanix.meetings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.eldanix.ai.AiStubs;
import com.eldanix.chat.ChatStubs;
import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Shared steps of the meetings job tests: the model provider stand-in (started by com.eldanix.ai.AiStubs,
 * which the meeting analysis settings of jobs/meetings.properties point at) and a meeting imported from
 * text as a user makes one.
 */
abstract class MeetingsJobs extends ServerJobTest {

    static final String TRANSCRIPT = """
            Alice: We ship the release on Friday.
            Bob: I will write the release notes by Thursday.
            Alice: Good, and Carol checks the budget.
            Carol: The budget is approved for the next quarter.""";

    /** A meeting the model stand-in finds something in: two decisions and an action item. */
    static final String DECIDED = """
            Alice: We decided to ship the release on Friday.
            Bob: Action: Bob writes the release notes by Thursday.
            Carol: We decided the budget stays as approved.""";

    static {
        AiStubs.init();
        ChatStubs.init();
    }

    private static Path media;

    /**
     * What the two people of a call publish, made once: Alice's and Bob's voices (espeak-ng; Bob from 10 s), each
     * padded to 30 s, and the room's composite: a drawn face with both voices.
     */
    private static synchronized Path media() throws Exception {
        if (media != null) return media;
        Path dir = Files.createTempDirectory("call-media");
        BufferedImage face = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = face.createGraphics();
        g.setColor(new Color(120, 140, 160));
        g.fillRect(0, 0, 640, 480);
        g.setColor(new Color(60, 40, 30));
        g.fillOval(210, 85, 220, 170);
        g.setColor(new Color(225, 185, 160));
        g.fillOval(220, 110, 200, 260);
        g.setColor(new Color(70, 50, 40));
        g.fillRoundRect(245, 180, 55, 12, 8, 8);
        g.fillRoundRect(340, 180, 55, 12, 8, 8);
        g.setColor(Color.WHITE);
        g.fillOval(250, 200, 45, 22);
        g.fillOval(345, 200, 45, 22);
        g.setColor(new Color(40, 30, 30));
        g.fillOval(263, 201, 20, 20);
        g.fillOval(358, 201, 20, 20);
        g.setColor(new Color(195, 150, 130));
        g.fillPolygon(new int[] {312, 328, 335, 305}, new int[] {220, 220, 265, 265}, 4);
        g.setColor(new Color(160, 70, 70));
        g.fillArc(280, 275, 80, 40, 180, 180);
        g.dispose();
        ImageIO.write(face, "png", dir.resolve("face.png").toFile());
        run(dir, "espeak-ng", "-w", "a.wav", "We ship the release on Friday. Carol checks the budget for the next quarter.");
        run(dir, "espeak-ng", "-v", "en+m3", "-w", "b.wav", "I will write the release notes by Thursday.");
        run(dir, "ffmpeg", "-i", "a.wav", "-af", "apad=whole_dur=30", "a.ogg");
        run(dir, "ffmpeg", "-i", "b.wav", "-af", "adelay=10000:all=1,apad=whole_dur=30", "b.ogg");
        run(dir, "ffmpeg", "-loop", "1", "-framerate", "5", "-i", "face.png", "-i", "a.ogg", "-i", "b.ogg", "-filter_complex",
                "[1][2]amix=inputs=2:duration=longest", "-t", "30", "-pix_fmt", "yuv420p", "room.mp4");
        return media = dir;
    }

    private static void run(Path dir, String... command) throws Exception {
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    /**
     * A call of Alice (organizer, AI processing on) and Bob in a new group of Alice's workspace, recorded on the LiveKit stand-in from the
     * media above and stopped; returns the recording as the room lists it once it has become a meeting.
     */
    protected JsonNode recordedCall(String alice, String bob) throws Exception {
        ChatStubs.livekit("webhook", Map.of("url", url("/v1/livekit/webhook")));
        String aliceId = ChatStubs.userId(alice);
        String bobId = ChatStubs.userId(bob);
        String ws = workspaceOf(alice);
        String room = "/v1/livekit/rooms/" + ok(call("POST", "/v1/livekit/groups", alice,
                Map.of("name", "Release sync", "workspaceId", ws, "memberUserIds", List.of(bobId)))).path("id").asText();
        String lk = ok(call("GET", room.replace("rooms", "groups"), alice, null)).path("livekitRoomName").asText();
        Path published = Files.createDirectories(ChatStubs.MEDIA.resolve(lk));
        Files.copy(media().resolve("room.mp4"), published.resolve("room.mp4"));
        Files.copy(media().resolve("a.ogg"), published.resolve(aliceId + ".ogg"));
        Files.copy(media().resolve("b.ogg"), published.resolve(bobId + ".ogg"));
        ok(call("PATCH", room + "/ai-processing", alice, Map.of("enabled", true)));
        for (String id : List.of(aliceId, bobId)) {
            ChatStubs.livekit("join", Map.of("room", lk, "identity", id, "name", id.equals(aliceId) ? "Alice" : "Bob"));
            ChatStubs.livekit("publish", Map.of("room", lk, "identity", id));
        }
        String egress = ok(call("POST", room + "/recordings/start?workspaceId=" + ws, alice, null)).path("egressId").asText();
        // the room's recording and both microphones' egresses run
        for (int i = 0; i < 100 && ChatStubs.livekit("state", Map.of()).lines().filter(l -> l.endsWith(lk + " EGRESS_ACTIVE")).count() < 3; i++) {
            Thread.sleep(100);
        }
        ok(call("POST", room + "/recordings/" + egress + "/stop", alice, null));
        JsonNode recording = null;
        for (int i = 0; i < 300; i++) {
            recording = ok(call("GET", room + "/recordings", alice, null)).get(0);
            if (recording.hasNonNull("videoId") && recording.hasNonNull("summaryPageId")) return recording;
            Thread.sleep(100);
        }
        throw new AssertionError("the recorded call did not become a meeting: " + recording);
    }

    protected String workspaceOf(String token) throws Exception {
        return json(call("GET", "/v1/workspaces", token, null)).get(0).path("workspaceId").asText();
    }

    /** Imports the meeting text into the workspace; the answer's body (videoId, segmentCount, ...). */
    protected JsonNode importMeeting(String token, String workspaceId, String title) throws Exception {
        return importMeeting(token, workspaceId, title, TRANSCRIPT);
    }

    protected JsonNode importMeeting(String token, String workspaceId, String title, String transcript) throws Exception {
        return ok(call("POST", "/v1/meetings/import-from-text", token, Map.of("title", title, "language", "en",
                "occurredAt", "2026-08-04", "parentId", workspaceId, "transcript", transcript)));
    }

    /** Runs the meeting analysis (V2) as the analyse button does and waits until it has finished. */
    protected JsonNode analyse(String token, String videoId) throws Exception {
        String video = "/v1/videos/" + videoId;
        if (call("POST", video + "/meeting-analysis-v2/rebuild", token, null).statusCode() != 202) throw new AssertionError("not accepted");
        JsonNode progress = null;
        for (int i = 0; i < 100; i++) {
            progress = ok(call("GET", video + "/meeting-analysis-v2/progress", token, null));
            if ("FINISHED".equals(progress.path("state").asText())) return progress;
            Thread.sleep(100);
        }
        throw new AssertionError("analysis did not finish: " + progress);
    }

    protected JsonNode ok(HttpResponse<String> r) throws Exception {
        if (r.statusCode() / 100 != 2) throw new AssertionError(r.statusCode() + " " + r.body());
        return r.body().isBlank() ? JSON.nullNode() : json(r);
    }
}
