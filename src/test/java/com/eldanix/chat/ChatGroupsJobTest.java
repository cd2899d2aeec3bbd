/*
 * Covers group chats over HTTP: creating groups with members, adding and removing members, joining
 * through an invite slug, and guest access through a lobby that the moderator approves. Users are
 * signed up, often with the ChatStubs.OPEN privacy body; group(...) creates a group and returns
 * its id, which is also its room id for messages. The guest test polls because the guest link
 * appears only after the call has started on the media server.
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

/** Job chat-groups: groups, members, invite links and join by slug, guest links with the moderator's lobby. */
class ChatGroupsJobTest extends ServerJobTest {

    static {
        ChatStubs.init();
    }

    /**
     * Signs a user up with the ChatStubs.OPEN privacy settings so that adding them to groups is
     * not refused; returns their session token.
     */
    private String openUser(String name) throws Exception {
        String t = signUp(name);
        assertEquals(200, call("PUT", "/v1/me/privacy", t, ChatStubs.OPEN).statusCode());
        return t;
    }

    /**
     * Creates a group owned by the caller with the given member user ids (possibly none), asserts
     * 200 with the body as the message, and returns the group id.
     */
    private String group(String owner, String name, String... members) throws Exception {
        HttpResponse<String> r = call("POST", "/v1/livekit/groups", owner, Map.of("name", name, "memberUserIds", List.of(members)));
        assertEquals(200, r.statusCode(), r.body());
        return json(r).path("id").asText();
    }

    @Test
    void groupMembersAndJoinByInviteSlug() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String carol = openUser("Carol");
        String dave = openUser("Dave");
        String g = group(alice, "Team", ChatStubs.userId(bob));
        assertEquals(200, call("POST", "/v1/livekit/groups/" + g + "/members", alice,
                Map.of("userIds", List.of(ChatStubs.userId(carol)))).statusCode());
        // Carol, added after creation, can post to the group's room straight away.
        assertEquals(200, call("POST", "/v1/livekit/rooms/" + g + "/messages", carol, Map.of("message", "hi team")).statusCode());

        JsonNode link = json(call("POST", "/v1/livekit/groups/" + g + "/invite-link", alice, null));
        String slug = link.path("slug").asText();
        // Dave is no member yet but can preview by slug; memberCount 3 counts Alice the owner plus
        // Bob and Carol.
        JsonNode preview = json(call("GET", "/v1/livekit/groups/by-slug/" + slug, dave, null));
        assertEquals("Team", preview.path("name").asText());
        assertEquals(3, preview.path("memberCount").asInt());
        // Joining by slug makes Dave a member: the group appears in his list and he can post.
        assertEquals(200, call("POST", "/v1/livekit/groups/by-slug/" + slug + "/join", dave, null).statusCode());
        assertTrue(json(call("GET", "/v1/livekit/groups", dave, null)).toString().contains(g));
        assertEquals(200, call("POST", "/v1/livekit/rooms/" + g + "/messages", dave, Map.of("message", "joined")).statusCode());

        // Removal takes effect at once: Carol's next message is refused with 403.
        assertEquals(200, call("DELETE", "/v1/livekit/groups/" + g + "/members/" + ChatStubs.userId(carol), alice, null).statusCode());
        assertEquals(403, call("POST", "/v1/livekit/rooms/" + g + "/messages", carol, Map.of("message", "still here?")).statusCode());
        // Inviting by email address answers 200.
        assertEquals(200, call("POST", "/v1/livekit/groups/" + g + "/invitations", alice, Map.of("email", "friend@example.com")).statusCode());
    }

    @Test
    void guestAsksToJoinACallAndTheModeratorLetsThemIn() throws Exception {
        String alice = openUser("Alice");
        String g = group(alice, "Open house");
        // The PATCH reply is not checked; the poll below shows whether guest access took effect.
        call("PATCH", "/v1/livekit/groups/" + g + "/guest-access", alice, Map.of("guestAccessEnabled", true, "requireApproval", true));
        String lk = json(call("GET", "/v1/livekit/groups/" + g, alice, null)).path("livekitRoomName").asText();
        // Alice's token request is what starts the call.
        assertEquals(200, call("POST", "/v1/livekit/token", alice, Map.of("roomName", lk)).statusCode());
        // The call starts when the media server's webhook reaches the program; the link is minted then.
        String slug = json(call("GET", "/v1/livekit/groups/" + g + "/guest-access", alice, null)).path("slug").asText();
        // A missing slug reads as "" and a JSON null reads as "null" through asText(), so both
        // count as not yet minted. Polls up to 50 times at 100 ms (about 5 seconds).
        for (int i = 0; i < 50 && (slug.isBlank() || "null".equals(slug)); i++) {
            Thread.sleep(100);
            slug = json(call("GET", "/v1/livekit/groups/" + g + "/guest-access", alice, null)).path("slug").asText();
        }
        assertTrue(!slug.isBlank() && !"null".equals(slug), "starting the call mints the guest link");

        // The public preview works without a session token and shows the group name.
        assertEquals("Open house", json(call("GET", "/v1/livekit/public/groups/" + slug + "/preview", null, null)).path("name").asText());
        // The random session id ties the guest's later status check to this request, since the
        // guest has no account.
        String session = java.util.UUID.randomUUID().toString();
        JsonNode asked = json(call("POST", "/v1/livekit/public/groups/" + slug + "/join-requests", null,
                Map.of("displayName", "Guest Gina", "sessionId", session)));
        assertEquals("PENDING", asked.path("status").asText());
        String req = asked.path("requestId").asText();
        // The pending request appears in the moderator's list with the guest's display name.
        assertEquals("Guest Gina", json(call("GET", "/v1/livekit/groups/" + g + "/join-requests", alice, null)).get(0).path("displayName").asText());
        assertEquals(200, call("POST", "/v1/livekit/groups/" + g + "/join-requests/" + req + "/accept", alice, null).statusCode());
        // After the moderator accepts, the guest's status call with the same session id returns
        // ACCEPTED and a call token.
        JsonNode status = json(call("GET", "/v1/livekit/public/groups/" + slug + "/join-requests/" + req + "?sessionId=" + session, null, null));
        assertEquals("ACCEPTED", status.path("status").asText());
        assertTrue(status.path("token").asText().length() > 20, "an admitted guest gets a call token");
    }

    @Test
    void onlyModeratorsManageMembersAndPrivacyCanRefuseAdding() throws Exception {
        String alice = openUser("Alice");
        String bob = openUser("Bob");
        String carol = openUser("Carol");
        String g = group(alice, "Team", ChatStubs.userId(bob));
        // Bob is a plain member, not a moderator, so he may not add members.
        assertEquals(403, call("POST", "/v1/livekit/groups/" + g + "/members", bob,
                Map.of("userIds", List.of(ChatStubs.userId(carol)))).statusCode());
        String hermit = signUp("Hermit");
        // The privacy update's reply is not checked; Hermit refuses to be added to any group.
        call("PUT", "/v1/me/privacy", hermit, Map.of("whoCanAddToGroups", "NOBODY"));
        // The batch mixes Carol, who allows being added, with Hermit, who refuses.
        HttpResponse<String> refused = call("POST", "/v1/livekit/groups/" + g + "/members", alice,
                Map.of("userIds", List.of(ChatStubs.userId(carol), ChatStubs.userId(hermit))));
        assertTrue(refused.statusCode() >= 400, refused.body());
        // Carol is absent from her group list, so the refusal of one invitee rolls back the whole
        // batch.
        assertTrue(!json(call("GET", "/v1/livekit/groups", carol, null)).toString().contains(g), "no invitee of a refused batch is added");
        assertEquals(404, call("GET", "/v1/livekit/groups/by-slug/no-such-slug", carol, null).statusCode());
    }
}
