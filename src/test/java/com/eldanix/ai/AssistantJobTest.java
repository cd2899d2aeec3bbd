package com.eldanix.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;

/** Job ai-assistant: the assistant over the model provider stand-in, its conversations, skills, connections, files, prompt and smart paste. */
class AssistantJobTest extends ServerJobTest {

    static {
        AiStubs.init();
    }

    private String workspace(String token) throws Exception {
        return json(call("POST", "/v1/workspaces", token, Map.of("workspaceName", "Assistant"))).path("workspaceId").asText();
    }

    private static Map<String, Object> ask(String text, Object... more) {
        Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("messages", List.of(Map.of("role", "user", "content", text)));
        for (int i = 0; i + 1 < more.length; i += 2) body.put(String.valueOf(more[i]), more[i + 1]);
        return body;
    }

    @Test
    void userTalksToTheAssistantInAConversation() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice);
        JsonNode config = json(call("GET", "/v1/assistant/config", alice, null));
        assertTrue(config.path("keyConfigured").asBoolean(), config.toString());

        JsonNode conv = json(call("POST", "/v1/assistant/conversations", alice, Map.of("workspaceId", ws, "title", "Plans")));
        String id = conv.path("id").asText();
        String page = json(call("POST", "/v1/pages/ui", alice, Map.of("title", "Plan", "content", "x", "plainText", "x",
                "workspaceId", ws, "parentId", ws, "parentType", 1))).path("id").asText();
        JsonNode anchored = json(call("PATCH", "/v1/assistant/conversations/" + id + "/item", alice, Map.of("itemId", page)));
        assertEquals(page, anchored.path("itemId").asText(), anchored.toString());
        String skill = json(call("POST", "/v1/assistant/skills", alice,
                Map.of("name", "Brief", "instructions", "Answer in one line", "alwaysOn", true))).path("id").asText();
        assertEquals(200, call("PUT", "/v1/assistant/conversations/" + id + "/state", alice,
                Map.of("skillIds", List.of(skill), "disabledConnectionIds", List.of(), "changes", List.of())).statusCode());

        HttpResponse<String> turn = call("POST", "/v1/assistant/chat", alice, ask("What is next?", "conversationId", id));
        assertEquals(200, turn.statusCode(), turn.body());
        assertEquals("Echo: What is next?", json(turn).at("/choices/0/message/content").asText());
        assertEquals(201, call("POST", "/v1/assistant/conversations/" + id + "/messages", alice,
                Map.of("role", "assistant", "text", "Echo: What is next?")).statusCode());
        JsonNode messages = json(call("GET", "/v1/assistant/conversations/" + id + "/messages", alice, null));
        assertEquals("Echo: What is next?", messages.path(0).path("text").asText());
        assertEquals(skill, json(call("GET", "/v1/assistant/conversations/" + id + "/state", alice, null)).path("skillIds").path(0).asText());

        HttpResponse<String> stream = call("POST", "/v1/assistant/chat/stream", alice, ask("Stream me", "conversationId", id));
        assertTrue(stream.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));
        assertTrue(stream.body().contains("\"text\":\"Stream \"") && stream.body().contains("{\"type\":\"done\"}"), stream.body());

        HttpResponse<String> prompt = call("POST", "/api/v1/openai/call-any-prompt", alice, Map.of("prompt", "Summarise", "workspaceId", ws));
        assertEquals("Echo: Summarise", json(prompt).path("content").asText(), prompt.body());
    }

    @Test
    void anEditorWritingTheStateBackKeepsTheOwnersSkillsAndConnections() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice);
        String chat = json(call("POST", "/v1/assistant/conversations", alice, Map.of("workspaceId", ws, "title", "Shared"))).path("id").asText();
        String state = "/v1/assistant/conversations/" + chat + "/state";
        String skill = json(call("POST", "/v1/assistant/skills", alice, Map.of("name", "Brief", "instructions", "One line"))).path("id").asText();
        assertEquals(200, call("PUT", state, alice, Map.of("skillIds", List.of(skill), "disabledConnectionIds", List.of("builtin"))).statusCode());
        String bob = signUp("Bob");
        String bobId = json(call("GET", "/v1/profile/me", bob, null)).path("id").asText();
        for (String item : List.of(ws, chat)) {
            assertEquals(200, call("POST", "/v1/access/permissions", alice, Map.of("workspaceItemId", item, "userId", bobId,
                    "accessRight", "EDIT", "accessType", "PRIVATE")).statusCode());
        }
        JsonNode read = json(call("GET", state, bob, null));
        HttpResponse<String> back = call("PUT", state, bob, Map.of("skillIds", read.path("skillIds"),
                "disabledConnectionIds", read.path("disabledConnectionIds")));
        assertEquals(200, back.statusCode(), back.body());
        JsonNode after = json(call("GET", state, alice, null));
        assertEquals(skill, after.path("skillIds").path(0).asText(), after.toString());
        assertEquals("[\"builtin\"]", after.path("disabledConnectionIds").toString(), after.toString());
    }

    @Test
    void turnsWithoutUserOrWithBadIdsAreRefused() throws Exception {
        HttpResponse<String> anonymous = call("POST", "/v1/assistant/chat/stream", null, ask("hi"));
        assertEquals(401, anonymous.statusCode());
        assertTrue(!anonymous.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));

        String bob = signUp("Bob");
        HttpResponse<String> bad = call("POST", "/v1/assistant/chat", bob, ask("hi", "conversationId", 5));
        assertEquals(400, bad.statusCode());
        assertEquals("ASSISTANT_BAD_REQUEST", json(bad).at("/error/code").asText());

        String alice = signUp("Alice");
        String conv = json(call("POST", "/v1/assistant/conversations", alice, Map.of("workspaceId", workspace(alice)))).path("id").asText();
        HttpResponse<String> foreign = call("POST", "/v1/assistant/chat", bob, ask("hi", "conversationId", conv));
        assertTrue(foreign.statusCode() == 403 || foreign.statusCode() == 404, foreign.body());

        JsonNode empty = json(call("POST", "/api/v1/openai/call-any-prompt", bob, Map.of("prompt", "  ")));
        assertEquals("ERR102", empty.path("code").asText(), empty.toString());
        JsonNode control = json(call("POST", "/api/v1/openai/call-any-prompt", bob, Map.of("prompt", "a\u0007b")));
        assertEquals("ERR104", control.path("code").asText(), control.toString());
    }

    @Test
    void connectionTokenIsKeptSecretAndOnlyForItsOwner() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice);
        JsonNode created = json(call("POST", "/v1/assistant/connections", alice,
                Map.of("workspaceId", ws, "name", "Tracker", "url", "https://mcp.example.com/mcp", "token", " tok-123 ")));
        assertTrue(created.path("hasToken").asBoolean(), created.toString());
        assertFalse(created.toString().contains("tok-123"));
        String id = created.path("id").asText();
        assertEquals("tok-123", json(call("GET", "/v1/assistant/connections/" + id + "/token?workspaceId=" + ws, alice, null)).path("token").asText());

        HttpResponse<String> rules = call("PUT", "/v1/assistant/connections/" + id + "/rules?workspaceId=" + ws, alice,
                List.of(Map.of("toolName", "search", "mode", "ask"), Map.of("toolName", "delete", "mode", "block")));
        assertEquals(200, rules.statusCode(), rules.body());
        assertTrue(rules.body().contains("\"mode\":\"allow\"") && rules.body().contains("\"mode\":\"block\""), rules.body());
        assertEquals(400, call("PUT", "/v1/assistant/connections/" + id + "/rules?workspaceId=" + ws, alice,
                List.of(Map.of("toolName", "x", "mode", "sometimes"))).statusCode());

        String mallory = signUp("Mallory");
        HttpResponse<String> stolen = call("GET", "/v1/assistant/connections/" + id + "/token?workspaceId=" + ws, mallory, null);
        assertTrue(stolen.statusCode() == 403 || stolen.statusCode() == 404, stolen.body());
        assertFalse(stolen.body().contains("tok-123"));
    }

    @Test
    void attachedFilesReachTheModelOnlyWhenReadable() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice);
        String file = upload(alice, ws, "The project codename is Bluebird and it ships in March.");
        long plain = tokens(alice, ask("Codename?", "workspaceId", ws));
        long withFile = tokens(alice, ask("Codename?", "workspaceId", ws, "contexts", List.of(file)));
        assertTrue(withFile > plain + 10, plain + " vs " + withFile);

        String mallory = signUp("Mallory");
        String own = workspace(mallory);
        assertEquals(tokens(mallory, ask("Codename?", "workspaceId", own)),
                tokens(mallory, ask("Codename?", "workspaceId", own, "contexts", List.of(file))));
    }

    @Test
    void smartPasteStreamsOnlyKnownBlocks() throws Exception {
        String alice = signUp("Alice");
        String answer = "{\"blocks\":[{\"type\":\"h1\",\"text\":\"Plan\"},{\"type\":\"bullet\",\"text\":\"Buy milk\"},"
                + "{\"type\":\"video\",\"text\":\"x\"}]}";
        HttpResponse<String> r = call("POST", "/v1/smart-paste", alice, Map.of("messages", List.of(Map.of("role", "user", "content", answer))));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("data: {\"type\":\"h1\",\"text\":\"Plan\"}") && r.body().contains("\"Buy milk\""), r.body());
        assertFalse(r.body().contains("video"), r.body());
        assertEquals(400, call("POST", "/smart-paste", alice, Map.of("text", "no messages")).statusCode());
    }

    @Test
    void featureSwitchedOffInTheWorkspaceRefusesThePrompt() throws Exception {
        String alice = signUp("Alice");
        String ws = workspace(alice);
        assertEquals(200, call("PUT", "/v1/workspaces/" + ws + "/ai/features/PROMPT", alice, Map.of("enabled", false)).statusCode());
        HttpResponse<String> off = call("POST", "/api/v1/openai/call-any-prompt", alice, Map.of("prompt", "hi", "workspaceId", ws));
        assertEquals(402, off.statusCode(), off.body());
        assertEquals("AI_FEATURE_DISABLED", json(off).path("code").asText());
        assertEquals("READY", json(call("GET", "/v1/ai/readiness?workspaceId=" + ws, alice, null)).at("/features/ASSISTANT/state").asText());
    }

    @Test
    void titleTheUserGaveSurvivesTheAutomaticTitle() throws Exception {
        String alice = signUp("Alice");
        String id = json(call("POST", "/v1/assistant/conversations", alice,
                Map.of("workspaceId", workspace(alice), "title", "Plans"))).path("id").asText();
        JsonNode titled = json(call("POST", "/v1/assistant/conversations/" + id + "/title", alice, Map.of("title", "Auto")));
        assertEquals("Plans", titled.path("title").asText(), titled.toString());
    }

    @Test
    void smartPasteKeepsTheBlocksOfATopLevelList() throws Exception {
        String answer = "```json\n[{\"type\":\"callout\",\"text\":\"Note\",\"children\":[{\"type\":\"p\",\"text\":\"Inside\"}]},"
                + "{\"type\":\"h1\",\"text\":\"Plan\"}]\n```";
        HttpResponse<String> r = call("POST", "/v1/smart-paste", signUp("Alice"), Map.of("messages", List.of(Map.of("role", "user", "content", answer))));
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("\"callout\"") && r.body().contains("data: {\"type\":\"h1\",\"text\":\"Plan\"}"), r.body());
    }

    private long tokens(String token, Object body) throws Exception {
        HttpResponse<String> r = call("POST", "/v1/assistant/chat", token, body);
        assertEquals(200, r.statusCode(), r.body());
        return json(r).at("/usage/prompt_tokens").asLong();
    }

    private String upload(String token, String ws, String text) throws Exception {
        String folder = json(call("POST", "/v1/folders/ui", token, Map.of("name", "Docs", "parentId", ws, "parentType", 1)))
                .path("folderId").asText();
        String boundary = "----ai" + UUID.randomUUID();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + text + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"parentId\"\r\n\r\n" + folder + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"parentType\"\r\n\r\nFOLDER\r\n--" + boundary + "--\r\n";
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/attachments")))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        return json(r).path("id").asText();
    }
}
