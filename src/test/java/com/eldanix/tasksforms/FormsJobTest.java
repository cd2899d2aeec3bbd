/*
 * Runs the owner and respondent flow of a form end to end. A two-question quiz gets an answer key
 * and a webhook pointing at a local receiver, two anonymous respondents submit, and the owner
 * reads the marks and the submissions. The receiver queues each request's headers and body, so the
 * test can verify the HMAC signature with the secret returned when the hook was created. Two
 * smaller tests check that renaming a form keeps its order and that a new form's editor and UI
 * configs can be read before any config is saved.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/**
 * Job forms: the owner builds a quiz with an answer key and a webhook; respondents submit without
 * signing in, get graded, the owner sees the marks, and the webhook receiver gets the signed response.
 */
class FormsJobTest extends TasksFormsSupport {

    /**
     * Control ids q1 and q2 are the keys used by the scoring config and by the submitted data.
     */
    static final String CONTROLS = "{\"steps\":[{\"controls\":["
            + "{\"id\":\"q1\",\"controlType\":\"text\",\"title\":\"Capital of France?\"},"
            + "{\"id\":\"q2\",\"controlType\":\"number\",\"title\":\"2+2\"}]}]}";

    /**
     * Headers as the JDK server hands them over, each name mapped to its values.
     */
    record Received(Map<String, List<String>> headers, String body) {}

    /**
     * Creates the quiz in the current workspace with the current token and returns its id.
     */
    String createQuiz() throws Exception {
        return ok(call("POST", "/v1/forms", token, Map.of("name", "Quiz", "parentId", workspaceId,
                "parentType", 1, "publicConfig", CONTROLS))).path("id").asText();
    }

    /**
     * Anonymous final submission that returns the whole reply, whose result node holds the
     * grading.
     */
    JsonNode submit(String formId, String data, String visitor) throws Exception {
        return ok(call("POST", "/v1/forms/data/" + formId + "/submissions", null,
                Map.of("data", data, "visitorId", visitor, "isSubmitted", true)));
    }

    @Test
    void buildQuizCollectGradedSubmissionsAndDeliverWebhook() throws Exception {
        LinkedBlockingQueue<Received> inbox = new LinkedBlockingQueue<>();
        // Bound to a free loopback port; the finally block stops it even when an assertion fails.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/hook", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            inbox.add(new Received(ex.getRequestHeaders(), body));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        receiver.start();
        try {
            signUpWithWorkspace("Fay");
            String form = createQuiz();
            // Key: q1 is worth 2 and accepts Paris, q2 is worth 1 and expects 4, and half of the 3
            // points is needed to pass.
            ok(call("PUT", "/v1/forms/" + form + "/scoring", token, Map.of("enabled", true, "passPercent", 50,
                    "questions", List.of(
                            Map.of("questionId", "q1", "points", 2, "correctText", List.of("Paris")),
                            Map.of("questionId", "q2", "points", 1, "correctNumber", 4)))));
            JsonNode hook = ok(call("POST", "/v1/forms/" + form + "/webhooks", token,
                    Map.of("url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/hook")));
            // The secret is read from the create reply, the only reply in this test that carries
            // it.
            String secret = hook.path("secret").asText();

            // " paris " matches once trimmed and compared without case, and 5 is wrong: 2 of 3
            // points, about 67 percent, so the attempt passes.
            JsonNode good = submit(form, "{\"q1\":\" paris \",\"q2\":5}", "visitor-1");
            assertEquals(2.0, good.path("result").path("totalPoints").asDouble());
            assertTrue(good.path("result").path("passed").asBoolean());
            // Rome is wrong and 4 is right: 1 of 3 points, about 33 percent, so the attempt fails.
            JsonNode poor = submit(form, "{\"q1\":\"Rome\",\"q2\":4}", "visitor-2");
            assertFalse(poor.path("result").path("passed").asBoolean());

            JsonNode marks = ok(call("GET", "/v1/forms/" + form + "/scoring/results", token, null));
            assertEquals(2, marks.size());
            assertEquals(2, ok(call("GET", "/v1/forms/data/" + form + "/submissions", token, null)).size());

            // Delivery can come after the submit call returns, so the first request is awaited for
            // up to 20 seconds.
            Received first = inbox.poll(20, TimeUnit.SECONDS);
            assertNotNull(first, "webhook not delivered");
            // Header names are looked up as X-layers-event and so on, the form in which the JDK
            // server's Headers stores keys, first letter upper case and the rest lower.
            assertEquals("form.response.submitted", first.headers().get("X-layers-event").get(0));
            String ts = first.headers().get("X-layers-timestamp").get(0);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signed text is the timestamp header, a dot, then the raw body.
            String expected = "sha256=" + java.util.HexFormat.of()
                    .formatHex(mac.doFinal((ts + "." + first.body()).getBytes(StandardCharsets.UTF_8)));
            assertEquals(expected, first.headers().get("X-layers-signature").get(0));
            // The payload contains the form id.
            assertTrue(first.body().contains(form));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void renamingAFormKeepsItsOrder() throws Exception {
        signUpWithWorkspace("Ida");
        String form = createQuiz();
        // Order and name are patched in separate calls, so the rename must leave order 5 in place.
        ok(call("PATCH", "/v1/forms/" + form, token, Map.of("order", 5)));
        ok(call("PATCH", "/v1/forms/" + form, token, Map.of("name", "Renamed quiz")));
        JsonNode stored = ok(call("GET", "/v1/forms/" + form, token, null));
        assertEquals("Renamed quiz", stored.path("name").asText(), stored.toString());
        // The form's answer carries its stored order under sortOrder.
        assertEquals(5, stored.path("sortOrder").asInt(), stored.toString());
    }

    @Test
    void newFormOpensInTheEditorBeforeAnyConfigIsSaved() throws Exception {
        signUpWithWorkspace("Gil");
        String form = createQuiz();
        // Both configs answer 200 for a form created with nothing but a publicConfig.
        assertEquals(200, call("GET", "/v1/forms/" + form + "/editorConfig", token, null).statusCode());
        assertEquals(200, call("GET", "/v1/forms/" + form + "/uiConfig", token, null).statusCode());
    }
}
