/*
 * Drives the live-broadcast endpoints over HTTP as freshly signed-up users and checks status codes
 * and JSON fields at each step. One test takes a live session from creation through going live,
 * being joined and counted, to ending, and checks that only the owner may start or end it. The
 * other creates a live story and follows it through listing, a view, a reaction, a reply that
 * lands in a DM, an author-only view list, a viewer ban and deletion. Ids read from earlier
 * answers feed later calls, so the steps in each test must run in this order.
 */
package com.eldanix.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job live-broadcast: live sessions (create, go live, watch, end) and live stories with views, reactions, replies and moderation. */
class LiveBroadcastJobTest extends ServerJobTest {

    static {
        // Forces ChatStubs to load. Its static initializer starts the LiveKit and media search
        // processes on the configured ports and waits until each one accepts connections, so this
        // happens once per JVM.
        ChatStubs.init();
    }

    /**
     * Sets every privacy field to EVERYONE, so the story steps below run for users that anyone may
     * DM, call, add to groups and see stories of. A non-200 answer fails the test here rather than
     * in a later step.
     */
    private String openUser(String name) throws Exception {
        String t = signUp(name);
        assertEquals(200, call("PUT", "/v1/me/privacy", t, ChatStubs.OPEN).statusCode());
        return t;
    }

    /**
     * Uses plain signUp rather than openUser, so the session flow runs with each user's default
     * privacy settings.
     */
    @Test
    void liveSessionGoesLiveIsWatchedAndEnds() throws Exception {
        String alice = signUp("Alice");
        String bob = signUp("Bob");
        HttpResponse<String> created = call("POST", "/v1/live-sessions", alice, Map.of("title", "Open stream", "visibility", "PUBLIC"));
        assertEquals(201, created.statusCode(), created.body());
        String id = json(created).path("id").asText();
        assertEquals(409, call("POST", "/v1/live-sessions/" + id + "/join", bob, null).statusCode(), "nothing to watch before going live");
        // Bob is not the owner, so he cannot start the session while it is still waiting.
        assertEquals(403, call("POST", "/v1/live-sessions/" + id + "/start", bob, null).statusCode());

        // The owner's start answer carries status LIVE and canPublish true.
        JsonNode live = json(call("POST", "/v1/live-sessions/" + id + "/start", alice, null));
        assertEquals("LIVE", live.path("status").asText());
        assertTrue(live.path("canPublish").asBoolean());
        JsonNode watching = json(call("POST", "/v1/live-sessions/" + id + "/join", bob, null));
        // Only the length of the returned token is checked, not its claims.
        assertTrue(watching.path("token").asText().length() > 20);
        // Bob's heartbeat is the only one sent, so viewerCount must be exactly 1.
        assertEquals(1, json(call("POST", "/v1/live-sessions/" + id + "/heartbeat", bob, null)).path("viewerCount").asInt());
        // Bob must be the first viewer, matched by the JWT subject that ChatStubs.userId decodes
        // from his token.
        assertEquals(ChatStubs.userId(bob), json(call("GET", "/v1/live-sessions/" + id + "/viewers", alice, null)).path("viewers").get(0).path("userId").asText());
        // The active endpoint answers with the owner's live session as a single object, not a
        // list.
        assertEquals(id, json(call("GET", "/v1/live-sessions/active", alice, null)).path("id").asText());

        assertEquals(403, call("POST", "/v1/live-sessions/" + id + "/end", bob, null).statusCode());
        assertEquals("ENDED", json(call("POST", "/v1/live-sessions/" + id + "/end", alice, null)).path("status").asText());
        assertEquals(403, call("POST", "/v1/live-sessions/" + id + "/end", bob, null).statusCode(), "an ended session stays the owner's");
        // After the end, joining is refused with the same 409 as before the session went live.
        assertEquals(409, call("POST", "/v1/live-sessions/" + id + "/join", bob, null).statusCode());
    }

    @Test
    void liveStoryIsSeenReactedRepliedAndModerated() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        // The first item of the returned story carries a live node naming the channel and room
        // that the following steps reuse.
        JsonNode story = json(call("POST", "/v1/stories/live", alice, Map.of("title", "On air", "expiresInHours", 2, "privacy", "public")));
        String storyId = story.path("id").asText();
        String itemId = story.path("items").get(0).path("id").asText();
        JsonNode room = story.path("items").get(0).path("live");
        // Bob sends a well-formed request naming Alice's channel and room, so the 403 comes from
        // whose room it is, not from the request's shape.
        assertEquals(403, call("POST", "/v1/stories/live", bob, Map.of("title", "Mine", "expiresInHours", 2, "privacy", "public",
                "channelId", room.path("channelId").asText(), "livekitRoomName", room.path("livekitRoomName").asText())).statusCode(),
                "no story in someone else's room");
        // Both checks search the whole JSON text for the story id, so they do not depend on where
        // the story sits in the list.
        assertTrue(json(call("GET", "/v1/stories/live/now", bob, null)).toString().contains(storyId));
        assertTrue(json(call("GET", "/v1/stories/feed", bob, null)).toString().contains(storyId));

        // Bob's first view and first reaction each bring their count to exactly 1.
        assertEquals(1, json(call("POST", "/v1/stories/" + storyId + "/items/" + itemId + "/view", bob, null)).path("viewCount").asInt());
        assertEquals(1, json(call("POST", "/v1/stories/" + storyId + "/reactions", bob, Map.of("itemId", itemId, "reaction", "❤️"))).path("reactionCount").asInt());
        HttpResponse<String> reply = call("POST", "/v1/stories/" + storyId + "/replies", bob, Map.of("itemId", itemId, "message", "great!", "clientReplyId", "r-1"));
        assertEquals(200, reply.statusCode(), reply.body());
        // roomId in the reply answer names the DM room, which Alice then reads to find the reply
        // text.
        String dm = json(reply).path("roomId").asText();
        assertTrue(json(call("GET", "/v1/livekit/rooms/" + dm + "/messages?limit=5", alice, null)).toString().contains("great!"),
                "the reply arrives in the author's DM");
        JsonNode views = json(call("GET", "/v1/stories/" + storyId + "/views", alice, null));
        assertEquals(1, views.path("viewerCount").asInt());
        // Only the author may read the view list.
        assertEquals(403, call("GET", "/v1/stories/" + storyId + "/views", bob, null).statusCode());

        // Same room name as the one read into room above.
        String lk = story.path("items").get(0).path("live").path("livekitRoomName").asText();
        // The ban is addressed by the live item id and Bob's user id taken from his token.
        assertEquals(200, call("POST", "/v1/stories/live/" + itemId + "/moderation/viewers/" + ChatStubs.userId(bob) + "/ban", alice, null).statusCode());
        HttpResponse<String> banned = call("POST", "/v1/livekit/token", bob, Map.of("roomName", lk));
        // Only the error code in the body is checked, not the status code.
        assertEquals("LIVE_VIEWER_BANNED", json(banned).path("code").asText());

        assertEquals(403, call("DELETE", "/v1/stories/" + storyId, bob, null).statusCode());
        // Only the author may delete. After the 204, the story must no longer appear in the
        // live-now list.
        assertEquals(204, call("DELETE", "/v1/stories/" + storyId, alice, null).statusCode());
        assertTrue(!json(call("GET", "/v1/stories/live/now", bob, null)).toString().contains(storyId));
    }
}
