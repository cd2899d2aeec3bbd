/*
 * Posts a migration snapshot of one project, with one status, one tag and two tasks keyed by local
 * refs, and checks that the answer maps each ref to a new id. It then reads the imported project
 * and task back to confirm that the refs were rewritten to those ids and that the due date was
 * kept. Schema version 2 is refused with 400, and a user who holds no access to the workspace gets
 * 403.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job projects-tasks (import): a migration snapshot of a project with its statuses, tags and tasks. */
class ProjectImportJobTest extends TasksFormsSupport {

    @Test
    void importSnapshotMapsRefsToNewIds() throws Exception {
        signUpWithWorkspace("Ike");
        // Each section is a map keyed by the same local ref as the record's id field; task t1
        // points at s1 and g1 by those refs, and both tasks name p1 as project and parent.
        Map<String, Object> snapshot = Map.of(
                "projects", Map.of("p1", Map.of("id", "p1", "name", "Imported", "key", "IMP")),
                "taskStatuses", Map.of("s1", Map.of("id", "s1", "name", "Doing", "group", "IN_PROGRESS", "projectId", "p1")),
                "taskTags", Map.of("g1", Map.of("id", "g1", "name", "legacy", "projectId", "p1")),
                "tasks", Map.of(
                        "t1", Map.of("id", "t1", "title", "Old task", "projectId", "p1", "parentType", 3, "parentId", "p1",
                                "status", "s1", "tags", List.of("g1"), "dueDate", "2027-01-15"),
                        "t2", Map.of("id", "t2", "title", "Second", "projectId", "p1", "parentType", 3, "parentId", "p1")));
        // The answer mirrors the snapshot's sections, mapping each old ref to the id the server
        // created, and that mapping is how the reads below find the imported records.
        JsonNode ids = ok(call("POST", "/v1/project/migration/import", token,
                Map.of("schemaVersion", 1, "workspaceId", workspaceId, "snapshot", snapshot)));
        String project = ids.path("projects").path("p1").asText();
        String task = ids.path("tasks").path("t1").asText();
        assertEquals(2, ids.path("tasks").size());

        assertEquals("IMP", ok(call("GET", "/v1/project/" + project, token, null)).path("key").asText());
        JsonNode t = ok(call("GET", "/v1/project/task/" + task, token, null));
        assertEquals(project, t.path("projectId").asText());
        // The task's status and first tag must equal the new ids the answer gave for s1 and g1,
        // not the refs sent in the snapshot.
        assertEquals(ids.path("taskStatuses").path("s1").asText(), t.path("status").asText());
        assertEquals(ids.path("taskTags").path("g1").asText(), t.path("tags").get(0).asText());
        assertEquals("2027-01-15", t.path("dueDate").asText());
        assertEquals(2, ok(call("POST", "/v1/project/task/list", token, Map.of("projectId", project))).path("totalElements").asInt());

        // This is the same snapshot with only the schema version changed, so the 400 comes from
        // the version alone.
        assertEquals(400, call("POST", "/v1/project/migration/import", token,
                Map.of("schemaVersion", 2, "workspaceId", workspaceId, "snapshot", snapshot)).statusCode());
        // The second user is signed up but never given the owner's workspace, so importing into it
        // is forbidden.
        String stranger = signUp("Jon");
        assertEquals(403, call("POST", "/v1/project/migration/import", stranger,
                Map.of("schemaVersion", 1, "workspaceId", workspaceId, "snapshot", snapshot)).statusCode());
    }
}
