/*
 * Checks the rules behind task editing through the HTTP API. The bulk-update test builds three
 * tasks, one task in another user's workspace and one random id, then reads the per-task result
 * rows to see how each case is reported and which counters move. The second test covers access by
 * a user outside the workspace, key numbering within a project, tag id validation and the named
 * error for a blank project name.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Rules the task jobs rest on: date ranges, per-task bulk outcomes, access, keys, validation. */
class ProjectTaskRulesTest extends TasksFormsSupport {

    @Test
    void bulkUpdateReportsEachTaskAndChecksStoredDates() throws Exception {
        signUpWithWorkspace("Rita");
        String project = createProject("Rules", "RUL");
        // Early starts before the new due date, Late starts after it, and Same already has that
        // due date; these three shapes give updated, error and no_change below.
        String early = createTask(project, Map.of("title", "Early", "startDate", "2027-01-01")).path("id").asText();
        String late = createTask(project, Map.of("title", "Late", "startDate", "2027-03-01")).path("id").asText();
        String same = createTask(project, Map.of("title", "Same", "dueDate", "2027-02-01")).path("id").asText();

        String stranger = signUp("Otto");
        String theirs;
        {
            // The support fields hold one user's session, so they are swapped to make
            // createProject and createTask act as the stranger in the stranger's first workspace,
            // then restored so later calls run as the owner again.
            String saved = token, savedWs = workspaceId;
            token = stranger;
            workspaceId = json(call("GET", "/v1/workspaces", stranger, null)).get(0).path("workspaceId").asText();
            theirs = createTask(createProject("Theirs", "THR"), Map.of("title", "Not yours")).path("id").asText();
            token = saved;
            workspaceId = savedWs;
        }

        String missing = UUID.randomUUID().toString();
        // Six ids go in with the first one repeated; the request sets only a due date, so the
        // check against Late's stored start date is what rejects it.
        JsonNode out = ok(call("POST", "/v1/project/task/bulk/update", token, Map.of(
                "taskIds", List.of(early, late, same, early, theirs, missing), "dueDate", "2027-02-01")));
        Map<String, String> status = new java.util.HashMap<>();
        for (JsonNode r : out.path("results")) status.put(r.path("taskId").asText(), r.path("status").asText());
        // Six ids minus one duplicate gives five rows, one per distinct id.
        assertEquals(5, out.path("results").size(), "duplicates are handled once");
        assertEquals("updated", status.get(early));
        assertEquals("error", status.get(late), "stored start 2027-03-01 is after the new due date");
        assertEquals("no_change", status.get(same));
        assertEquals("forbidden", status.get(theirs));
        assertEquals("not_found", status.get(missing));
        // Only Early counts as updated and only Same as no change; the error, forbidden and
        // not_found rows add to neither counter.
        assertEquals(1, out.path("updated").asInt());
        assertEquals(1, out.path("noChange").asInt());
        // Late had no due date before, and its failed row left it that way; asText with an empty
        // default makes the absent field read as empty.
        assertEquals("", ok(call("GET", "/v1/project/task/" + late, token, null)).path("dueDate").asText(""));

        // An empty id list and a request whose own start falls after its own due date are each
        // refused as a whole with 400, not reported per task.
        assertEquals(400, call("POST", "/v1/project/task/bulk/update", token, Map.of("taskIds", List.of())).statusCode());
        assertEquals(400, call("POST", "/v1/project/task/bulk/update", token, Map.of("taskIds", List.of(early),
                "startDate", "2027-05-02", "dueDate", "2027-05-01")).statusCode());
    }

    @Test
    void accessKeysAndValidation() throws Exception {
        signUpWithWorkspace("Vic");
        String project = createProject("Keys", "KEY");
        String task = createTask(project, Map.of("title", "One")).path("id").asText();
        // Keys count up within the project from its key prefix, so the second task gets suffix 2.
        assertEquals("KEY-2", createTask(project, Map.of("title", "Two")).path("key").asText());

        String stranger = signUp("Ivy");
        var foreign = call("POST", "/v1/project/task", stranger, Map.of("projectId", project, "parentId", project,
                "parentType", "PROJECT", "title", "Sneaky"));
        assertEquals(403, foreign.statusCode());
        assertEquals(403, call("GET", "/v1/project/task/" + task, stranger, null).statusCode());
        // An existing key read by an outsider and an unknown key read by the owner on the next
        // line both answer 404.
        assertEquals(404, call("GET", "/v1/project/task/by-key?workspaceId=" + workspaceId + "&key=KEY-1", stranger, null)
                .statusCode(), "without VIEW on the workspace a key reads as unknown");
        assertEquals(404, call("GET", "/v1/project/task/by-key?workspaceId=" + workspaceId + "&key=KEY-99", token, null)
                .statusCode());

        // Tag ids must parse as UUIDs; a malformed one fails the whole create with 400.
        var badTag = call("POST", "/v1/project/task", token, Map.of("projectId", project, "parentId", project,
                "parentType", "PROJECT", "title", "Tagged", "tags", List.of("not-a-uuid")));
        assertEquals(400, badTag.statusCode());
        // A name made only of a space counts as blank.
        var noName = call("POST", "/v1/project", token, Map.of("name", " ", "workspaceId", workspaceId));
        assertEquals(400, noName.statusCode());
        assertTrue(noName.body().contains("ERR_PROJECT_NAME_REQUIRED"));

    }
}
