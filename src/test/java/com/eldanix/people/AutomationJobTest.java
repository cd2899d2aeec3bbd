package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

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
}
