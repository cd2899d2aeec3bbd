/*
 * Exercises the continuity endpoints over HTTP for signed-up users. It covers a fresh project's
 * empty line, integrity, brief and projections, the workspace map and portfolio, and network
 * identity registration. It also checks the frame a meeting gets after analysis and who may read
 * or decide. Rows the continuity run would propose are written straight into the tables through
 * the injected JdbcTemplate, so the review endpoints have something to act on. Two tests poll with
 * a bounded wait because the frame and a second analysis run show up only after their calls
 * return.
 */
package com.eldanix.meetings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import com.eldanix.chat.ChatStubs;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Project continuity (switched on by project.continuity.enabled): a project's continuity line, state
 * integrity and projections, the workspace activity map, the portfolio and the project's network identity.
 */
class ContinuityJobTest extends MeetingsJobs {

    /**
     * Used only to insert threads and transitions directly, bypassing the run that would normally
     * propose them.
     */
    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void projectLineProjectionsMapAndIdentity() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        String project = ok(call("POST", "/v1/project", alice, Map.of("name", "Release", "workspaceId", ws, "key", "REL"))).path("id").asText();
        String continuity = "/v1/continuity/projects/" + project;

        // A new project has no events yet, so its line is empty and stored state must still match
        // the (empty) event history.
        assertEquals(0, ok(call("GET", continuity + "/line", alice, null)).path("lines").size());
        assertTrue(ok(call("GET", continuity + "/state-integrity", alice, null)).path("storedStateMatchesEvents").asBoolean());
        JsonNode brief = ok(call("GET", continuity + "/decision-brief", alice, null));
        assertEquals(project, brief.path("projectId").asText());
        // Version 0 marks a project whose state was never advanced.
        assertEquals(0, brief.path("stateVersion").asInt());
        // The decision brief and the model context are expected to be built from the same sources,
        // so their digests must be equal.
        assertEquals(brief.path("sourceDigest").asText(),
                ok(call("GET", continuity + "/model-context", alice, null)).path("sourceDigest").asText());
        assertEquals(0, ok(call("GET", continuity + "/next-conversation", alice, null)).path("openQuestions").size());

        String map = "/v1/continuity/workspaces/" + ws + "/map";
        // Creating the map is idempotent: the first POST reports created, the second does not, and
        // GET returns the same flowId.
        JsonNode created = ok(call("POST", map, alice, null));
        assertTrue(created.path("created").asBoolean());
        assertFalse(ok(call("POST", map, alice, null)).path("created").asBoolean());
        assertEquals(created.path("flowId").asText(), ok(call("GET", map, alice, null)).path("flowId").asText());
        // one project without state is no portfolio
        assertEquals(0, ok(call("POST", "/v1/continuity/workspaces/" + ws + "/portfolio/rebuild", alice, null)).path("intentsProposed").asInt());

        String identity = "/v1/continuity/federation/projects/" + project;
        // Registering the project's identity makes the caller's side the owner; the networkId
        // stays the same on a later GET, and DELETE unlinks it so GET reports linked false.
        JsonNode registered = ok(call("POST", identity, alice, null));
        assertEquals("OWNER", registered.path("ownership").asText());
        assertEquals(registered.path("networkId").asText(), ok(call("GET", identity, alice, null)).path("networkId").asText());
        assertEquals("UNLINKED", ok(call("DELETE", identity, alice, null)).path("status").asText());
        assertFalse(ok(call("GET", identity, alice, null)).path("linked").asBoolean());
    }

    @Test
    void analysedMeetingGetsItsFrame() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Framed meeting", DECIDED).path("videoId").asText();
        String brief = "/v1/meetings/" + videoId + "/continuity/brief";
        // Before analysis the meeting has no frame, which gives the later true result its meaning.
        assertFalse(ok(call("GET", brief, alice, null)).path("hasFrame").asBoolean());
        // the analysis finds three findings, which starts the continuity run (auto-run-after-meeting)
        analyse(alice, videoId);
        JsonNode frame = ok(call("GET", brief, alice, null));
        // Polls up to 50 times at 100 ms, about five seconds, stopping as soon as the frame
        // appears; the assert below then fails with the last response if it never did.
        for (int i = 0; i < 50 && !frame.path("hasFrame").asBoolean(); i++) {
            Thread.sleep(100);
            frame = ok(call("GET", brief, alice, null));
        }
        assertTrue(frame.path("hasFrame").asBoolean(), frame.toString());
        // The sentence must name Carol and the DECISION kind taken from the DECIDED transcript.
        assertTrue(frame.path("oneSentence").asText().contains("by=Carol kind=DECISION"), frame.toString());
    }

    @Test
    void reanalysedMeetingKeepsOneQuotePerEvidence() throws Exception {
        String alice = signUp("Alice");
        String videoId = importMeeting(alice, workspaceOf(alice), "Reanalysed meeting", DECIDED).path("videoId").asText();
        String video = "/v1/videos/" + videoId;
        // The first run's id is kept so the loop below can tell the second run's progress apart
        // from it.
        String firstRun = analyse(alice, videoId).path("analysisRunId").asText();
        // the second run finds the same action again and updates its row
        JsonNode progress = analyse(alice, videoId);
        // Waits until progress shows a run id other than the first one and state FINISHED, giving
        // up after 50 tries of 100 ms.
        for (int i = 0; i < 50 && (firstRun.equals(progress.path("analysisRunId").asText())
                || !"FINISHED".equals(progress.path("state").asText())); i++) {
            Thread.sleep(100);
            progress = ok(call("GET", video + "/meeting-analysis-v2/progress", alice, null));
        }
        // Findings are read in order, and index 1 is the action; re-finding it must update its
        // evidence rather than add a second quote.
        JsonNode action = ok(call("GET", video + "/meeting-analysis-v2", alice, null)).path("findings").get(1);
        assertEquals(1, action.path("evidence").size(), action.toString());
    }

    @Test
    void viewersCannotRewordThreads() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        // a thread as the continuity run proposes one from a meeting
        String thread = UUID.randomUUID().toString();
        // Inserts a PROPOSED, UNREVIEWED hypothesis thread in Alice's workspace with the title the
        // checks below compare against.
        jdbc.update("insert into activity_project_thread (id, workspace_id, working_title, status, origin,"
                + " human_confirmation_status, review_status, created_at, updated_at)"
                + " values (?, ?, 'Release notes', 'EMERGING', 'HYPOTHESIS', 'PROPOSED', 'UNREVIEWED', now(), now())", thread, ws);
        String bob = signUp("Bob");
        // Gives Bob VIEW access to the whole workspace, enough to read the thread but not to
        // reword it.
        ok(call("POST", "/v1/access/add-user?workspaceItemId=" + ws + "&userId=" + ChatStubs.userId(bob)
                + "&role=mG&accessRight=VIEW", alice, null));
        String path = "/v1/continuity/threads/" + thread;
        assertEquals("Release notes", ok(call("GET", path, bob, null)).path("workingTitle").asText());
        // The refused rewording must leave the title as it was, which the owner's read below
        // confirms.
        assertEquals(403, call("POST", path + "/wording", bob, Map.of("workingTitle", "Renamed")).statusCode());
        assertEquals("Release notes", ok(call("GET", path, alice, null)).path("workingTitle").asText());
    }

    @Test
    void strangersCannotDecideTransitions() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        String project = ok(call("POST", "/v1/project", alice, Map.of("name", "Lineage", "workspaceId", ws, "key", "LIN"))).path("id").asText();
        // a predecessor transition as the continuity run proposes one
        String transition = UUID.randomUUID().toString();
        // The predecessor and successor ids are fresh UUIDs; only the transition row itself and
        // its project matter to the decision endpoint here.
        jdbc.update("insert into project_state_transition (id, project_id, workspace_id, predecessor_item_id, successor_item_id,"
                + " relation, ground, grounding_text, source_label, review_status, status, created_at, updated_at)"
                + " values (?, ?, ?, ?, ?, 'REFINES', 'SHARED_OBJECT', 'same release', 'HYPOTHESIS', 'UNREVIEWED', 'ACTIVE', now(), now())",
                transition, project, ws, UUID.randomUUID().toString(), UUID.randomUUID().toString());
        String decide = "/v1/continuity/transitions/" + transition + "/decision";
        // Bob has no access to the project at all, so deciding is forbidden.
        assertEquals(403, call("POST", decide, signUp("Bob"), Map.of("confirmed", false)).statusCode());
        String carol = signUp("Carol");
        // Carol gets VIEW on the project, and her successful read of the line below proves the
        // grant took effect before her decision is refused.
        ok(call("POST", "/v1/access/add-user?workspaceItemId=" + project + "&userId=" + ChatStubs.userId(carol)
                + "&role=mG&accessRight=VIEW", alice, null));
        ok(call("GET", "/v1/continuity/projects/" + project + "/line", carol, null));
        assertEquals(403, call("POST", decide, carol, Map.of("confirmed", false)).statusCode(), "a viewer does not decide");
        // Alice as owner may decide; a REJECTED result shows the two refused calls did not already
        // settle the transition.
        assertEquals("REJECTED", ok(call("POST", decide, alice, Map.of("confirmed", false))).path("reviewStatus").asText(),
                "the refused decisions left the transition undecided");
    }

    @Test
    void strangersSeeNoContinuity() throws Exception {
        String alice = signUp("Alice");
        String ws = workspaceOf(alice);
        String project = ok(call("POST", "/v1/project", alice, Map.of("name", "Secret", "workspaceId", ws, "key", "SEC"))).path("id").asText();
        String bob = signUp("Bob");
        // Bob is signed up but never granted access, so reads, identity registration and the
        // workspace's thread list are all refused.
        assertEquals(403, call("GET", "/v1/continuity/projects/" + project + "/line", bob, null).statusCode());
        assertEquals(403, call("GET", "/v1/continuity/projects/" + project + "/decision-brief", bob, null).statusCode());
        assertEquals(403, call("POST", "/v1/continuity/federation/projects/" + project, bob, null).statusCode());
        assertEquals(403, call("GET", "/v1/continuity/workspaces/" + ws + "/threads", bob, null).statusCode());
    }
}
