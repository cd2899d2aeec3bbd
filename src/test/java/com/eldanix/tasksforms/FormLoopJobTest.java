/*
 * Walks the public side of a form. The owner creates a form with an email control and a text
 * control, and its public loop settings answer 404 until the form is set to CLEAR and published.
 * An anonymous respondent then submits and asks for a copy of the answers, and the test polls the
 * inherited MAIL server until the copy arrives. Last, a second user switches to their own
 * workspace and makes a copy of the form there.
 */
package com.eldanix.tasksforms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import jakarta.mail.internet.MimeMessage;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Job forms (public side): the owner publishes a form; a respondent reads its loop settings, submits
 * with an e-mail answer and asks for a copy of the answers by mail; another user copies the form.
 */
class FormLoopJobTest extends TasksFormsSupport {

    @Test
    void publishSubmitMailCopyAndMakeLike() throws Exception {
        signUpWithWorkspace("Lou");
        String controls = "{\"steps\":[{\"controls\":[{\"id\":\"em\",\"controlType\":\"email\",\"title\":\"Your e-mail\"},"
                + "{\"id\":\"q1\",\"controlType\":\"text\",\"title\":\"Favourite colour\"}]}]}";
        String form = ok(call("POST", "/v1/forms", token, Map.of("name", "Survey", "parentId", workspaceId,
                "parentType", 1, "publicConfig", controls))).path("id").asText();
        // Before publication the public loop endpoint answers 404 for this form, even though the
        // form exists.
        assertEquals(404, call("GET", "/v1/public/forms/" + form + "/loop", null, null).statusCode());

        // The form is set to CLEAR and then published; after that the loop endpoint answers and
        // reports allowCopy true.
        ok(call("PUT", "/v1/confidentiality/FORM/" + form, token, Map.of("level", "CLEAR")));
        ok(call("POST", "/v1/publication/publish?entityId=" + form + "&parentType=FORM", token, null));
        assertTrue(ok(call("GET", "/v1/public/forms/" + form + "/loop", null, null)).path("allowCopy").asBoolean());

        // A random local part keeps the address unique, so the mail search below matches only this
        // run's copy.
        String address = "resp-" + UUID.randomUUID().toString().substring(0, 8) + "@copy.example.com";
        // Answers are keyed by control id, and em holds the address that the copy is later found
        // sent to.
        String submission = ok(call("POST", "/v1/forms/data/" + form + "/submissions", null, Map.of(
                "data", "{\"em\":\"" + address + "\",\"q1\":\"Teal\"}",
                "metadata", "{\"controls\":[{\"id\":\"em\",\"controlType\":\"email\",\"title\":\"Your e-mail\"},"
                        + "{\"id\":\"q1\",\"controlType\":\"text\",\"title\":\"Favourite colour\"}]}",
                "visitorId", "visitor-9", "isSubmitted", true))).path("submissionId").asText();
        // 202 means the copy request was accepted; a second request for the same submission gets
        // 409, so each submission yields one copy.
        var sent = call("POST", "/v1/public/forms/" + form + "/copy", null, Map.of("submissionId", submission));
        assertEquals(202, sent.statusCode(), sent.body());
        assertEquals(409, call("POST", "/v1/public/forms/" + form + "/copy", null, Map.of("submissionId", submission))
                .statusCode());
        MimeMessage copy = null;
        // Mail may arrive after the 202, so the loop checks up to 60 times with 500 ms pauses,
        // about 30 seconds, matching on the first recipient.
        for (int i = 0; i < 60 && copy == null; i++) {
            for (MimeMessage m : MAIL.getReceivedMessagesForDomain("copy.example.com"))
                if (m.getAllRecipients()[0].toString().equals(address)) copy = m;
            if (copy == null) Thread.sleep(500);
        }
        assertTrue(copy != null, "copy not mailed");
        assertTrue(text(copy.getContent()).contains("Teal"));

        String other = signUp("Max");
        // The new user's own workspace is made active, and the parentId check below confirms that
        // make-like puts the copy there.
        String otherWs = json(call("GET", "/v1/workspaces", other, null)).get(0).path("workspaceId").asText();
        ok(call("PATCH", "/v1/me/update-profile", other, Map.of("activeWorkspaceId", otherWs)));
        var made = call("POST", "/v1/forms/make-like/" + form, other, null);
        // 201 marks a new form, and its body is the failure message.
        assertEquals(201, made.statusCode(), made.body());
        JsonNode copyForm = ok(call("GET", "/v1/forms/" + json(made).path("id").asText(), other, null));
        assertEquals("Survey", copyForm.path("name").asText());
        assertEquals(otherWs, copyForm.path("parentId").asText());
    }

    /** The text of a mail part, multipart bodies joined. */
    static String text(Object content) throws Exception {
        // Recurses into each body part, so nested multiparts are flattened in order; any other
        // content becomes text through String.valueOf.
        if (content instanceof jakarta.mail.Multipart mp) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mp.getCount(); i++) sb.append(text(mp.getBodyPart(i).getContent()));
            return sb.toString();
        }
        return String.valueOf(content);
    }
}
