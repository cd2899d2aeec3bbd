/*
 * Walks one project through its task life cycle over HTTP: a tag, two keyed tasks, a list scoped
 * to the project, a bulk due-date change, lookup by key, activity paging, a milestone, dashboard
 * counts and deletion. A task in a second project checks that listing and counting stay per
 * project. The last test checks that a task created with no status still counts in the dashboard's
 * type distribution after a status is added to the project.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job projects-tasks: a project, tasks with keys and tags, list, bulk edit, milestones, dashboard. */
class ProjectTasksJobTest extends TasksFormsSupport {

    @Test
    void projectTasksMilestonesAndDashboard() throws Exception {
        signUpWithWorkspace("Pia");
        String project = createProject("Apollo", "APO");

        // Tags belong to a parent given as query parameters, and the returned id is what a task
        // later lists in its tags.
        String tag = ok(call("POST", "/v1/task-tags?parentType=PROJECT&parentId=" + project, token,
                Map.of("name", "urgent", "color", "#f00"))).path("id").asText();
        JsonNode first = createTask(project, Map.of("title", "Design"));
        JsonNode second = createTask(project, Map.of("title", "Build", "tags", List.of(tag),
                "startDate", "2027-01-05", "dueDate", "2027-01-10"));
        assertEquals("APO-1", first.path("key").asText());
        assertEquals("APO-2", second.path("key").asText());
        assertEquals(tag, second.path("tags").get(0).asText());
        // another project's task stays out of this project's list
        createTask(createProject("Gemini", "GEM"), Map.of("title", "Elsewhere"));

        // The same request is reused after the delete, so the two totals compare like for like.
        Map<String, String> listRequest = Map.of("parentType", "PROJECT", "parentId", project);
        JsonNode list = ok(call("POST", "/v1/project/task/list", token, listRequest));
        assertEquals(2, list.path("totalElements").asInt());

        // Neither task has a start after the new due date, so both count as updated.
        JsonNode bulk = ok(call("POST", "/v1/project/task/bulk/update", token, Map.of(
                "taskIds", List.of(first.path("id").asText(), second.path("id").asText()), "dueDate", "2027-02-01")));
        assertEquals(2, bulk.path("updated").asInt());
        assertEquals("2027-02-01", ok(call("GET", "/v1/project/task/" + first.path("id").asText(), token, null))
                .path("dueDate").asText());

        JsonNode byKey = ok(call("GET", "/v1/project/task/by-key?workspaceId=" + workspaceId + "&key=APO-2", token, null));
        assertEquals(second.path("id").asText(), byKey.path("id").asText());
        // A page number far past the end gives an empty content array rather than an error.
        assertEquals(0, ok(call("GET", "/v1/project/task/" + first.path("id").asText() + "/activity?page=50000000", token, null))
                .path("content").size());

        String milestone = ok(call("POST", "/v1/project/save/milestone", token,
                Map.of("name", "Beta", "projectId", project))).path("id").asText();
        // The task is linked to the milestone by a partial update, and the project's milestone
        // list is then read back.
        ok(call("PATCH", "/v1/project/task/" + first.path("id").asText(), token, Map.of("milestoneId", milestone)));
        JsonNode milestones = ok(call("GET", "/v1/project/" + project + "/milestones", token, null));
        assertEquals("Beta", milestones.get(0).path("name").asText());

        // The other project's task is not counted, so the total stays at two.
        JsonNode stats = ok(call("POST", "/v1/project/dashboard/statistics", token, Map.of("projectId", project)));
        assertEquals(2, stats.path("summary").path("totalTasks").asInt());

        // a deleted task leaves the list
        assertEquals(200, call("DELETE", "/v1/project/task/" + second.path("id").asText(), token, null).statusCode());
        // One of the two tasks is gone, so the total drops from two to one.
        assertEquals(1, ok(call("POST", "/v1/project/task/list", token, listRequest)).path("totalElements").asInt());

        // A start after the due date is refused before anything is built.
        var bad = call("POST", "/v1/project/task", token, Map.of("projectId", project, "parentId", project,
                "parentType", "PROJECT", "title", "Bad", "startDate", "2027-03-02", "dueDate", "2027-03-01"));
        assertEquals(400, bad.statusCode());
        assertTrue(bad.body().contains("ERR_VALIDATION"));
    }

    @Test
    void taskWithoutStatusStaysInDashboardBesideCancelledStatus() throws Exception {
        signUpWithWorkspace("Uma");
        String project = createProject("Vega", "VEG");
        createTask(project, Map.of("title", "No status yet"));
        // The task was created without a status field, and only afterwards does the project get a
        // Cancelled status.
        ok(call("POST", "/v1/item-statuses?parentType=PROJECT&parentId=" + project, token,
                Map.of("name", "Cancelled", "order", 1)));

        JsonNode stats = ok(call("POST", "/v1/project/dashboard/statistics", token, Map.of("projectId", project)));
        // The first entry of the type distribution still counts the status-less task, so adding a
        // Cancelled status did not drop it.
        assertEquals(1, stats.path("taskTypeDistribution").path(0).path("count").asInt());
    }
}
