package com.eldanix.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Jobs pages-docs and collab-yjs: create a page in a workspace, edit it, read it back; flush live co-editing into it. */
class PagesDocsJobTest extends ItemsJobs {

    @Test
    void createEditAndReadPage() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Docs");
        String p = page(alice, ws, "Plan", "first draft");
        assertEquals(204, call("PATCH", "/v1/pages/" + p, alice,
                Map.of("title", "Plan v2", "content", "second draft", "plainText", "second draft")).statusCode());
        JsonNode got = json(call("GET", "/v1/pages/" + p, alice, null));
        assertEquals("second draft", got.path("content").asText());
        assertEquals(ws, got.path("parentId").asText());
    }

    @Test
    void collabFlushWritesPageAndRefusesStaleOrForeignWrites() throws Exception {
        String alice = signUp("Alice");
        String p = page(alice, workspace(alice, "Docs"), "Live", "v0");
        HttpResponse<String> flushed = call("POST", "/v1/collab/" + p + "/flush", alice,
                Map.of("content", "<p>live text</p>", "plainText", "live text", "expectedVersion", 0));
        assertEquals(1, json(flushed).path("version").asInt(), flushed.body());
        assertEquals("<p>live text</p>", json(call("GET", "/v1/pages/" + p, alice, null)).path("content").asText());
        assertEquals(409, call("POST", "/v1/collab/" + p + "/flush", alice,
                Map.of("content", "<p>old</p>", "expectedVersion", 0)).statusCode(), "a stale client must not overwrite");
        assertEquals(403, call("POST", "/v1/collab/" + p + "/flush", signUp("Mallory"), Map.of("content", "x")).statusCode());
    }

    @Test
    void parentWithoutTypeAndStrangersAreRefused() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Docs");
        HttpResponse<String> noType = call("POST", "/v1/pages/ui", alice,
                Map.of("title", "X", "workspaceId", ws, "parentId", ws));
        assertEquals(400, noType.statusCode(), noType.body());
        assertEquals("ERR_PARENT_TYPE_MISSING", json(noType).path("code").asText());

        String p = page(alice, ws, "Private", "secret");
        String mallory = signUp("Mallory");
        assertEquals(403, call("GET", "/v1/pages/" + p, mallory, null).statusCode());
        assertEquals(403, call("POST", "/v1/pages/ui", mallory, Map.of("title", "Intrude", "workspaceId", ws,
                "parentId", ws, "parentType", 1)).statusCode());
    }

    @Test
    void pageCannotMoveUnderItsOwnChild() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice, "Docs");
        String parent = page(alice, ws, "Parent", "a");
        String child = page(alice, ws, "Child", "b");
        assertEquals(200, call("PATCH", "/v1/pages/" + child + "/move", alice,
                Map.of("parentId", parent, "parentType", "PAGE", "order", 0)).statusCode());
        assertEquals(400, call("PATCH", "/v1/pages/" + parent + "/move", alice,
                Map.of("parentId", child, "parentType", "PAGE", "order", 0)).statusCode());
        assertEquals(ws, json(call("GET", "/v1/pages/" + parent, alice, null)).path("parentId").asText());
    }
}
