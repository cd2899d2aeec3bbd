/*
 * Covers broadcast channels over HTTP. Each test first turns the talks.channels.create.enabled
 * flag on through the autowired FeatureFlagService, then signs users up and creates channels in
 * the workspace read from /v1/me. It checks subscribing, drafting and publishing posts, view
 * counters and the /v1/public pages, which are called without a session token. Handles come from
 * handle(), so channels made by different tests or runs do not clash with the duplicate-handle
 * 409.
 */
package com.eldanix.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.eldanix.service.FeatureFlagService;
import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Job chat-channels: a workspace admin creates a broadcast channel, readers subscribe, drafts are published, public pages. */
class ChatChannelsJobTest extends ServerJobTest {

    static {
        ChatStubs.init();
    }

    /**
     * Injected by Spring; used only to upsert the channel-creation flag, with empty lists for the
     * two list arguments.
     */
    @Autowired
    FeatureFlagService flags;

    /**
     * Returns the first workspace id from /v1/me. Channels are created under it, and only that
     * workspace's admin may do so.
     */
    private String workspaceOf(String token) throws Exception {
        return json(call("GET", "/v1/me", token, null)).path("workspaces").get(0).path("workspaceId").asText();
    }

    /**
     * Builds a handle such as "news-" plus the first 8 characters of a random UUID: lowercase hex
     * only, so it passes the handle rule that rejects "A!".
     */
    private static String handle() {
        return "news-" + UUID.randomUUID().toString().substring(0, 8);
    }

    @Test
    void channelIsCreatedSubscribedPublishedAndShownPublicly() throws Exception {
        // The operator switches channel creation on (the flag is off by default).
        flags.upsert("talks.channels.create.enabled", true, List.of(), List.of(), "chat-test");
        String alice = signUp("Alice");
        String bob = signUp("Bob");
        String ws = workspaceOf(alice);
        // The Map comparison requires exactly these two keys, both true, so any extra field in the
        // reply fails it.
        assertEquals(Map.of("enabled", true, "allowed", true),
                JSON.convertValue(json(call("GET", "/v1/channels/create-access?workspaceId=" + ws, alice, null)), Map.class));
        String h = handle();
        HttpResponse<String> created = call("POST", "/v1/channels", alice,
                Map.of("workspaceId", ws, "name", "Daily news", "handle", h, "description", "Every morning"));
        assertEquals(200, created.statusCode(), created.body());
        // A channel is backed by a room; its id lets Bob read posts through the ordinary room
        // messages endpoint below.
        String roomId = json(created).path("roomId").asText();

        assertEquals(200, call("POST", "/v1/channels/" + h + "/join", bob, Map.of()).statusCode());
        // Drafts need a dedupe_key and an action; here the action points to a doc by slug.
        HttpResponse<String> draft = call("POST", "/v1/channels/" + h + "/drafts", alice, Map.of("text", "Tax guide is out",
                "dedupe_key", "post-1", "action", Map.of("type", "doc", "slug", "tax-guide")));
        assertEquals(201, draft.statusCode(), draft.body());
        String draftId = json(draft).path("id").asText();
        assertEquals(1, json(call("GET", "/v1/channels/" + h + "/drafts", alice, null)).path("drafts").size());
        // Publishing moves the draft to PUBLISHED and puts its text into the channel's room.
        JsonNode published = json(call("POST", "/v1/channels/" + h + "/drafts/" + draftId + "/publish", alice, null));
        assertEquals("PUBLISHED", published.path("status").asText());
        assertTrue(json(call("GET", "/v1/livekit/rooms/" + roomId + "/messages?limit=10", bob, null)).toString().contains("Tax guide is out"),
                "the subscriber reads the post");

        // The public pages need no token: the channel page by handle, its posts (returned with the
        // handle and a posts array) and the channel directory.
        JsonNode page = json(call("GET", "/v1/public/channels/" + h, null, null));
        assertEquals("Daily news", page.path("name").asText());
        JsonNode posts = json(call("GET", "/v1/public/channels/" + h + "/posts", null, null));
        assertEquals(h, posts.path("handle").asText());
        assertTrue(posts.path("posts").isArray());
        assertTrue(json(call("GET", "/v1/public/channels", null, null)).toString().contains(h));
    }

    @Test
    void channelRulesHandleAuthorsAndActions() throws Exception {
        flags.upsert("talks.channels.create.enabled", true, List.of(), List.of(), "chat-test");
        String alice = signUp("Alice");
        String bob = signUp("Bob");
        String ws = workspaceOf(alice);
        String h = handle();
        // The first channel with handle h succeeds; the second fails with 409 because the handle
        // is reused, though the name differs.
        assertEquals(200, call("POST", "/v1/channels", alice, Map.of("workspaceId", ws, "name", "One", "handle", h)).statusCode());
        assertEquals(409, call("POST", "/v1/channels", alice, Map.of("workspaceId", ws, "name", "Two", "handle", h)).statusCode());
        // An uppercase letter and "!" make the handle invalid, giving 400.
        assertEquals(400, call("POST", "/v1/channels", alice, Map.of("workspaceId", ws, "name", "Bad", "handle", "A!")).statusCode());
        // Bob is no admin of Alice's workspace.
        assertEquals(403, call("POST", "/v1/channels", bob, Map.of("workspaceId", ws, "name", "Mine", "handle", handle())).statusCode());
        // Bob is no author of Alice's channel, so his draft is refused.
        assertEquals(403, call("POST", "/v1/channels/" + h + "/drafts", bob, Map.of("text", "hi", "dedupe_key", "b1",
                "action", Map.of("type", "doc", "slug", "x"))).statusCode());
        // A draft without an action is refused with 422 even for the channel's author.
        assertEquals(422, call("POST", "/v1/channels/" + h + "/drafts", alice, Map.of("text", "no action", "dedupe_key", "a1")).statusCode());
        // A cursor that the server cannot parse gives 400, and an unknown handle gives 404.
        assertEquals(400, call("GET", "/v1/public/channels/" + h + "/posts?cursor=yesterday", null, null).statusCode());
        assertEquals(404, call("GET", "/v1/public/channels/no-such-channel-" + UUID.randomUUID(), null, null).statusCode());
    }

    @Test
    void aChannelOwnerGetsNoViewCountsOfAnotherChannelsPost() throws Exception {
        flags.upsert("talks.channels.create.enabled", true, List.of(), List.of(), "chat-test");
        String alice = signUp("Alice");
        String bob = signUp("Bob");
        String h = handle();
        String other = handle();
        assertEquals(200, call("POST", "/v1/channels", alice, Map.of("workspaceId", workspaceOf(alice), "name", "News", "handle", h)).statusCode());
        // Bob creates a channel in his own workspace, so he is a channel owner, though not of h.
        assertEquals(200, call("POST", "/v1/channels", bob, Map.of("workspaceId", workspaceOf(bob), "name", "Mine", "handle", other)).statusCode());
        String draftId = json(call("POST", "/v1/channels/" + h + "/drafts", alice, Map.of("text", "Counted",
                "dedupe_key", "views-1", "action", Map.of("type", "doc", "slug", "counted")))).path("id").asText();
        // The publish reply gives the post id under post_id; the views calls below key their
        // counts by it.
        String postId = json(call("POST", "/v1/channels/" + h + "/drafts/" + draftId + "/publish", alice, null)).path("post_id").asText();
        assertEquals(200, call("POST", "/v1/channels/" + h + "/join", bob, Map.of()).statusCode());
        Map<String, Object> batch = Map.of("postIds", List.of(postId));
        // Bob's view request on h returns a count of 1 for the post.
        assertEquals(1, json(call("POST", "/v1/channels/" + h + "/posts/views", bob, batch)).path("views").path(postId).asInt());
        // After Alice's request the count is still 1, not 2.
        assertEquals(1, json(call("POST", "/v1/channels/" + h + "/posts/views", alice, batch)).path("views").path(postId).asInt());
        // Bob owns another channel; asking it for Alice's post must not reveal its counter.
        JsonNode foreign = json(call("POST", "/v1/channels/" + other + "/posts/views", bob, batch));
        assertTrue(foreign.path("views").isEmpty(), foreign.toString());
    }
}
