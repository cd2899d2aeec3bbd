/*
 * Covers direct messages and room features over HTTP: opening a DM, sending, editing, reacting to,
 * pinning, reading and deleting messages, chat folders, hidden, pinned and favorite rooms,
 * stickers, and the GIF and photo search proxies. Users are signed up, often with the
 * ChatStubs.OPEN privacy body, and dm(...) returns the room id that all message paths use. The
 * last test checks the refusals: bad targets, empty bodies, outsiders, edits by others and a
 * privacy setting limited to contacts.
 */
package com.eldanix.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job chat-rooms: DMs, messages (send, edit, react, pin, read, delete), folders, pins, stickers and GIF search. */
class ChatRoomsJobTest extends ServerJobTest {

    static {
        ChatStubs.init();
    }

    /**
     * Opens or finds the DM from one user to a target user id, asserts 200 with the body as the
     * message, and returns the room id.
     */
    private String dm(String from, String toId) throws Exception {
        HttpResponse<String> r = call("POST", "/v1/livekit/dms", from, Map.of("targetUserId", toId));
        assertEquals(200, r.statusCode(), r.body());
        return json(r).path("id").asText();
    }

    /**
     * Signs a user up with the ChatStubs.OPEN privacy settings so that DMs between test users are
     * allowed; returns the session token.
     */
    private String openUser(String name) throws Exception {
        String t = signUp(name);
        assertEquals(200, call("PUT", "/v1/me/privacy", t, ChatStubs.OPEN).statusCode());
        return t;
    }

    @Test
    void dmConversationWithEditReactionPinReadAndDelete() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String room = dm(alice, ChatStubs.userId(bob));
        // Opening the DM from Bob's side returns the same room, so a pair of users has one DM
        // room.
        assertEquals(room, dm(bob, ChatStubs.userId(alice)), "the same DM is found from either side");

        String m1 = json(call("POST", "/v1/livekit/rooms/" + room + "/messages", alice, Map.of("message", "hello bob"))).path("id").asText();
        HttpResponse<String> sent = call("POST", "/v1/livekit/rooms/" + room + "/messages", bob, Map.of("message", "hi alice"));
        assertEquals(200, sent.statusCode(), sent.body());

        HttpResponse<String> edited = call("PATCH", "/v1/livekit/rooms/" + room + "/messages/" + m1, alice, Map.of("message", "hello, bob"));
        assertEquals(200, edited.statusCode(), edited.body());
        // Bob's first reaction reports "added", and the first reaction entry has a count of 1.
        JsonNode reacted = json(call("POST", "/v1/livekit/rooms/" + room + "/messages/" + m1 + "/reactions", bob, Map.of("emoji", "👍")));
        assertEquals("added", reacted.path("action").asText());
        assertEquals(1, reacted.path("reactions").get(0).path("count").asInt());
        // Bob pins Alice's message, and it shows as the first pinned message for Alice too, so
        // pins are visible to both sides of the room.
        assertEquals(200, call("POST", "/v1/livekit/rooms/" + room + "/messages/" + m1 + "/pin", bob, null).statusCode());
        assertEquals(m1, json(call("GET", "/v1/livekit/rooms/" + room + "/pinned-messages", alice, null)).get(0).path("messageId").asText());

        // Marks the room read up to m1.
        JsonNode read = json(call("POST", "/v1/livekit/rooms/" + room + "/read", bob, Map.of("lastMessageId", m1)));
        assertEquals("read", read.path("status").asText());

        // The history holds both messages, and the edit replaced the text in place rather than
        // adding a message.
        JsonNode history = json(call("GET", "/v1/livekit/rooms/" + room + "/messages?limit=10", bob, null));
        assertEquals(2, history.size());
        assertTrue(history.toString().contains("hello, bob"));

        // After the delete, the edited text no longer appears in Bob's history.
        assertEquals(200, call("DELETE", "/v1/livekit/rooms/" + room + "/messages/" + m1, alice, null).statusCode());
        JsonNode after = json(call("GET", "/v1/livekit/rooms/" + room + "/messages?limit=10", bob, null));
        assertTrue(!after.toString().contains("hello, bob"), after.toString());
    }

    @Test
    void foldersHiddenPinsFavoritesAndStickers() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String room = dm(alice, ChatStubs.userId(bob));
        HttpResponse<String> folder = call("POST", "/v1/livekit/chat-folders", alice, Map.of("title", "Work"));
        assertEquals(201, folder.statusCode(), folder.body());
        String folderId = json(folder).path("id").asText();
        // Adding a room to a folder answers 201; the folder list then shows it as the first room
        // of the first folder.
        assertEquals(201, call("POST", "/v1/livekit/chat-folders/" + folderId + "/rooms/" + room, alice, null).statusCode());
        assertEquals(room, json(call("GET", "/v1/livekit/chat-folders", alice, null)).get(0).path("rooms").get(0).path("roomId").asText());

        // Hidden, pinned and favorite rooms each come back as a plain JSON array of room ids,
        // compared as an exact one-element list.
        assertEquals(204, call("POST", "/v1/dm/hidden/" + room, alice, null).statusCode());
        assertEquals(List.of(room), JSON.convertValue(json(call("GET", "/v1/dm/hidden", alice, null)), List.class));
        assertEquals(204, call("POST", "/v1/dm/pins/" + room, alice, null).statusCode());
        assertEquals(List.of(room), JSON.convertValue(json(call("GET", "/v1/dm/pins", alice, null)), List.class));
        assertEquals(200, call("POST", "/v1/favorites/rooms/" + room, alice, null).statusCode());
        assertEquals(List.of(room), JSON.convertValue(json(call("GET", "/v1/favorites/rooms", alice, null)), List.class));
        assertEquals(List.of(), JSON.convertValue(json(call("GET", "/v1/dm/pins", bob, null)), List.class), "pins are per user");

        // Takes the first sticker of the first pack, so at least one pack with one sticker must
        // exist.
        JsonNode packs = json(call("GET", "/v1/stickers/packs", alice, null));
        String packId = packs.path("packs").get(0).path("id").asText();
        JsonNode pack = json(call("GET", "/v1/stickers/packs/" + packId, alice, null));
        String stickerId = pack.path("stickers").get(0).path("id").asText();
        HttpResponse<String> sticker = call("POST", "/v1/livekit/rooms/" + room + "/messages", alice,
                Map.of("messageType", "STICKER", "sticker", Map.of("packId", packId, "id", stickerId)));
        assertEquals(200, sticker.statusCode(), sticker.body());
        assertEquals("STICKER", json(sticker).path("messageType").asText());
        // An unknown sticker id in a known pack yields the code STICKER_NOT_FOUND; the status code
        // is not checked.
        HttpResponse<String> unknown = call("POST", "/v1/livekit/rooms/" + room + "/messages", alice,
                Map.of("messageType", "STICKER", "sticker", Map.of("packId", packId, "id", "no-such-sticker")));
        assertEquals("STICKER_NOT_FOUND", json(unknown).path("code").asText());
    }

    @Test
    void gifAndPhotoSearchGoThroughTheProxy() throws Exception {
        String alice = signUp("Alice");
        // Each expected id is the query text plus "-1", which lets the next test see whether a
        // query with a space arrived whole.
        JsonNode gifs = json(call("GET", "/v1/media/giphy/gifs?q=cats&limit=2", alice, null));
        assertEquals("cats-1", gifs.path("data").get(0).path("id").asText());
        // The search endpoint answers without a session token, and with no q it returns trending
        // results.
        JsonNode trending = json(call("GET", "/v1/media/giphy/gifs/search", null, null));
        assertEquals("trending-1", trending.path("data").get(0).path("id").asText(), "a blank q falls back to trending");
        JsonNode photos = json(call("GET", "/v1/media/unsplash/photos?query=sea", alice, null));
        assertEquals("sea-1", photos.path("results").get(0).path("id").asText());
        // Photo search without a token gives 401.
        assertEquals(401, call("GET", "/v1/media/unsplash/photos", null, null).statusCode());
    }

    @Test
    void searchTextWithASpaceReachesTheProxyWhole() throws Exception {
        String alice = signUp("Alice");
        // The space is sent URL-encoded as %20; getting "sea lion-1" back shows the query was not
        // cut at the space.
        assertEquals("sea lion-1", json(call("GET", "/v1/media/unsplash/photos?query=sea%20lion", alice, null))
                .path("results").path(0).path("id").asText());
        assertEquals("red fox-1", json(call("GET", "/v1/media/giphy/gifs?q=red%20fox", alice, null))
                .path("data").path(0).path("id").asText());
    }

    @Test
    void messageRulesRejectEmptyOutsidersAndForeignEdits() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String carol = openUser("Carol");
        // A DM with oneself is refused with 400, and so is a target id that is not a user.
        HttpResponse<String> self = call("POST", "/v1/livekit/dms", alice, Map.of("targetUserId", ChatStubs.userId(alice)));
        assertEquals(400, self.statusCode());
        assertEquals(400, call("POST", "/v1/livekit/dms", alice, Map.of("targetUserId", "nope")).statusCode());
        String room = dm(alice, ChatStubs.userId(bob));
        // A message body with no message field gives 400, and Carol, who is not in the DM, gets
        // 403.
        assertEquals(400, call("POST", "/v1/livekit/rooms/" + room + "/messages", alice, Map.of()).statusCode());
        assertEquals(403, call("POST", "/v1/livekit/rooms/" + room + "/messages", carol, Map.of("message", "let me in")).statusCode());
        String m = json(call("POST", "/v1/livekit/rooms/" + room + "/messages", alice, Map.of("message", "mine"))).path("id").asText();
        // Bob may not edit Alice's message, and a folder with an empty title gives 400.
        assertEquals(403, call("PATCH", "/v1/livekit/rooms/" + room + "/messages/" + m, bob, Map.of("message", "yours")).statusCode());
        assertEquals(400, call("POST", "/v1/livekit/chat-folders", alice, Map.of("title", "")).statusCode());

        // Someone who only lets contacts write cannot be DMed by a stranger.
        String dave = signUp("Dave");
        // The privacy update's reply is not checked; Dave allows DMs only from contacts, and Carol
        // is not one.
        call("PUT", "/v1/me/privacy", dave, Map.of("whoCanDm", "CONTACTS"));
        HttpResponse<String> refused = call("POST", "/v1/livekit/dms", carol, Map.of("targetUserId", ChatStubs.userId(dave)));
        assertEquals(403, refused.statusCode());
        // The refusal carries ERR_CONTACT_INVITE_REQUIRED as its code, alongside the 403.
        assertEquals("ERR_CONTACT_INVITE_REQUIRED", json(refused).path("code").asText());
    }
}
