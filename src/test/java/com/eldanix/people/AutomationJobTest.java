/*
 * Checks automation triggers and AI collection wizards. Triggers are created, edited and deleted.
 * A create that carries an existing id must leave that trigger alone. Triggers run against new
 * objects only when their collection, event type and condition match. The wizard test switches
 * WIZARD on with an operator token, runs both wizard flows, and switches it off in finally.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.eldanix.ai.AiStubs;
import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class AutomationJobTest extends ServerJobTest {

    static {
        // Runs once when the class is loaded, before any test method.
        AiStubs.init();
    }

    @Test
    void personCreatesEditsAndDeletesATrigger() throws Exception {
        String t = signUp("Auto");
        // A CREATE trigger on clients with condition vip=true and one UPDATE_FIELD action. active
        // is omitted and comes back true.
        JsonNode created = json(call("POST", "/v1/automation/triggers", t, Map.of("name", "Mark VIP", "collection", "clients",
                "eventType", "CREATE", "condition", "vip=true",
                "actions", List.of(Map.of("type", "UPDATE_FIELD", "fieldName", "status", "newValueString", "priority")))));
        String id = created.path("id").asText();
        assertTrue(created.path("active").asBoolean(), "a new trigger is active unless told otherwise");
        assertEquals("UPDATE_FIELD", created.path("actions").get(0).path("type").asText());
        // The PUT sends an empty action list and active false; the response holds no actions.
        JsonNode updated = json(call("PUT", "/v1/automation/triggers/" + id, t, Map.of("name", "Mark VIP 2",
                "collection", "clients", "eventType", "UPDATE", "active", false, "actions", List.of())));
        assertEquals("Mark VIP 2", updated.path("name").asText());
        assertEquals(0, updated.path("actions").size());
        assertEquals("UPDATE", json(call("GET", "/v1/automation/triggers/" + id, t, null)).path("eventType").asText());
        // Any status below 300 counts as deleted, and a later read is a 404.
        assertTrue(call("DELETE", "/v1/automation/triggers/" + id, t, null).statusCode() < 300);
        assertEquals(404, call("GET", "/v1/automation/triggers/" + id, t, null).statusCode());
    }

    @Test
    void aNewTriggerCarryingAnExistingIdLeavesThatTriggerAlone() throws Exception {
        String t = signUp("Copier");
        String id = json(call("POST", "/v1/automation/triggers", t, Map.of("name", "First", "collection", "clients",
                "eventType", "CREATE"))).path("id").asText();
        // Sending an existing id on create still gives 201 with a new id, and the original keeps
        // the name First.
        HttpResponse<String> copy = call("POST", "/v1/automation/triggers", t, Map.of("id", id, "name", "Second",
                "collection", "clients", "eventType", "UPDATE"));
        assertEquals(201, copy.statusCode(), copy.body());
        assertFalse(id.equals(json(copy).path("id").asText()), "a create makes a new trigger");
        assertEquals("First", json(call("GET", "/v1/automation/triggers/" + id, t, null)).path("name").asText());
    }

    @Test
    void aMatchingTriggerChangesANewObject() throws Exception {
        String t = signUp("Runner");
        // A random collection name keeps triggers from other tests from matching these objects.
        String name = "clients-" + UUID.randomUUID();
        String col = json(call("POST", "/api/collections", t, Map.of("name", name,
                "schemaJson", "{\"fields\":[{\"name\":\"client\",\"type\":\"BOOLEAN\"}]}"))).path("id").asText();
        // Three triggers: CREATE with client=false sets status to lead, UPDATE with no condition
        // sets tier, and CREATE on another collection sets region.
        trigger(t, name, "CREATE", "client=false", "status", "lead");
        trigger(t, name, "UPDATE", "", "tier", "gold");
        trigger(t, "other-" + name, "CREATE", "", "region", "north");
        // An object created with client false gets status lead. It gets no tier, since only a
        // create happened, and no region, since that trigger is for another collection.
        JsonNode lead = json(call("GET", "/api/objects/" + json(call("POST", "/api/collections/" + col + "/objects", t,
                Map.of("client", false))).path("id").asText(), t, null)).path("properties");
        assertEquals("lead", lead.path("status").asText());
        assertFalse(lead.has("tier") || lead.has("region"), lead.toString());
        // With client true the condition fails, so no status is set.
        JsonNode client = json(call("GET", "/api/objects/" + json(call("POST", "/api/collections/" + col + "/objects", t,
                Map.of("client", true))).path("id").asText(), t, null)).path("properties");
        assertFalse(client.has("status"), "client=false does not hold for a client: " + client);
    }

    @Test
    void bothWizardsCreateACollectionOnceTheOperatorSwitchesThemOn() throws Exception {
        // Logs in at the admin endpoint with bearer=true to get an operator token. The password is
        // URL-encoded because it carries characters special in a query string.
        String op = json(call("POST", "/data/auth/admin/login?username=admin&password="
                + URLEncoder.encode("OpAdmin#Pass1", StandardCharsets.UTF_8) + "&bearer=true", null, null)).path("token").asText();
        String t = signUp("Wizard"), name = "wizard-" + UUID.randomUUID();
        // WIZARD starts off. A person's token gets 401 on the switch, and an unknown feature name
        // gets 400.
        assertFalse(json(call("GET", NODE, op, null)).path("features").path("WIZARD").asBoolean(), "off until switched on");
        assertEquals(401, call("PUT", NODE + "/WIZARD", t, Map.of("enabled", true)).statusCode(), "a user's token");
        assertEquals(400, call("PUT", NODE + "/NO_SUCH_FEATURE", op, Map.of("enabled", true)).statusCode());
        assertTrue(wizard(op, true));
        // The finally block turns WIZARD off even when a step fails, so later tests see it off.
        try {
            String s = json(call("POST", "/api/wizards/step1", t, Map.of("description", "clients"))).path("sessionId").asText();
            call("POST", "/api/wizards/step2", t, Map.of("sessionId", s, "collectionName", name, "fields", List.of("phone STRING", "age NUMBER")));
            // Step 3 answers in plain text ending in the new collection id, taken after the last
            // space. The fields come back in the order given: phone, then age.
            String done = call("POST", "/api/wizards/step3", t, Map.of("sessionId", s)).body();
            assertTrue(done.startsWith("Collection created successfully: "), done);
            assertEquals(List.of("phone", "age"), fields(t, done.substring(done.lastIndexOf(' ') + 1), name));
            String v1 = json(call("POST", "/api/v1/wizards/start", t, Map.of("description", "clients"))).path("sessionId").asText();
            // The refine command adds an email field. finish without a collectionName is refused
            // with 400, and with one it creates a collection whose only field is email.
            call("POST", "/api/v1/wizards/refine", t, Map.of("sessionId", v1, "refineCommand", "add:\n- email STRING"));
            assertEquals(400, call("POST", "/api/v1/wizards/finish", t, Map.of("sessionId", v1)).statusCode(), "no collection name");
            String id = json(call("POST", "/api/v1/wizards/finish", t, Map.of("sessionId", v1, "collectionName", name + "-v1"))).path("id").asText();
            assertEquals(List.of("email"), fields(t, id, name + "-v1"));
        } finally {
            assertFalse(wizard(op, false));
        }
        // Once switched off, start answers with a body containing Refused; the status is not
        // checked.
        assertTrue(call("POST", "/api/v1/wizards/start", t, Map.of("description", "x")).body().contains("Refused"), "off again");
    }

    private static final String NODE = "/data/auth/admin/api/ai/features";

    /**
     * Returns the enabled flag echoed by the switch's response.
     */
    private boolean wizard(String operator, boolean on) throws Exception {
        return json(call("PUT", NODE + "/WIZARD", operator, Map.of("enabled", on))).path("enabled").asBoolean();
    }

    /** The field names of a collection read back, after checking its name. */
    private List<String> fields(String t, String id, String name) throws Exception {
        JsonNode col = json(call("GET", "/api/collections/" + id, t, null));
        assertEquals(name, col.path("name").asText());
        // schemaJson is a JSON string inside the response, so it is parsed again. findValuesAsText
        // collects every name value under fields in document order.
        return JSON.readTree(col.path("schemaJson").asText()).path("fields").findValuesAsText("name");
    }

    /**
     * Each trigger is named after the field it sets and holds one UPDATE_FIELD action. Creation
     * must answer 201.
     */
    private void trigger(String t, String collection, String eventType, String condition, String field, String value)
            throws Exception {
        assertEquals(201, call("POST", "/v1/automation/triggers", t, Map.of("name", field, "collection", collection,
                "eventType", eventType, "condition", condition,
                "actions", List.of(Map.of("type", "UPDATE_FIELD", "fieldName", field, "newValueString", value)))).statusCode());
    }
}
