/*
 * Exercises typed collections over HTTP. A collection is made with a JSON schema of field names,
 * types and a required flag, then objects are added, read, searched, patched and deleted against
 * it. The second test checks that a different user who asks to rename or permanently delete
 * someone's collection gets 404 and that the name stays unchanged.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job uno-collections: a typed collection, objects checked against its schema, search, edit, delete. */
class UnoCollectionsJobTest extends TasksFormsSupport {

    @Test
    void collectionObjectsSchemaSearch() throws Exception {
        signUpWithWorkspace("Una");
        // title is a required string and year an optional number; the later 400s come from these
        // two rules.
        String schema = "{\"fields\":[{\"name\":\"title\",\"type\":\"STRING\",\"required\":true},"
                + "{\"name\":\"year\",\"type\":\"NUMBER\"}]}";
        String col = ok(call("POST", "/api/collections", token,
                Map.of("name", "Books", "workspaceId", workspaceId, "schemaJson", schema))).path("id").asText();
        assertEquals(1, ok(call("GET", "/api/collections/mine?workspaceId=" + workspaceId, token, null)).size());

        // The first object's year goes in as the text "1965" and is read back below as 1965.0, so
        // a numeric string is accepted for a NUMBER field.
        String dune = ok(call("POST", "/api/collections/" + col + "/objects", token, Map.of("title", "Dune", "year", "1965")))
                .path("id").asText();
        ok(call("POST", "/api/collections/" + col + "/objects", token, Map.of("title", "Emma", "year", 1815)));
        // No title is given, so the required rule refuses the object and the message names the
        // field.
        var missing = call("POST", "/api/collections/" + col + "/objects", token, Map.of("year", 2000));
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("'title' is required"));

        assertEquals(1965.0, ok(call("GET", "/api/objects/" + dune, token, null)).path("properties").path("year").asDouble());
        assertEquals(2, ok(call("GET", "/api/collections/" + col + "/objects", token, null)).size());
        JsonNode found = ok(call("GET", "/api/collections/" + col + "/objects/search?title=Emma", token, null));
        assertEquals(1, found.size());
        assertEquals("Emma", found.get(0).path("properties").path("title").asText());
        // Searching on year matches the number stored from the string value, giving one hit.
        assertEquals(1, ok(call("GET", "/api/collections/" + col + "/objects/search?year=1965", token, null)).size());

        assertEquals("Dune Messiah", ok(call("PATCH", "/api/objects/" + dune, token, Map.of("title", "Dune Messiah")))
                .path("properties").path("title").asText());
        // Unlike "1965", "abc" does not read as a number, so the patch is refused.
        assertEquals(400, call("PATCH", "/api/objects/" + dune, token, Map.of("year", "abc")).statusCode());
        ok(call("DELETE", "/api/objects/" + dune, token, null));
        assertEquals(1, ok(call("GET", "/api/collections/" + col + "/objects", token, null)).size());
        assertEquals(404, call("GET", "/api/objects/" + dune, token, null).statusCode());
        // A random collection id is unknown and answers 404.
        assertEquals(404, call("GET", "/api/collections/" + UUID.randomUUID(), token, null).statusCode());
    }

    @Test
    void onlyTheOwnerChangesOrDeletesACollection() throws Exception {
        signUpWithWorkspace("Una");
        String col = ok(call("POST", "/api/collections", token, Map.of("name", "Notes", "workspaceId", workspaceId))).path("id").asText();
        String other = signUp("Otto");
        // The outsider gets 404 rather than 403, the same answer as for an unknown collection.
        assertEquals(404, call("PUT", "/api/collections/" + col, other, Map.of("name", "Taken")).statusCode());
        assertEquals(404, call("DELETE", "/api/collections/" + col + "?permanent=true", other, null).statusCode());
        assertEquals("Notes", ok(call("GET", "/api/collections/" + col, token, null)).path("name").asText());
    }
}
