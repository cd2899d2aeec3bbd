package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class AutomationJobTest extends ServerJobTest {

    @Test
    void personCreatesEditsAndDeletesATrigger() throws Exception {
        String t = signUp("Auto");
        JsonNode created = json(call("POST", "/v1/automation/triggers", t, Map.of("name", "Mark VIP", "collection", "clients",
                "eventType", "CREATE", "condition", "vip=true",
                "actions", List.of(Map.of("type", "UPDATE_FIELD", "fieldName", "status", "newValueString", "priority")))));
        String id = created.path("id").asText();
        assertTrue(created.path("active").asBoolean(), "a new trigger is active unless told otherwise");
        assertEquals("UPDATE_FIELD", created.path("actions").get(0).path("type").asText());
        JsonNode updated = json(call("PUT", "/v1/automation/triggers/" + id, t, Map.of("name", "Mark VIP 2",
                "collection", "clients", "eventType", "UPDATE", "active", false, "actions", List.of())));
        assertEquals("Mark VIP 2", updated.path("name").asText());
        assertEquals(0, updated.path("actions").size());
        assertEquals("UPDATE", json(call("GET", "/v1/automation/triggers/" + id, t, null)).path("eventType").asText());
        assertTrue(call("DELETE", "/v1/automation/triggers/" + id, t, null).statusCode() < 300);
        assertEquals(404, call("GET", "/v1/automation/triggers/" + id, t, null).statusCode());
    }

    @Test
    void aMatchingTriggerChangesANewObject() throws Exception {
        String t = signUp("Runner");
        String name = "clients-" + UUID.randomUUID();
        String col = json(call("POST", "/api/collections", t, Map.of("name", name,
                "schemaJson", "{\"fields\":[{\"name\":\"client\",\"type\":\"BOOLEAN\"}]}"))).path("id").asText();
        trigger(t, name, "CREATE", "client=false", "status", "lead");
        trigger(t, name, "UPDATE", "", "tier", "gold");
        trigger(t, "other-" + name, "CREATE", "", "region", "north");
        JsonNode lead = json(call("GET", "/api/objects/" + json(call("POST", "/api/collections/" + col + "/objects", t,
                Map.of("client", false))).path("id").asText(), t, null)).path("properties");
        assertEquals("lead", lead.path("status").asText());
        assertFalse(lead.has("tier") || lead.has("region"), lead.toString());
        JsonNode client = json(call("GET", "/api/objects/" + json(call("POST", "/api/collections/" + col + "/objects", t,
                Map.of("client", true))).path("id").asText(), t, null)).path("properties");
        assertFalse(client.has("status"), "client=false does not hold for a client: " + client);
    }

    private void trigger(String t, String collection, String eventType, String condition, String field, String value)
            throws Exception {
        assertEquals(201, call("POST", "/v1/automation/triggers", t, Map.of("name", field, "collection", collection,
                "eventType", eventType, "condition", condition,
                "actions", List.of(Map.of("type", "UPDATE_FIELD", "fieldName", field, "newValueString", value)))).statusCode());
    }
}
