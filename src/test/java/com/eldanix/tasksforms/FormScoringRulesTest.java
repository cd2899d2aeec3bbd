/*
 * Tests the scoring rules of forms over HTTP. Before each test a fresh user creates a form with
 * five controls: text, number, multiple choice, single choice and long text. Helpers save an
 * answer key, build a default key, submit anonymously and return the grading result, and index the
 * result's per-question rows by question id. The tests cover grading by control type, results
 * stored per submission with their key version, refusal of bad keys and of strangers, and the
 * learning path built from missed topics.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Rules of form scoring: per-type grading, key validation, idempotent grading, access. */
class FormScoringRulesTest extends TasksFormsSupport {

    /**
     * These control ids must match the questionId values in the keys below; a key naming an
     * unknown id is refused.
     */
    static final String CONTROLS = "{\"steps\":[{\"controls\":["
            + "{\"id\":\"city\",\"controlType\":\"text\"},{\"id\":\"num\",\"controlType\":\"number\"},"
            + "{\"id\":\"multi\",\"controlType\":\"multipleChoice\"},{\"id\":\"one\",\"controlType\":\"choice\"},"
            + "{\"id\":\"essay\",\"controlType\":\"longText\"}]}]}";

    /**
     * Id of the form created in quiz, new for each test.
     */
    String form;

    @BeforeEach
    void quiz() throws Exception {
        signUpWithWorkspace("Sam");
        form = ok(call("POST", "/v1/forms", token, Map.of("name", "Rules", "parentId", workspaceId,
                "parentType", 1, "publicConfig", CONTROLS))).path("id").asText();
    }

    /**
     * Returns the key as the server stores it, which the tests read for keyVersion, retakePolicy
     * and manualReview.
     */
    JsonNode saveKey(Map<String, Object> cfg) throws Exception {
        return ok(call("PUT", "/v1/forms/" + form + "/scoring", token, cfg));
    }

    Map<String, Object> key() {
        // A mutable HashMap so a test can swap the questions. The maximum is 1+1+3+1+2 = 8 points,
        // and 60 percent is needed to pass.
        return new HashMap<>(Map.of("enabled", true, "passPercent", 60, "questions", List.of(
                Map.of("questionId", "city", "points", 1, "correctText", List.of("New York", "NYC")),
                Map.of("questionId", "num", "points", 1, "correctNumber", 3.14, "tolerance", 0.01),
                Map.of("questionId", "multi", "points", 3, "partialCredit", true, "correctOptionIds", List.of("a", "b", "c")),
                Map.of("questionId", "one", "points", 1, "correctOptionIds", List.of("x")),
                Map.of("questionId", "essay", "points", 2))));
    }

    JsonNode grade(String data) throws Exception {
        // Submits anonymously as a final answer and returns only the result node of the reply.
        return ok(call("POST", "/v1/forms/data/" + form + "/submissions", null,
                Map.of("data", data, "visitorId", "v", "isSubmitted", true))).path("result");
    }

    Map<String, JsonNode> byQuestion(JsonNode result) {
        Map<String, JsonNode> out = new HashMap<>();
        // perQuestion is a list, and keying it by questionId lets the asserts ignore its order.
        for (JsonNode q : result.path("perQuestion")) out.put(q.path("questionId").asText(), q);
        return out;
    }

    @Test
    void eachControlTypeIsGradedByItsRule() throws Exception {
        JsonNode saved = saveKey(key());
        // The essay has no correct answer, so the saved key marks it for manual review; it sits at
        // index 4 because the key keeps question order.
        assertTrue(saved.path("questions").get(4).path("manualReview").asBoolean(), "long text goes to a human");

        // Worked case: city matches the alias New York once case is ignored and spaces are trimmed
        // and collapsed; 3.145 is 0.005 from 3.14, within 0.01; multi has a and b right and d
        // wrong.
        JsonNode r = grade("{\"city\":\"  new   york \",\"num\":3.145,\"multi\":[\"a\",\"b\",\"d\"],"
                + "\"one\":[\"x\",\"y\"],\"essay\":\"long answer\"}");
        Map<String, JsonNode> q = byQuestion(r);
        assertTrue(q.get("city").path("correct").asBoolean(), "aliases match case- and space-insensitively");
        assertTrue(q.get("num").path("correct").asBoolean(), "within tolerance");
        // Partial credit: 3 points times (2 right minus 1 wrong) over 3 correct gives 1.0.
        assertEquals(1.0, q.get("multi").path("points").asDouble(), "2 hits - 1 wrong of 3 correct");
        assertTrue(q.get("multi").path("partial").asBoolean());
        // Two picks on a single choice score zero, even though x is among them.
        assertEquals(0.0, q.get("one").path("points").asDouble(), "single choice needs exactly one pick");
        assertTrue(q.get("essay").path("manualReview").asBoolean());
        assertEquals(0.0, q.get("essay").path("points").asDouble());
        assertTrue(r.path("pendingManualReview").asBoolean());
        // Totals: 1 + 1 + 1 + 0 + 0 = 3 of 8, which is 37.5 percent, below 60, so the attempt
        // fails; the pending essay adds nothing yet.
        assertEquals(3.0, r.path("totalPoints").asDouble());
        assertEquals(8.0, r.path("maxPoints").asDouble());
        assertEquals(37.5, r.path("percent").asDouble());
        assertFalse(r.path("passed").asBoolean());

        // Second attempt: 3.2 is 0.06 off, outside the tolerance; city is missing; multi has only
        // wrong picks; one is sent as a plain string rather than a list and still counts.
        JsonNode second = grade("{\"num\":3.2,\"multi\":[\"d\",\"e\"],\"one\":\"x\"}");
        Map<String, JsonNode> q2 = byQuestion(second);
        assertFalse(q2.get("num").path("correct").asBoolean(), "outside tolerance");
        assertTrue(q2.get("city").path("unanswered").asBoolean());
        assertEquals(0.0, q2.get("multi").path("points").asDouble(), "net picks floor at zero");
        assertTrue(q2.get("one").path("correct").asBoolean());
    }

    @Test
    void gradingIsStoredOncePerSubmissionAndKeyEditsDoNotRegrade() throws Exception {
        saveKey(key());
        // isSubmitted false saves a draft, and a draft is not graded, so its result is 404.
        String submissionId = ok(call("POST", "/v1/forms/data/" + form + "/submissions", null,
                Map.of("data", "{\"city\":\"NYC\"}", "visitorId", "v1", "isSubmitted", false))).path("submissionId").asText();
        assertEquals(404, call("GET", "/v1/forms/data/" + form + "/submissions/" + submissionId + "/result", null, null)
                .statusCode(), "a draft is not graded");

        // Resubmitting with the same submissionId finalises the draft, which is graded against key
        // version 1.
        JsonNode first = ok(call("POST", "/v1/forms/data/" + form + "/submissions", null, Map.of("submissionId", submissionId,
                "data", "{\"city\":\"NYC\"}", "visitorId", "v1", "isSubmitted", true))).path("result");
        assertEquals(1, first.path("keyVersion").asInt());
        Map<String, Object> changed = key();
        changed.put("questions", List.of(Map.of("questionId", "city", "points", 5, "correctText", List.of("Paris"))));
        // Saving a key with changed questions raises keyVersion to 2.
        assertEquals(2, saveKey(changed).path("keyVersion").asInt());

        // The stored result keeps version 1 and its points, so editing the key does not regrade
        // past submissions.
        JsonNode again = ok(call("GET", "/v1/forms/data/" + form + "/submissions/" + submissionId + "/result", null, null));
        assertEquals(1, again.path("keyVersion").asInt());
        assertEquals(first.path("totalPoints").asDouble(), again.path("totalPoints").asDouble());
        // A new attempt uses the new key: paris matches Paris regardless of case, for 5 points.
        JsonNode attempt2 = grade("{\"city\":\"paris\"}");
        assertEquals(5.0, attempt2.path("totalPoints").asDouble());
        // Two results are listed: the finalised draft and the new attempt.
        assertEquals(2, ok(call("GET", "/v1/forms/" + form + "/scoring/results", token, null)).size());
    }

    @Test
    void badKeysAreRefusedAndOthersCannotSeeTheKey() throws Exception {
        // Each config is refused: an unknown question id, an id repeated once trimmed, negative
        // points, passPercent over 100, and an unknown retakePolicy.
        List<Map<String, Object>> bad = List.of(
                Map.of("enabled", true, "questions", List.of(Map.of("questionId", "nope", "points", 1))),
                Map.of("enabled", true, "questions", List.of(Map.of("questionId", "city"), Map.of("questionId", " city "))),
                Map.of("enabled", true, "questions", List.of(Map.of("questionId", "city", "points", -1))),
                Map.of("enabled", true, "passPercent", 101),
                Map.of("enabled", true, "retakePolicy", "SOMETIMES"));
        for (Map<String, Object> cfg : bad) {
            var r = call("PUT", "/v1/forms/" + form + "/scoring", token, cfg);
            assertEquals(400, r.statusCode(), cfg + " -> " + r.body());
            assertTrue(r.body().contains("ERR_FORM_SCORING_INVALID"));
        }
        // A valid retakePolicy is trimmed and upper-cased, so " best " is stored as BEST.
        assertEquals("BEST", saveKey(Map.of("enabled", true, "retakePolicy", " best ")).path("retakePolicy").asText());

        String stranger = signUp("Eve");
        // A user outside the workspace can neither read nor save the key.
        assertEquals(403, call("GET", "/v1/forms/" + form + "/scoring", stranger, null).statusCode());
        assertEquals(403, call("PUT", "/v1/forms/" + form + "/scoring", stranger, key()).statusCode());
    }

    @Test
    void learningPathOrdersWeakTopicsAndSinksCompletedOnes() throws Exception {
        // Topics geo and math are declared, and the third question names extra, which is not
        // declared; the three topics in the reply below include it.
        saveKey(Map.of("enabled", true, "topics", List.of(Map.of("id", "geo", "title", "Geography"),
                        Map.of("id", "math", "title", "Maths", "material", Map.of("kind", "URL", "url", "https://example.com/m"))),
                "questions", List.of(
                        Map.of("questionId", "city", "points", 1, "correctText", List.of("Oslo"), "topicId", "geo"),
                        Map.of("questionId", "num", "points", 3, "correctNumber", 7, "topicId", "math"),
                        Map.of("questionId", "one", "points", 1, "correctOptionIds", List.of("x"), "topicId", "extra"))));
        // Rome and 1 are wrong, so geo misses 1 point and math misses 3, while x is right, so
        // extra is passed.
        String sub = ok(call("POST", "/v1/forms/data/" + form + "/submissions", null, Map.of(
                "data", "{\"city\":\"Rome\",\"num\":1,\"one\":\"x\"}", "visitorId", "lp", "isSubmitted", true)))
                .path("submissionId").asText();
        String base = "/v1/forms/data/" + form + "/submissions/" + sub + "/learning-path";

        // The learning path is read without a token, addressed by submission id.
        JsonNode lp = ok(call("GET", base, null, null));
        assertEquals(List.of("math", "geo"), List.of(lp.path("path").get(0).asText(), lp.path("path").get(1).asText()),
                "most missed points first; the passed auto-created topic is not on the path");
        assertEquals(2, lp.path("path").size());
        assertEquals(3, lp.path("topics").size());

        // A POST with no body marks math completed, and a body with completed false unmarks it.
        JsonNode marked = ok(call("POST", base + "/topics/math", null, null));
        assertEquals("geo", marked.path("path").get(0).asText(), "a completed topic sinks to the end");
        assertEquals("math", marked.path("path").get(1).asText());
        JsonNode unmarked = ok(call("POST", base + "/topics/math", null, Map.of("completed", false)));
        assertEquals("math", unmarked.path("path").get(0).asText());
        // An unknown submission id gives 404.
        assertEquals(404, call("GET", "/v1/forms/data/" + form + "/submissions/" + UUID.randomUUID() + "/learning-path",
                null, null).statusCode());
    }
}
