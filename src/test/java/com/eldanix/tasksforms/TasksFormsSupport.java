/*
 * Holds the session of one signed-up user, a bearer token and that user's first workspace id, and
 * wraps the calls the tasks-forms tests repeat. signUpWithWorkspace must run first, because
 * createProject and createTask read both fields.
 */
package com.eldanix.tasksforms;

import java.util.Map;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

/** Shared steps of the tasks-forms job tests: a user's workspace and a project in it. */
abstract class TasksFormsSupport extends ServerJobTest {

    /**
     * Set by signUpWithWorkspace; subclasses may swap it to act as another user for a while.
     */
    protected String token;
    protected String workspaceId;

    protected void signUpWithWorkspace(String name) throws Exception {
        token = signUp(name);
        // The first workspace listed for the new user becomes the one later calls use.
        workspaceId = json(call("GET", "/v1/workspaces", token, null)).get(0).path("workspaceId").asText();
    }

    /**
     * Fails on any non-2xx status with the code and body, so callers get either parsed JSON or a
     * text node for a bare-text reply.
     */
    protected JsonNode ok(java.net.http.HttpResponse<String> r) throws Exception {
        if (r.statusCode() / 100 != 2) throw new AssertionError(r.statusCode() + " " + r.body());
        String b = r.body().strip();
        // Some routes answer with a plain sentence instead of JSON.
        return b.startsWith("{") || b.startsWith("[") ? json(r) : com.fasterxml.jackson.databind.node.TextNode.valueOf(b);
    }

    protected String createProject(String name, String key) throws Exception {
        return ok(call("POST", "/v1/project", token,
                Map.of("name", name, "workspaceId", workspaceId, "key", key))).path("id").asText();
    }

    protected JsonNode createTask(String projectId, Map<String, Object> extra) throws Exception {
        // A mutable copy is needed because Map.of is immutable and extra is merged in next.
        var body = new java.util.HashMap<String, Object>(Map.of("projectId", projectId, "parentId", projectId,
                "parentType", "PROJECT"));
        // extra is applied after the defaults, so it can override the project, parent id or parent
        // type.
        body.putAll(extra);
        return ok(call("POST", "/v1/project/task", token, body));
    }
}
