/*
 * Exercises workspace custom fields over HTTP. The first test creates a select field with inline
 * options, adds an option later, sets a value on a task, then hides the field on that task and
 * shows it again. The second test checks that a field created with locationIds naming one project
 * is not an all-projects field. Each test signs up a fresh user and uses the inherited workspaceId
 * in its paths.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job custom-fields: a workspace select field with options, a value on a task, hiding it there. */
class CustomFieldsJobTest extends TasksFormsSupport {

    @Test
    void selectFieldOptionsValueAndHidden() throws Exception {
        signUpWithWorkspace("Cyd");
        String task = createTask(createProject("Fields", "FLD"), Map.of("title", "Triage")).path("id").asText();

        JsonNode field = ok(call("POST", "/v1/workspaces/" + workspaceId + "/custom-fields", token, Map.of(
                "name", "Severity", "type", "select", "allProjects", true,
                "options", List.of(Map.of("label", "High", "color", "red"), Map.of("label", "Low", "color", "green")))));
        String fieldId = field.path("id").asText();
        // Two options come back from the create call, so options sent in the body are stored with
        // the field.
        assertEquals(2, field.path("options").size());
        ok(call("POST", "/v1/custom-fields/" + fieldId + "/options", token, Map.of("label", "Medium", "color", "amber")));
        JsonNode options = ok(call("GET", "/v1/custom-fields/" + fieldId + "/options", token, null));
        assertEquals(3, options.size());
        // The workspace still lists one field, so adding an option does not create another field.
        assertEquals(1, ok(call("GET", "/v1/workspaces/" + workspaceId + "/custom-fields", token, null)).size());

        // A select value is stored as an option id, here the id of High, the first option returned
        // at creation.
        String high = field.path("options").get(0).path("id").asText();
        // The attributes body is a list of field and value pairs, posted here with a single entry.
        ok(call("POST", "/v1/workspaces/" + workspaceId + "/tasks/" + task + "/attributes?parentType=PROJECTTASK", token,
                List.of(Map.of("customFieldId", fieldId, "value", high))));
        JsonNode values = ok(call("GET", "/v1/workspaces/" + workspaceId + "/tasks/" + task + "/attributes", token, null));
        assertEquals(high, values.get(0).path("value").asText());

        // Hiding is per task: PUT on the hidden path answers with hidden true and the task's
        // hiddenFieldIds then holds the field id, while DELETE on the same path empties that list.
        assertTrue(ok(call("PUT", "/v1/workspaces/" + workspaceId + "/tasks/" + task + "/fields/" + fieldId + "/hidden",
                token, null)).path("hidden").asBoolean());
        JsonNode shown = ok(call("GET", "/v1/project/task/" + task, token, null));
        assertEquals(fieldId, shown.path("hiddenFieldIds").get(0).asText());
        ok(call("DELETE", "/v1/workspaces/" + workspaceId + "/tasks/" + task + "/fields/" + fieldId + "/hidden", token, null));
        assertEquals(0, ok(call("GET", "/v1/project/task/" + task, token, null)).path("hiddenFieldIds").size());
    }

    @Test
    void adminFieldNamingAProjectStaysInThatProject() throws Exception {
        signUpWithWorkspace("Cyra");
        String project = createProject("Placed", "PLC");
        JsonNode field = ok(call("POST", "/v1/workspaces/" + workspaceId + "/custom-fields", token, Map.of(
                "name", "Budget", "type", "int", "locationIds", List.of(project))));
        // allProjects is left out of the body, and the field must come back scoped with
        // allProjects false; the field JSON is the failure message.
        assertEquals(false, field.path("allProjects").asBoolean(), field.toString());
    }
}
