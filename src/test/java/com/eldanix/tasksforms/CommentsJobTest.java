/*
 * Drives the comments API end to end over HTTP through helpers inherited from TasksFormsSupport.
 * One user creates a project task, comments on it twice and replies to the first comment. The test
 * then checks listing, the tree view, a like reaction with a second user refused, an edit, a
 * delete that leaves the comment flagged, and a restore. Each step reuses ids returned by earlier
 * calls, so the calls must run in this order.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job comments: comments on a task, a reply thread, a reaction, edit and delete. */
class CommentsJobTest extends TasksFormsSupport {

    @Test
    void commentReplyReactEditDelete() throws Exception {
        signUpWithWorkspace("Cai");
        String task = createTask(createProject("Notes", "NTS"), Map.of("title", "Review")).path("id").asText();
        // The user's id is read from the createdBy of the first listed workspace, because the
        // reaction call names the reacting user.
        String userId = json(call("GET", "/v1/workspaces", token, null)).get(0).path("createdBy").asText();

        JsonNode c1 = ok(call("POST", "/v1/comments", token,
                Map.of("text", "Looks good", "parentType", "PROJECTTASK", "parentId", task)));
        String c1Id = c1.path("id").asText();
        ok(call("POST", "/v1/comments", token, Map.of("text", "Second look", "parentType", "PROJECTTASK", "parentId", task)));
        // A reply has parentType COMMENT with the first comment as parent, so it is not one of the
        // task's direct comments.
        ok(call("POST", "/v1/comments", token, Map.of("text", "Agreed", "parentType", "COMMENT", "parentId", c1Id)));

        // Two, not three: by-parent returns only the task's direct comments, and the reply hangs
        // under c1.
        assertEquals(2, ok(call("GET", "/v1/comments/by-parent?parentType=PROJECTTASK&parentId=" + task, token, null)).size());
        JsonNode tree = ok(call("GET", "/v1/comments/tree2?parentType=PROJECTTASK&parentId=" + task, token, null));
        // The tree also has two top-level items, so the reply does not appear as an item of its
        // own.
        assertEquals(2, tree.path("items").size());

        String reactionId = ok(call("POST", "/v1/comments/" + c1Id + "/reactions?parentType=COMMENT&userId=" + userId
                + "&reaction=like", token, null)).path("id").asText();
        // A second account whose token is used only to check that actions in the first user's name
        // are refused.
        String dana = signUp("Dana");
        assertEquals(403, call("POST", "/v1/comments/" + c1Id + "/reactions?parentType=COMMENT&userId=" + userId + "&reaction=like",
                dana, null).statusCode(), "no one reacts in another user's name");
        assertEquals(403, call("DELETE", "/v1/comments/reactions/" + reactionId, dana, null).statusCode(),
                "no one removes another user's reaction");
        assertEquals(1, ok(call("GET", "/v1/comments/" + c1Id + "/reactions/byComment", token, null))
                .path("content").size());

        assertEquals("Looks great", ok(call("PUT", "/v1/comments/" + c1Id, token, Map.of("newText", "Looks great")))
                .path("text").asText());
        ok(call("DELETE", "/v1/comments/" + c1Id, token, null));
        JsonNode listed = ok(call("GET", "/v1/comments/by-parent?parentType=PROJECTTASK&parentId=" + task, token, null));
        // After the delete the comment stays listed but flagged: each row's deleted flag must
        // equal whether it is c1, so the other comment is untouched.
        for (JsonNode c : listed) assertEquals(c.path("id").asText().equals(c1Id), c.path("deleted").asBoolean());
        // Restore clears the flag, and afterwards no listed comment is marked deleted.
        ok(call("PUT", "/v1/comments/restore/" + c1Id, token, null));
        for (JsonNode c : ok(call("GET", "/v1/comments/by-parent?parentType=PROJECTTASK&parentId=" + task, token, null)))
            assertEquals(false, c.path("deleted").asBoolean());
    }
}
