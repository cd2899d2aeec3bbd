/*
 * Exercises the chat endpoints over HTTP: groups and DMs, polls and votes, scheduled messages,
 * reply threads, quotes, forwarding, search, hidden messages, group settings, admin roles and
 * titles, and the event stream. Each test signs up its own users and creates its own rooms. Ids
 * read from JSON answers are fed into later calls, so the steps depend on the ones before them.
 * One test opens the server-sent event stream through ChatStubs.sse, triggers a settings change
 * and an admin grant as another user, and checks the events that arrive in order. The remaining
 * tests check refusals by error code, 403 for members without the needed role and 404 for
 * non-members.
 */
package com.eldanix.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job talks: chat rows, polls, scheduled messages, threads, quotes, forwarding, search, roles and the talks event stream. */
class TalksJobTest extends ServerJobTest {

    static {
        // Loading ChatStubs starts the LiveKit and media search processes once per JVM and waits
        // until their ports accept connections.
        ChatStubs.init();
    }

    /**
     * Every privacy field is set to EVERYONE, so groups, DMs and forwards between these users run
     * under open settings. A non-200 answer fails here.
     */
    private String openUser(String name) throws Exception {
        String t = signUp(name);
        assertEquals(200, call("PUT", "/v1/me/privacy", t, ChatStubs.OPEN).statusCode());
        return t;
    }

    /**
     * Posts plain text through the v1 rooms route and fails the test unless the answer is 200,
     * showing the body as the message. Returns the new message id so callers can use it as a
     * reply, quote or forward target.
     */
    private String send(String room, String token, String text) throws Exception {
        HttpResponse<String> r = call("POST", "/v1/livekit/rooms/" + room + "/messages", token, Map.of("message", text));
        assertEquals(200, r.statusCode(), r.body());
        return json(r).path("id").asText();
    }

    @Test
    void groupTalkWithPollScheduledThreadQuoteForwardAndSearch() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        // Alice creates the group with Bob as its only listed member. Bob opens the DM toward
        // Alice, and both room ids are reused below.
        String g = json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Lunch club",
                "memberUserIds", List.of(ChatStubs.userId(bob))))).path("id").asText();
        String dm = json(call("POST", "/v1/livekit/dms", bob, Map.of("targetUserId", ChatStubs.userId(alice)))).path("id").asText();

        JsonNode poll = json(call("POST", "/v1/livekit/chats/" + g + "/polls", alice, Map.of("question", "Lunch?", "options", List.of("Pizza", "Sushi"))));
        // The poll is addressed by the id of the chat message that carries it, not by a separate
        // poll id. pizza is the id of the first option, in the order sent.
        String pollId = poll.path("message").path("id").asText();
        String pizza = poll.path("poll").path("options").get(0).path("id").asText();
        JsonNode voted = json(call("POST", "/v1/livekit/chats/polls/" + pollId + "/vote", bob, Map.of("optionIds", List.of(pizza))));
        assertEquals(pollId, voted.path("messageId").asText());
        // messageIds narrows the listing to this one poll message, so its first item must be the
        // Lunch? poll.
        JsonNode listed = json(call("GET", "/v1/livekit/chats/" + g + "/polls?messageIds=" + pollId, alice, null));
        assertEquals("Lunch?", listed.path("items").get(0).path("question").asText());

        // One hour ahead and truncated to whole seconds, so toString gives no fractional part.
        String sendAt = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString();
        // The text is nested under body. The flat shape in talkRulesForPollsAndScheduledMessages
        // is refused as scheduled.empty.
        JsonNode planned = json(call("POST", "/v1/livekit/chats/" + g + "/scheduled", alice, Map.of("body", Map.of("message", "Meet at noon"), "sendAt", sendAt)));
        assertEquals("pending", planned.path("state").asText());
        // Alice is a new user, so this message is her only scheduled one.
        assertEquals(1, json(call("GET", "/v1/livekit/chats/scheduled", alice, null)).path("items").size());
        // send-now moves the pending message to sent at once, which is why a later search can find
        // Meet at noon.
        JsonNode sent = json(call("POST", "/v1/livekit/chats/scheduled/" + planned.path("id").asText() + "/send-now", alice, null));
        assertEquals("sent", sent.path("state").asText());

        String root = send(g, alice, "Who brings plates?");
        // The reply goes through the v2 rooms route with replyToId, and it becomes the first
        // message of the thread under root.
        HttpResponse<String> reply = call("POST", "/v2/livekit/rooms/" + g + "/messages", bob, Map.of("message", "I do", "replyToId", root));
        assertEquals(200, reply.statusCode(), reply.body());
        assertEquals("I do", json(call("GET", "/v1/livekit/chats/" + g + "/threads/" + root + "/messages", alice, null)).path("items").get(0).path("message").asText());
        assertTrue(json(call("GET", "/v1/livekit/chats/replies", alice, null)).toString().contains(root));

        // The quote refers to root by id and carries a short excerpt of its text.
        HttpResponse<String> quoted = call("POST", "/v1/livekit/chats/" + g + "/messages/quoted", bob,
                Map.of("message", "agreed", "quote", Map.of("messageId", root, "text", "plates")));
        assertEquals(200, quoted.statusCode(), quoted.body());
        // Bob forwards root from the group into his DM with Alice. An empty failed list means the
        // only target took it, and Alice then sees the original text there.
        JsonNode fwd = json(call("POST", "/v1/livekit/chats/forward", bob, Map.of("fromRoomId", g, "messageIds", List.of(root), "toRoomIds", List.of(dm))));
        assertEquals(0, fwd.path("failed").size());
        assertTrue(json(call("GET", "/v1/livekit/rooms/" + dm + "/messages?limit=5", alice, null)).toString().contains("Who brings plates?"));

        // Bob's search covers the group he belongs to and finds the scheduled message Alice sent
        // earlier.
        JsonNode found = json(call("GET", "/v1/livekit/chats/search?q=noon", bob, null));
        assertEquals("Meet at noon", found.path("items").get(0).path("message").asText());
        JsonNode rows = json(call("GET", "/v1/livekit/chats/rows", alice, null));
        assertTrue(rows.toString().contains(g) && rows.toString().contains(dm));
    }

    @Test
    void historyNamesTheNewestMessageAndChatSearchSkipsHiddenOnes() throws Exception {
        String alice = openUser("Alice");
        String g = json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Notes", "memberUserIds", List.of()))).path("id").asText();
        String first = send(g, alice, "apples one");
        String second = send(g, alice, "apples two");
        // latestMessageId must name the second message, the one sent last.
        assertEquals(second, json(call("GET", "/v1/livekit/chats/" + g + "/messages", alice, null)).path("latestMessageId").asText());
        assertEquals(200, call("POST", "/v1/livekit/chats/" + g + "/messages/hide", alice, Map.of("messageIds", List.of(first))).statusCode());
        // Both messages contain apples, so a total of 1 shows that the hidden first one is
        // skipped.
        assertEquals(1, json(call("GET", "/v1/livekit/chats/" + g + "/search?q=apples", alice, null)).path("total").asInt());
    }

    @Test
    void groupRolesAndSettingsReachMembersOverTheTalksStream() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String aliceId = ChatStubs.userId(alice);
        String bobId = ChatStubs.userId(bob);
        String chats = "/v1/livekit/chats/" + json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Kitchen",
                "memberUserIds", List.of(bobId)))).path("id").asText();

        // With ready null, sse waits for the first event, which is talks_hello, before running the
        // trigger. The settings change and the admin grant therefore happen only after the stream
        // is open. Reading stops at talks_member_title or after 10 s.
        List<String> events = ChatStubs.sse(url("/v1/livekit/chats/events"), bob, "talks_member_title", null, () -> {
            assertEquals(200, call("PATCH", chats + "/settings", alice, Map.of("threadsOn", false)).statusCode());
            return call("POST", chats + "/admins/" + bobId, alice, null);
        });
        // Exactly three events: the hello that served as the ready signal, then one per triggered
        // call, in the order the calls were made.
        assertEquals(3, events.size(), events.toString());
        assertTrue(events.get(0).startsWith("talks_hello "), events.toString());
        assertTrue(events.get(1).startsWith("talks_group_settings ") && events.get(1).contains("\"threadsOn\":false"), events.toString());
        assertTrue(events.get(2).startsWith("talks_member_title ") && events.get(2).contains("\"role\":\"ADMIN\""), events.toString());

        // Bob, now an admin, sets his own title.
        assertEquals(200, call("PUT", chats + "/members/" + bobId + "/title", bob, Map.of("roleTitle", "Chef")).statusCode());
        JsonNode title = json(call("GET", chats + "/titles", alice, null)).path("items").get(0);
        assertEquals("Chef", title.path("roleTitle").asText());
        // grantedBy is Alice, who made Bob an admin, even though Bob set the title himself.
        assertEquals(aliceId, title.path("grantedBy").asText());
        // Bob can read the role log as an admin. Its first entry records the grant, from MEMBER to
        // ADMIN by Alice with reason MANUAL.
        JsonNode log = json(call("GET", chats + "/role-log", bob, null)).path("items").get(0);
        assertEquals(List.of(bobId, aliceId, "MEMBER", "ADMIN", "MANUAL"), List.of(log.path("userId").asText(),
                log.path("actorId").asText(), log.path("fromRole").asText(), log.path("toRole").asText(), log.path("reason").asText()));
        // The threadsOn change made during the stream step is still in place when Bob reads the
        // settings.
        assertTrue(!json(call("GET", chats + "/settings", bob, null)).path("threadsOn").asBoolean());
    }

    @Test
    void roleRulesForTitlesSettingsAndTheLog() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String carol = openUser("Carol");
        String chats = "/v1/livekit/chats/" + json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "Rules",
                "memberUserIds", List.of(ChatStubs.userId(bob), ChatStubs.userId(carol))))).path("id").asText();
        assertEquals(200, call("POST", chats + "/admins/" + ChatStubs.userId(bob), alice, null).statusCode());
        // Even as an admin, Bob may not set a title for Alice, who created the group.
        assertEquals(403, call("PUT", chats + "/members/" + ChatStubs.userId(alice) + "/title", bob, Map.of("roleTitle", "Boss")).statusCode());
        // A 25-character title is refused, so the allowed length is below 25.
        assertEquals("TITLE_TOO_LONG", json(call("PUT", chats + "/members/" + ChatStubs.userId(carol) + "/title", alice,
                Map.of("roleTitle", "x".repeat(25)))).path("code").asText());
        // threadsOn must be a boolean. The string no is a validation error, not a false value.
        assertEquals("ERR_VALIDATION", json(call("PATCH", chats + "/settings", alice, Map.of("threadsOn", "no"))).path("code").asText());
        // Carol is a plain member, so she can neither change settings nor read the role log.
        assertEquals(403, call("PATCH", chats + "/settings", carol, Map.of("threadsOn", false)).statusCode());
        assertEquals(403, call("GET", chats + "/role-log", carol, null).statusCode());
        // Dave is not in the group at all and gets 404 rather than 403.
        assertEquals(404, call("GET", chats + "/settings", openUser("Dave"), null).statusCode());

        // Revoking returns Bob's member record with role MEMBER and a JSON null grantedBy. After
        // that he loses the role log, just as Carol did.
        JsonNode revoked = json(call("DELETE", chats + "/admins/" + ChatStubs.userId(bob), alice, null));
        assertEquals("MEMBER", revoked.path("role").asText());
        assertTrue(revoked.path("grantedBy").isNull(), revoked.toString());
        assertEquals(403, call("GET", chats + "/role-log", bob, null).statusCode());
    }

    @Test
    void talkRulesForPollsAndScheduledMessages() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String carol = openUser("Carol");
        String dm = json(call("POST", "/v1/livekit/dms", alice, Map.of("targetUserId", ChatStubs.userId(bob)))).path("id").asText();
        HttpResponse<String> dmPoll = call("POST", "/v1/livekit/chats/" + dm + "/polls", alice, Map.of("question", "x", "options", List.of("a", "b")));
        // Polls are refused in DMs with their own error code.
        assertEquals("poll.groups_only", json(dmPoll).path("code").asText());
        String g = json(call("POST", "/v1/livekit/groups", alice, Map.of("name", "G", "memberUserIds", List.of()))).path("id").asText();
        // Ten years ahead is past the point that scheduling accepts.
        String far = Instant.now().plus(3650, ChronoUnit.DAYS).toString();
        assertEquals("scheduled.too_far", json(call("POST", "/v1/livekit/chats/" + g + "/scheduled", alice,
                Map.of("body", Map.of("message", "later"), "sendAt", far))).path("code").asText());
        String soon = Instant.now().plus(1, ChronoUnit.HOURS).toString();
        // message at the top level instead of under body counts as an empty scheduled message.
        assertEquals("scheduled.empty", json(call("POST", "/v1/livekit/chats/" + g + "/scheduled", alice,
                Map.of("message", "wrong shape", "sendAt", soon))).path("code").asText());
        // Carol is not in g, so its polls answer 404.
        assertEquals(404, call("GET", "/v1/livekit/chats/" + g + "/polls", carol, null).statusCode());
        // The later message was refused and Carol is in none of these chats, so her search finds
        // no items.
        assertEquals(0, json(call("GET", "/v1/livekit/chats/search?q=later", carol, null)).path("items").size());
    }
}
