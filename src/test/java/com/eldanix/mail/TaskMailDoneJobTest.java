/*
 * Drives the e-mail "Done" link end to end over HTTP. An owner and an invited assignee share one
 * workspace, and the owner's project gets two statuses and a task assigned to the assignee. The
 * link is then pulled out of the letter sent to the assignee. The page helper calls that link with
 * no token, checking the GET confirmation page, the first and repeated POST, the task's new status
 * and a spoiled token.
 */
package com.eldanix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job mail-integrations: the assignment letter's "Done" link marks the task done from the e-mail. */
class TaskMailDoneJobTest extends MailSupport {

    @Test
    void doneLinkFromAssignmentLetterMarksTaskDone() throws Exception {
        String[] owner = confirmedUser("Otto");
        String[] assignee = confirmedUser("Ada");
        // Takes the first workspace listed for the owner; the invite link made from it lets Ada
        // join, so she can later be set as the task's performer.
        String ws = ok(call("GET", "/v1/workspaces", owner[1], null)).get(0).path("workspaceId").asText();
        String link = ok(call("POST", "/v1/invite-links/workspaces/" + ws, owner[1], Map.of())).path("token").asText();
        ok(call("POST", "/v1/invite-links/" + link + "/join", assignee[1], null));
        String adaId = ok(call("GET", "/v1/me", assignee[1], null)).path("id").asText();

        String project = ok(call("POST", "/v1/project", owner[1], Map.of("name", "Books", "workspaceId", ws, "key", "BKS")))
                .path("id").asText();
        String statuses = "/v1/item-statuses?parentType=PROJECT&parentId=" + project;
        ok(call("POST", statuses, owner[1], Map.of("name", "To do", "order", 0)));
        String doneStatus = ok(call("POST", statuses, owner[1], Map.of("name", "Done", "order", 1))).path("id").asText();
        String task = ok(call("POST", "/v1/project/task", owner[1], Map.of("projectId", project, "parentId", project,
                "parentType", "PROJECT", "title", "Close the books"))).path("id").asText();
        ok(call("PATCH", "/v1/project/task/" + task, owner[1], Map.of("performerId", adaId)));

        // The pattern captures only the path and the token characters letters, digits, underscore,
        // dot and hyphen, so the capture can be replayed as a relative path.
        String done = find(letterTo(assignee[0], "task-mail/done?t="), "(/v1/public/task-mail/done\\?t=[A-Za-z0-9_.\\-]+)");
        // Opening the link only asks; the POST from its page marks the task, once.
        assertTrue(page("GET", done, 200).contains("Mark the task as done?"));
        assertTrue(page("POST", done, 200).contains("the task is marked complete"));
        assertTrue(page("POST", done, 200).contains("already marked done"));
        assertEquals(doneStatus, ok(call("GET", "/v1/project/task/" + task, owner[1], null)).path("status").asText());
        // Cutting at indexOf('=') + 2 drops the token's first character, so for "...?t=abc" the
        // request carries "bc" and must fail with 404.
        assertTrue(page("POST", "/v1/public/task-mail/done?t=" + done.substring(done.indexOf('=') + 2), 404)
                .contains("not valid"));
    }

    /**
     * Calls a public link with no token and asserts the status, passing the body as the failure
     * message so a wrong page shows what came back.
     */
    private String page(String method, String path, int status) throws Exception {
        HttpResponse<String> r = call(method, path, null, null);
        assertEquals(status, r.statusCode(), r.body());
        return r.body();
    }
}
