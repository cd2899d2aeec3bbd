package com.eldanix.meetings;

import java.net.http.HttpResponse;
import java.util.Map;

import com.eldanix.ai.AiStubs;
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
