/*
 * Runs the meeting AI endpoints against meetings imported through the MeetingsJobs helpers, with
 * the analysis answered by the stub-chat model. The tests move from analysis to the summary page,
 * sections, chat and tone, then through findings turned into decisions, action candidates and
 * chains. They go on to minutes tables turned into tasks, semantic search and short recaps.
 * Several tests also check that a signed-up user with no access is refused or sees nothing.
 * uploadMinutes builds a Word file with Apache POI and posts it as hand-built multipart form data,
 * returning the attachment id the minutes endpoints take.
 */
package com.eldanix.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;

/**
 * Meeting AI: the analysis (V2) runs its stages against the model stand-in, the summary page and its
 * sections, questions about the meeting, and the on-demand heavy analysis.
 */
class MeetingAiJobTest extends MeetingsJobs {

    @Test
    void analysisSummaryAndQuestions() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Release review").path("videoId").asText();
        String video = "/v1/videos/" + videoId;

        // The run reports which model answered, so this confirms the analysis went to stub-chat.
        assertEquals("stub-chat", analyse(alice, videoId).path("model").asText());
        JsonNode health = ok(call("GET", video + "/meeting-analysis-v2", alice, null)).path("health");
        // The default transcript is expected to be covered as four segments processed in a single
        // window.
        assertEquals(4, health.path("coveredSegmentCount").asInt());
        assertEquals(1, health.path("completedWindowCount").asInt());

        // Rebuilding the summary returns the page id, and the page's meeting model must point back
        // at the same video.
        String pageId = ok(call("POST", video + "/meeting-summary/rebuild", alice, null)).path("pageId").asText();
        assertEquals(videoId, ok(call("GET", "/v1/pages/" + pageId + "/meeting-model", alice, null)).path("videoId").asText());
        JsonNode participants = ok(call("GET", video + "/meeting-model", alice, null)).path("participants");
        assertEquals(3, participants.size());

        // The PUT echoes the stored body, and the listing then shows decisions as the first
        // section.
        assertEquals("Ship on Friday", ok(call("PUT", video + "/summary-sections/decisions", alice,
                Map.of("body", "Ship on Friday"))).path("body").asText());
        assertEquals("decisions", ok(call("GET", video + "/summary-sections", alice, null)).path("sections").get(0).path("section").asText());

        JsonNode answer = ok(call("POST", video + "/chat", alice, Map.of("question", "When do we ship?")));
        assertEquals("ANSWERED", answer.path("status").asText());
        // the stand-in answers with the prompt it was given: the transcript and the question
        assertTrue(answer.path("body").asText().contains("[00:12] Bob: I will write the release notes"), answer.toString());
        // The history holds the question and its answer, hence two messages.
        assertEquals(2, ok(call("GET", video + "/chat", alice, null)).path("messages").size());

        // the stand-in finds no emotional spans: the meeting reads as neutral
        assertTrue(ok(call("POST", video + "/meeting-tone/rebuild", alice, null)).path("success").asBoolean());
        assertEquals("NEUTRAL", ok(call("GET", video + "/meeting-tone", alice, null)).path("state").asText());

        // 202 means the heavy analysis was only accepted; its state then reports that the caller
        // started it.
        assertEquals(202, call("POST", video + "/meeting-analysis/start", alice, null).statusCode());
        assertTrue(ok(call("GET", video + "/meeting-analysis/state", alice, null)).path("startedByMe").asBoolean());
    }

    @Test
    void questionsSectionsAndStrangersAreChecked() throws Exception {
        String alice = signUp("Alice");
        String video = "/v1/videos/" + importMeeting(alice, workspaceOf(alice), "Quiet review").path("videoId").asText();
        // A question of only a space counts as missing.
        assertEquals("ERR_QUESTION_REQUIRED", json(call("POST", video + "/chat", alice, Map.of("question", " "))).path("code").asText());
        assertEquals("ERR_UNKNOWN_SECTION", json(call("PUT", video + "/summary-sections/bogus", alice, Map.of("body", "x"))).path("code").asText());
        // nothing found yet: no page can be composed from the analysis
        assertEquals(409, call("POST", video + "/meeting-analysis-v2/compose-page", alice, null).statusCode());

        String bob = signUp("Bob");
        // Bob is signed up but has no access to Alice's workspace, so chat, analysis and section
        // edits are all forbidden.
        assertEquals(403, call("POST", video + "/chat", bob, Map.of("question", "hi")).statusCode());
        assertEquals(403, call("GET", video + "/meeting-analysis-v2", bob, null).statusCode());
        assertEquals(403, call("PUT", video + "/summary-sections/decisions", bob, Map.of("body", "x")).statusCode());
    }

    @Test
    void findingsBecomeDecisionsActionsAndThePage() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Release decisions", DECIDED).path("videoId").asText();
        String video = "/v1/videos/" + videoId;
        analyse(alice, videoId);

        JsonNode analysis = ok(call("GET", video + "/meeting-analysis-v2", alice, null));
        // The DECIDED transcript gives three verified findings, with the decision first and the
        // action second.
        assertEquals(3, analysis.path("health").path("verifiedFindingCount").asInt(), analysis.toString());
        JsonNode decision = analysis.path("findings").get(0);
        assertEquals("DECISION", decision.path("kind").asText());
        JsonNode evidence = decision.path("evidence").get(0);
        assertEquals("We decided to ship the release on Friday.", evidence.path("quote").asText());
        // VERIFIED_EXACT means the quote was matched word for word in the transcript.
        assertEquals("VERIFIED_EXACT", evidence.path("verificationStatus").asText());
        JsonNode action = analysis.path("findings").get(1);
        assertEquals("ACTION", action.path("kind").asText());
        assertEquals("Bob", action.path("speakerKey").asText());
        // The action's evidence starts at ordinal 1 and is spoken by Bob.
        assertEquals(1, action.path("evidence").get(0).path("startOrdinal").asInt());

        // The decision list opens with task candidates, and its first item is the action finding
        // found above.
        JsonNode listed = ok(call("GET", video + "/decision-list", alice, null)).path("sections").get(0);
        assertEquals("TASK_CANDIDATE", listed.path("key").asText());
        assertEquals(action.path("id").asText(), listed.path("items").get(0).path("findingId").asText());

        String pageId = ok(call("POST", video + "/meeting-summary/rebuild", alice, null)).path("pageId").asText();
        // The summary page must exist before composing; composing then writes one action to it,
        // which appears as a pending assigned-action candidate.
        JsonNode composed = ok(call("POST", video + "/meeting-analysis-v2/compose-page", alice, null));
        assertTrue(composed.path("written").asBoolean(), composed.toString());
        assertEquals(1, composed.path("actions").asInt());
        JsonNode candidate = ok(call("GET", "/v1/pages/" + pageId + "/meeting-action-candidates", alice, null)).get(0);
        assertEquals("ASSIGNED_ACTION", candidate.path("commitmentType").asText());
        assertEquals("PENDING", candidate.path("userDecision").asText());

        // Confirming sets the finding's review status; a stranger's attempt to reject it is
        // refused below.
        assertEquals("CONFIRMED", ok(call("PATCH", "/v1/meetings/findings/" + decision.path("id").asText(), alice,
                Map.of("action", "CONFIRM"))).path("reviewStatus").asText());
        // two decisions are enough to ask for a chain; none rests on the other
        assertTrue(ok(call("POST", video + "/meeting-decision-chain/rebuild", alice, null)).path("success").asBoolean());
        assertEquals(403, call("PATCH", "/v1/meetings/findings/" + decision.path("id").asText(), signUp("Bob"),
                Map.of("action", "REJECT")).statusCode());
    }

    @Test
    void chainAskedButLeftWithoutLinksCountsAsAnalysed() throws Exception {
        String alice = signUp("Alice");
        // Two "We decided" lines give two decisions with nothing linking them.
        String videoId = importMeeting(alice, workspaceOf(alice), "Unlinked decisions", """
                Alice: Good morning, everyone.
                Bob: Morning, all here.
                Alice: We decided to ship the release on Friday.
                Carol: We decided the budget stays as approved.""").path("videoId").asText();
        analyse(alice, videoId);
        String pageId = ok(call("POST", "/v1/videos/" + videoId + "/meeting-summary/rebuild", alice, null)).path("pageId").asText();
        // the stand-in cites lines 2 and 3 as conclusions, but there are only C0 and C1: nothing is stored but the run
        assertEquals(0, ok(call("POST", "/v1/videos/" + videoId + "/meeting-decision-chain/rebuild", alice, null)).path("links").asInt());
        // Even with zero links stored, the page reports NO_LINKS rather than an unanalysed state.
        assertEquals("NO_LINKS", ok(call("GET", "/v1/pages/" + pageId + "/meeting-decision-chain", alice, null)).path("state").asText());
    }

    @Test
    void actionQuotedWithATabKeepsItsEvidence() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Tabbed notes", "Bob: Action: Bob writes\tthe notes.").path("videoId").asText();
        analyse(alice, videoId);
        String pageId = ok(call("POST", "/v1/videos/" + videoId + "/meeting-summary/rebuild", alice, null)).path("pageId").asText();
        JsonNode candidate = ok(call("GET", "/v1/pages/" + pageId + "/meeting-action-candidates", alice, null)).get(0);
        // The tab inside the line must survive into the stored quote exactly as spoken.
        assertEquals("Action: Bob writes\tthe notes.", candidate.path("evidence").path(0).path("quote").asText(), candidate.toString());
    }

    @Test
    void minutesActionItemsBecomeTasks() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        // The project is made first so the preview can offer it as a target.
        String project = ok(call("POST", "/v1/project", alice, Map.of("name", "Release", "workspaceId", ws, "key", "REL"))).path("id").asText();
        String attachment = uploadMinutes(alice, ws);

        JsonNode preview = ok(call("POST", "/v1/minutes/action-items/preview", alice, Map.of("attachmentId", attachment)));
        // The table's header row is skipped, leaving two action items.
        assertEquals(2, preview.path("items").size());
        JsonNode first = preview.path("items").get(0);
        assertEquals("Write the release notes", first.path("text").asText());
        assertEquals("Bob", first.path("owner").asText());
        // The owner cell "06.08.2026" comes back as the ISO date "2026-08-06", read day first.
        assertEquals("2026-08-06", first.path("due").asText());
        assertEquals(project, preview.path("projects").get(0).path("id").asText());

        // Only the first item is sent, so one task is created with its text as title.
        JsonNode created = ok(call("POST", "/v1/minutes/action-items/create", alice, Map.of("attachmentId", attachment,
                "projectId", project, "items", List.of(Map.of("text", "Write the release notes", "owner", "Bob", "due", "2026-08-06")))));
        assertEquals("Write the release notes", created.path("created").path(0).path("title").asText());

        // A body without attachmentId is rejected with MINUTES_INVALID.
        assertEquals("MINUTES_INVALID", json(call("POST", "/v1/minutes/action-items/preview", alice, Map.of())).path("code").asText());
        // A user outside the workspace gets 404 for the attachment, not 403.
        assertEquals(404, call("POST", "/v1/minutes/action-items/preview", signUp("Bob"), Map.of("attachmentId", attachment)).statusCode());
    }

    /** A minutes Word file with an action-item table, uploaded into the workspace as the file picker does. */
    private String uploadMinutes(String token, String workspaceId) throws Exception {
        // The document is written into memory inside try-with-resources, so it is closed once its
        // bytes are out.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("Minutes of the release review");
            XWPFTable table = doc.createTable(3, 3);
            // A header row and two data rows whose due dates use different formats, "06.08.2026"
            // and "August 10, 2026".
            String[][] cells = {{"Task", "Owner", "Due"}, {"Write the release notes", "Bob", "06.08.2026"},
                    {"Check the budget", "Carol", "August 10, 2026"}};
            // Fills the 3 by 3 table cell by cell from the array, row r and column c.
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) table.getRow(r).getCell(c).setText(cells[r][c]);
            doc.write(docx);
        }
        // A random boundary keeps the separator from appearing inside the document bytes.
        String boundary = "----meetings" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // First part: the file itself, named minutes.docx with the Word content type.
        body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"minutes.docx\"\r\n"
                + "Content-Type: application/vnd.openxmlformats-officedocument.wordprocessingml.document\r\n\r\n").getBytes());
        body.writeBytes(docx.toByteArray());
        // Two plain fields place the file under the workspace, and the boundary followed by "--"
        // closes the body.
        body.writeBytes(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"parentId\"\r\n\r\n" + workspaceId
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"parentType\"\r\n\r\nWORKSPACE\r\n--" + boundary + "--\r\n").getBytes());
        // Sent with the shared client rather than call, because the body is raw bytes with its own
        // multipart content type.
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/attachments")))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        return ok(r).path("id").asText();
    }

    @Test
    void importedMeetingIsFoundByMeaningInItsWorkspaceOnly() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        String videoId = importMeeting(alice, ws, "Budget").path("videoId").asText();
        // The search is limited to Alice's workspace and asks for at most two hits.
        Map<String, Object> question = Map.of("query", "is the budget approved", "workspaceIds", List.of(ws), "topK", 2);
        JsonNode hits = ok(call("POST", "/v1/meetings/semantic-search", alice, question));
        // The best hit must be the imported meeting, spoken by Carol, at a start time after zero.
        assertEquals(videoId, hits.get(0).path("videoId").asText(), hits.toString());
        assertEquals("Carol", hits.get(0).path("speakerName").asText(), hits.toString());
        assertTrue(hits.get(0).path("startMs").asLong() > 0, hits.toString());
        // Mallory sends the same question but belongs to no listed workspace, so nothing comes
        // back.
        assertEquals(0, ok(call("POST", "/v1/meetings/semantic-search", signUp("Mallory"), question)).size());
    }

    @Test
    void summarisedMeetingGetsAShortPublishedAsAStoryOnce() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Release short", DECIDED).path("videoId").asText();
        String shortOf = "/v1/meetings/" + videoId + "/short";
        // No short exists before analysis and summary.
        assertEquals(404, call("GET", shortOf, alice, null).statusCode());
        analyse(alice, videoId);
        ok(call("POST", "/v1/videos/" + videoId + "/meeting-summary/rebuild", alice, null));

        // After the summary rebuild the short has a positive duration, and its url can be fetched.
        JsonNode recap = ok(call("GET", shortOf, alice, null));
        assertTrue(recap.path("durationMs").asInt() > 0, recap.toString());
        assertEquals(200, call("GET", recap.path("url").asText(), alice, null).statusCode());
        assertEquals(403, call("GET", shortOf, signUp("Mallory"), null).statusCode());
        // Publishing a second time, even with an empty body, reports alreadyPublished and returns
        // the first story's id.
        String story = ok(call("POST", shortOf + "/publish-story", alice, Map.of("privacy", "contacts"))).path("storyId").asText();
        JsonNode again = ok(call("POST", shortOf + "/publish-story", alice, Map.of()));
        assertTrue(again.path("alreadyPublished").asBoolean(), again.toString());
        assertEquals(story, again.path("storyId").asText());
    }
}
