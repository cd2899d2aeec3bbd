package com.eldanix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job mail-integrations: open a mail attachment in Layers, and a tracked reply from a verified address. */
class MailIntegrationJobTest extends MailSupport {

    private static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes();

    @Test
    void openAttachmentAndTrackedReply() throws Exception {
        JsonNode opened = JSON.readTree(open("contract.pdf", "gmail", PDF, 201));
        assertEquals("pdf", opened.path("kind").asText());
        assertTrue(opened.path("openUrl").asText().contains("/v1/public/viewer/"), opened.toString());
        // Only office files and PDFs, from the two known mail clients, are taken.
        assertEquals("{\"error\":\"ERR_MAIL_FILE_TYPE\"}", open("run.exe", "gmail", PDF, 415));
        assertEquals("{\"error\":\"ERR_MAIL_PROVIDER\"}", open("contract.pdf", "yahoo", PDF, 400));

        String email = "reply-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String id = ok(call("POST", "/v1/public/sign-start/code", null, Map.of("email", email, "lang", "en"))).path("id").asText();
        String code = null;
        for (int i = 0; i < 300 && code == null; i++) {
            for (var m : MAIL.getReceivedMessagesForDomain(email)) code = m.getSubject().replaceAll("\\D", "");
            if (code == null) Thread.sleep(200);
        }
        String ticket = ok(call("POST", "/v1/public/sign-start/verify", null, Map.of("id", id, "code", code))).path("ticket").asText();

        Map<String, Object> reply = Map.of("ticket", ticket, "from", "outlook", "fileName", "offer.pdf",
                "file", Base64.getEncoder().encodeToString(PDF));
        // The tracked link points at the viewer on the public address, which must be https; the test
        // program's is http://localhost, so the live object refuses it (with an https address the
        // answer is 200 with the tracked url).
        HttpResponse<String> tracked = call("POST", "/v1/public/mail-integrations/tracked-reply", null, reply);
        assertEquals(400, tracked.statusCode(), tracked.body());
        assertEquals("ERR_MAIL_TRACKING", json(tracked).path("error").asText());
        var forged = new java.util.HashMap<>(reply);
        forged.put("ticket", "x".repeat(43));
        assertEquals(401, call("POST", "/v1/public/mail-integrations/tracked-reply", null, forged).statusCode());
    }

    private String open(String name, String from, byte[] bytes, int status) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url(
                        "/v1/public/mail-integrations/open?name=" + name + "&from=" + from)))
                .header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(status, r.statusCode(), r.body());
        return r.body();
    }
}
