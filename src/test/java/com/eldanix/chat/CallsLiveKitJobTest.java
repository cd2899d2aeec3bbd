/*
 * Runs the call features end to end over HTTP through the ServerJobTest helpers (signUp, call,
 * json, url). Each test signs users up, often with the ChatStubs.OPEN privacy body, then creates
 * DMs, groups or invites and checks status codes and JSON fields. Tests that rely on media-server
 * events first register this server's /v1/livekit/webhook URL through ChatStubs.livekit("webhook",
 * ...) and then poll in 100 ms steps, because the outcome shows up only after the webhook is
 * handled. The static block runs ChatStubs.init() once, when the class is loaded and before any
 * test method.
 */
package com.eldanix.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Job calls-livekit: call tokens (also anonymous), ringing and ending DM calls, the call list, the LiveKit events
 * stream, recordings with speaking intervals, LiveKit webhooks from the stand-in.
 */
class CallsLiveKitJobTest extends ServerJobTest {

    static {
        ChatStubs.init();
    }

    /**
     * Signs a user up and applies the ChatStubs.OPEN privacy settings, asserting 200, so later DM
     * and group requests between these users are not refused on privacy grounds. Returns the
     * session token that call(...) uses to act as that user.
     */
    private String openUser(String name) throws Exception {
        String t = signUp(name);
        assertEquals(200, call("PUT", "/v1/me/privacy", t, ChatStubs.OPEN).statusCode());
        return t;
    }

    /**
     * Takes the first entry of the user's workspaces from /v1/me. A user with no workspace makes
     * get(0) return null, and the chained path(...) then throws a NullPointerException instead of
     * failing an assertion.
     */
    private String workspace(String token) throws Exception {
        return json(call("GET", "/v1/me", token, null)).path("workspaces").get(0).path("workspaceId").asText();
    }

    @Test
    void dmCallRingsIsAnsweredAndEnds() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        // Alice opens the DM; the returned id is also the room id used in every later DM path.
        String dm = json(call("POST", "/v1/livekit/dms", alice, Map.of("targetUserId", ChatStubs.userId(bob)))).path("id").asText();
        // The ring reaches Bob's personal event stream (workspaceId = his own id), open once its client beats.
        List<HttpResponse<String>> rang = new ArrayList<>();
        // Deriving the client id from the DM id keeps it unique per test run, so the heartbeat
        // below refers only to this stream.
        String client = "calls-" + dm;
        // The heartbeat lambda returns true once the server knows this client id. The ring is
        // posted only after that, so Bob is already listening when the event is sent. The ring
        // response is kept in rang because the lambda cannot return it.
        List<String> events = ChatStubs.sse(url("/v1/livekit/events?workspaceId=" + ChatStubs.userId(bob) + "&clientId=" + client), bob,
                "dm_call_ringing", () -> call("POST", "/v1/livekit/sse/heartbeat?clientId=" + client, bob, null).statusCode() == 200,
                () -> rang.add(call("POST", "/v1/livekit/dms/" + dm + "/ring", alice, Map.of())));
        // rang.get(0) fails with an IndexOutOfBoundsException if the ring action never ran.
        JsonNode ring = json(rang.get(0));
        assertTrue(ring.hasNonNull("ringingId"), ring.toString());
        // The event text is the event name, a space and its JSON payload, which begins with
        // ringingId. Matching that prefix ties the streamed event to the ring just made.
        assertTrue(events.toString().contains("dm_call_ringing {\"ringingId\":\"" + ring.path("ringingId").asText()), events.toString());
        // Bob's pending rings list Alice as the caller until he accepts.
        JsonNode ringing = json(call("GET", "/v1/livekit/dms/ringing", bob, null));
        assertEquals(ChatStubs.userId(alice), ringing.get(0).path("callerId").asText());
        assertEquals(200, call("POST", "/v1/livekit/dms/" + dm + "/ring/accept", bob, Map.of()).statusCode());
        // The DM token is requested only after the accept above, with an empty body because the
        // room comes from the path.
        String token = json(call("POST", "/v1/livekit/dms/" + dm + "/token", bob, Map.of())).path("token").asText();
        // ChatStubs.userId read from the call token must match Bob's session identity, so the
        // token belongs to whoever requested it.
        assertEquals(ChatStubs.userId(bob), ChatStubs.userId(token), "the call token is issued for the caller's identity");
        // Accepting clears the ring, so Bob's ringing list is now empty.
        assertEquals(0, json(call("GET", "/v1/livekit/dms/ringing", bob, null)).size());
        // The accepted DM call shows in Alice's call list; matching the DM id anywhere in the JSON
        // text is enough.
        assertTrue(json(call("GET", "/v1/livekit/calls", alice, null)).toString().contains(dm));
        assertEquals(200, call("POST", "/v1/livekit/dms/" + dm + "/end", alice, null).statusCode());
    }

    @Test
    void groupCallTokenAndParticipantsFromTheMediaServer() throws Exception {
        // Registers this server's webhook URL so that the join, publish and finish below come back
        // as webhooks.
        ChatStubs.livekit("webhook", Map.of("url", url("/v1/livekit/webhook")));
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String g = json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Standup",
                "memberUserIds", List.of(ChatStubs.userId(bob))))).path("id").asText();
        // Token requests and ChatStubs.livekit take the livekitRoomName, while the REST room
        // endpoints take the group id g. The two are not interchangeable.
        String lk = json(call("GET", "/v1/livekit/groups/" + g, alice, null)).path("livekitRoomName").asText();
        HttpResponse<String> tok = call("POST", "/v1/livekit/token", bob, Map.of("roomName", lk));
        assertEquals(200, tok.statusCode(), tok.body());
        // Bob joins only after getting a token; the reply text "joined" confirms the join was
        // accepted.
        String state = ChatStubs.livekit("join", Map.of("room", lk, "identity", ChatStubs.userId(bob), "name", "Bob"));
        assertEquals("joined", state.trim());
        ChatStubs.livekit("publish", Map.of("room", lk, "identity", ChatStubs.userId(bob), "source", "MICROPHONE"));

        // Same lookup as workspace(alice). The participants endpoint needs the workspace as a
        // query parameter.
        String ws = json(call("GET", "/v1/me", alice, null)).path("workspaces").get(0).path("workspaceId").asText();
        // The join reaches the server as a webhook; the call counts as live once it has been handled.
        JsonNode people = json(call("GET", "/v1/livekit/rooms/" + g + "/participants?workspaceId=" + ws, alice, null));
        // Polls at most 50 times, 100 ms apart, so it waits about 5 seconds for the webhook before
        // the get(0) below fails.
        for (int i = 0; i < 50 && people.isEmpty(); i++) {
            Thread.sleep(100);
            people = json(call("GET", "/v1/livekit/rooms/" + g + "/participants?workspaceId=" + ws, alice, null));
        }
        assertEquals(ChatStubs.userId(bob), people.get(0).path("identity").asText());
        // The group reports active while someone is in its room.
        assertTrue(json(call("GET", "/v1/livekit/groups/" + g, alice, null)).path("active").asBoolean());

        // The media server reports the room finished (signed webhook): the call is over.
        assertEquals("finished", ChatStubs.livekit("finish", Map.of("room", lk)).trim());
        // Starts true so the loop queries at least once. It sleeps only while the call is still
        // active, giving up after 50 tries (about 5 seconds).
        boolean active = true;
        for (int i = 0; i < 50 && active; i++) {
            active = json(call("GET", "/v1/livekit/groups/" + g, alice, null)).path("active").asBoolean();
            if (active) Thread.sleep(100);
        }
        assertTrue(!active, "room_finished ends the group call");
    }

    @Test
    void guestOfAnOpenInviteCallGetsAnAnonymousToken() throws Exception {
        String alice = openUser("Alice");
        // The invite is valid for 2 hours; slug and inviteId from this reply drive every later
        // step.
        JsonNode invite = json(call("POST", "/v1/livekit/invites", alice, Map.of("workspaceId", workspace(alice), "validForHours", 2)));
        String join = "/v1/livekit/invites/" + invite.path("slug").asText() + "/join";
        // Calling join with no session token and the lobby still on returns the code
        // APPROVAL_REQUIRED instead of a room.
        assertEquals("APPROVAL_REQUIRED", json(call("GET", join, null, null)).path("code").asText());
        // Lobby settings are addressed by inviteId under /rooms. Turning requireApproval off lets
        // the next join return a room name.
        assertEquals(200, call("PATCH", "/v1/livekit/rooms/" + invite.path("inviteId").asText() + "/lobby", alice,
                Map.of("requireApproval", false)).statusCode());
        String lk = json(call("GET", join + "?name=Visitor", null, null)).path("roomName").asText();

        // Asks for an anonymous token with no session. Only the room name is sent, so the name
        // "Visitor" given to join does not carry over and the reply is named "Guest".
        JsonNode guest = json(call("POST", "/v1/livekit/token/anonymous", null, Map.of("roomName", lk)));
        assertEquals("Guest", guest.path("name").asText());
        assertTrue(guest.path("identity").asText().startsWith("anon_"), guest.toString());
        JsonNode claims = ChatStubs.claims(guest.path("token").asText());
        assertEquals(lk, claims.path("video").path("room").asText());
        // Although the invite lasts 2 hours, the token's exp must be more than 5 hours from now; a
        // 2-hour expiry would fail this check.
        assertTrue(claims.path("exp").asLong() > Instant.now().plus(5, ChronoUnit.HOURS).getEpochSecond(), "the token lasts the call: " + claims);
        // An unknown room name gives 404, and a body without roomName gives 400.
        assertEquals(404, call("POST", "/v1/livekit/token/anonymous", null, Map.of("roomName", "grp_nope")).statusCode());
        assertEquals(400, call("POST", "/v1/livekit/token/anonymous", null, Map.of("name", "Visitor")).statusCode());
    }

    @Test
    void aScheduledInviteStaysClosedBeforeItsStart() throws Exception {
        String alice = openUser("Alice");
        // startsAt is 3 hours ahead and endsAt 4 hours ahead, so the join below happens before the
        // invite opens.
        Instant start = Instant.now().plus(3, ChronoUnit.HOURS);
        String slug = json(call("POST", "/v1/livekit/invites", alice, Map.of("workspaceId", workspace(alice),
                "startsAt", start.toString(), "endsAt", start.plus(1, ChronoUnit.HOURS).toString()))).path("slug").asText();
        // The join reply is ignored; what matters is the invite's state afterwards, which stays
        // "waiting".
        call("GET", "/v1/livekit/invites/" + slug + "/join?name=Visitor", null, null);
        assertEquals("waiting", json(call("GET", "/v1/livekit/invites/" + slug + "/status", null, null)).path("state").asText());
    }

    @Test
    void recordingKeepsSpeakingIntervalsAndEndsOnTheMediaServer() throws Exception {
        ChatStubs.livekit("webhook", Map.of("url", url("/v1/livekit/webhook")));
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String carol = openUser("Carol");
        String rooms = "/v1/livekit/rooms/" + json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Retro",
                "memberUserIds", List.of(ChatStubs.userId(bob))))).path("id").asText();
        // All interval times are epoch milliseconds relative to this instant.
        long now = System.currentTimeMillis();
        // Alice's interval runs from now-5000 to now-2000 (3 s). Bob's ends at now-4000, before
        // its start at now-2000, so it is inverted.
        Map<String, Object> speech = Map.of("intervals", List.of(
                Map.of("identity", ChatStubs.userId(alice), "startedAt", now - 5000, "endedAt", now - 2000),
                Map.of("identity", ChatStubs.userId(bob), "startedAt", now - 2000, "endedAt", now - 4000)));
        // Before any recording starts, posting the intervals saves nothing.
        assertEquals(0, json(call("POST", rooms + "/speaking", alice, speech)).path("saved").asInt(), "nothing is kept while nobody records");

        String egress = json(call("POST", rooms + "/recordings/start", alice, null)).path("egressId").asText();
        // The media server's state text lists the new egress by the id returned from start.
        assertTrue(ChatStubs.livekit("state", Map.of()).contains("egress " + egress));
        // Of the two intervals only Alice's is kept, so saved is 1.
        assertEquals(1, json(call("POST", rooms + "/speaking", alice, speech)).path("saved").asInt(), "the inverted interval is dropped");
        // Carol is no member of the group, and the room answers 404 rather than 403.
        assertEquals(404, call("POST", rooms + "/speaking", carol, speech).statusCode());

        // Bob is a member but did not start the recording, so he may not stop it; Alice, who
        // started it, may.
        assertEquals(403, call("POST", rooms + "/recordings/" + egress + "/stop", bob, null).statusCode());
        assertEquals(200, call("POST", rooms + "/recordings/" + egress + "/stop", alice, null).statusCode());
        String status = "";
        // status starts empty so the loop queries at least once. It polls up to 80 times, 100 ms
        // apart (about 8 seconds), reading the first recording as Bob.
        for (int i = 0; i < 80 && !status.equals("EGRESS_COMPLETE"); i++) {
            Thread.sleep(100);
            status = json(call("GET", rooms + "/recordings", bob, null)).get(0).path("status").asText();
        }
        assertEquals("EGRESS_COMPLETE", status, "the media server's report settles the stopped recording");
    }

    @Test
    void aCallIsScheduledFromItsRoom() throws Exception {
        String alice = openUser("Alice");
        // A group with no other members, so only Alice belongs to it.
        String g = json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Weekly", "memberUserIds", List.of()))).path("id").asText();
        // The body's roomId is a fresh random UUID that matches no room, which lets the next
        // assertion show it is ignored.
        Map<String, Object> event = Map.of("workspaceId", workspace(alice), "title", "Weekly sync",
                "startAt", "2027-01-05T10:00:00Z", "endAt", "2027-01-05T11:00:00Z", "roomId", java.util.UUID.randomUUID().toString());
        JsonNode created = json(call("POST", "/v1/rooms/" + g + "/schedule", alice, event));
        assertEquals(g, created.path("roomId").asText(), "the room comes from the path");
        assertEquals(ChatStubs.userId(alice), created.path("organizerId").asText());
        // Bob, signed up inline, is no member of the room, so he may not schedule from it.
        assertEquals(403, call("POST", "/v1/rooms/" + g + "/schedule", openUser("Bob"), event).statusCode());
    }

    @Test
    void tokensAreRefusedToOutsidersAndUnsignedWebhooksAreRejected() throws Exception {
        String alice = openUser("Alice");
        String stranger = openUser("Stranger");
        String g = json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Closed", "memberUserIds", List.of()))).path("id").asText();
        String lk = json(call("GET", "/v1/livekit/groups/" + g, alice, null)).path("livekitRoomName").asText();
        // The stranger is no member and is refused a token. A real member asking for an unknown
        // room gets 404, and a body without roomName gets 400.
        assertEquals(403, call("POST", "/v1/livekit/token", stranger, Map.of("roomName", lk)).statusCode());
        assertEquals(404, call("POST", "/v1/livekit/token", alice, Map.of("roomName", "grp_nope")).statusCode());
        assertEquals(400, call("POST", "/v1/livekit/token", alice, Map.of()).statusCode());
        // The events stream of Alice's workspace is closed to the stranger, and a heartbeat for a
        // client id the server never saw gives 404.
        assertEquals(403, call("GET", "/v1/livekit/events?workspaceId=" + workspace(alice), stranger, null).statusCode());
        assertEquals(404, call("POST", "/v1/livekit/sse/heartbeat?clientId=gone", stranger, null).statusCode());

        // Sent directly with HTTP rather than call(...), so only the headers set here are present:
        // an Authorization value that is no valid signature and the webhook content type. The body
        // is a room_finished event for a real room.
        HttpResponse<String> forged = HTTP.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(url("/v1/livekit/webhook")))
                .header("Authorization", "forged").header("Content-Type", "application/webhook+json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"event\":\"room_finished\",\"room\":{\"name\":\"" + lk + "\"}}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // The unsigned room_finished is rejected with 400, so it cannot end the group call.
        assertEquals(400, forged.statusCode());
    }
}
