/*
 * Drives one connected IMAP/SMTP account end to end through the HTTP API, using the provider
 * GreenMail from MailSupport. Letters are planted straight into provider inboxes; the account is
 * then tested, connected, synced, read, answered and given a draft, and each effect is checked
 * back on the provider. A second test plants a text part too large to show, as base64 broken by
 * one trailing character, and expects a 413. A third uploads a hand-built multipart HTML file with
 * a charset parameter and expects it refused as a compose attachment.
 */
package com.eldanix.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Job mailbox: connect a mail account, fetch and read its mail, send a letter and keep a draft. */
class MailboxJobTest extends MailSupport {

    @Test
    void connectReadSendAndDraft() throws Exception {
        String token = signUp("Mira");
        // Each mailUser call creates a new random address, so bob's and carol's provider inboxes
        // start empty, which the inbox length checks below rely on.
        String mira = mailUser("mira", "mira-pw");
        String bob = mailUser("bob", "bob-pw");
        String carol = mailUser("carol", "carol-pw");
        deliver(bob, mira, "Quarterly plan", "Hello Mira, here is the plan.");
        deliver(carol, mira, "Lunch tomorrow", "Shall we meet at noon?");

        // A wrong password is caught by the connection test and nothing is stored.
        var wrong = connection(mira, "not-it");
        // The test endpoint answers a wrong password with 401 and a code, and the account list
        // below still holds one account after the real connect.
        refused(call("POST", "/v1/mailbox/accounts/test", token, wrong), 401, "MAILBOX_AUTH_FAILED");
        assertTrue(ok(call("POST", "/v1/mailbox/accounts/test", token, connection(mira, "mira-pw"))).path("ok").asBoolean());
        String account = connect(token, mira, "mira-pw");
        assertEquals(1, ok(call("GET", "/v1/mailbox/accounts", token, null)).size());

        // A sync needs its time window.
        refused(call("POST", "/v1/mailbox/accounts/" + account + "/sync", token, Map.of()), 400,
                "MAILBOX_SYNC_WINDOW_REQUIRED");
        // created counts the two letters planted above.
        assertEquals(2, sync(token, account).path("created").asInt());
        JsonNode list = ok(call("GET", "/v1/mailbox/accounts/" + account + "/messages", token, null));
        assertEquals(2, list.size());
        JsonNode plan = null;
        // Picks the letter by subject, so the list order does not matter.
        for (JsonNode m : list) if (m.path("subject").asText().equals("Quarterly plan")) plan = m;
        assertEquals(bob, plan.path("from").get(0).path("email").asText());
        assertEquals(false, plan.path("seen").asBoolean());

        JsonNode opened = ok(call("GET", "/v1/mailbox/messages/" + plan.path("messageId").asText(), token, null));
        assertEquals("Hello Mira, here is the plan.", opened.path("textBody").asText().strip());
        // refresh=true reads folder counts from the provider; unread is 1 because opening the plan
        // marked it seen and the lunch letter is still unread.
        JsonNode inbox = ok(call("GET", "/v1/mailbox/accounts/" + account + "/folders?refresh=true", token, null)).get(0);
        assertEquals("INBOX", inbox.path("role").asText());
        assertEquals(1, inbox.path("unread").asInt());

        var sent = call("POST", "/v1/mailbox/accounts/" + account + "/messages", token,
                Map.of("to", List.of(bob, carol), "subject", "Re: plan", "body", "Looks good, thanks."));
        // 202 means the send is queued; the await below polls up to 150 times every 200 ms for it
        // to arrive.
        assertEquals(202, sent.statusCode(), sent.body());
        await(() -> inbox(bob).length == 1 && inbox(carol).length == 1);
        assertEquals("Re: plan", inbox(bob)[0].getSubject());
        assertTrue(inbox(carol)[0].getFrom()[0].toString().contains(mira));

        JsonNode draft = ok(call("POST", "/v1/mailbox/accounts/" + account + "/drafts", token,
                Map.of("to", List.of(bob), "subject", "Idea", "body", "unfinished")));
        // A non-empty remoteId shows the draft was stored on the provider, not only locally.
        assertTrue(!draft.path("remoteId").asText().isEmpty());
        // The sent copy and the draft land in their folders on the provider.
        await(() -> {
            String folders = ok(call("GET", "/v1/mailbox/accounts/" + account + "/folders?refresh=true", token, null)).toString();
            // Substring checks on the serialized folder list, so they depend on total directly
            // following role in each folder object.
            return folders.contains("\"role\":\"DRAFTS\",\"total\":1") && folders.contains("\"role\":\"SENT\",\"total\":1");
        });
    }

    @Test
    void brokenBase64TextPastTheLimitIsNotKeptCutShort() throws Exception {
        String token = signUp("Ivo");
        String ivo = mailUser("ivo", "ivo-pw");
        // 6 MiB of text, past the 5 MiB text limit, as base64 with one stray character at the end,
        // so the strict read fails and the part is decoded by hand.
        String body = java.util.Base64.getMimeEncoder().encodeToString("plan ".repeat(6 * 1024 * 1024 / 5).getBytes()) + "A";
        // 1,258,291 copies of the five-byte "plan " make 6,291,455 bytes, one byte under 6 MiB;
        // with the stray "A" the base64 text no longer decodes strictly.
        String raw = "From: bob@example.com\r\nTo: " + ivo + "\r\nSubject: Long plan\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\nContent-Transfer-Encoding: base64\r\n\r\n" + body + "\r\n";
        // Parses the raw bytes into a message and delivers it directly, so the broken transfer
        // encoding reaches the provider as written.
        PROVIDER.getManagers().getUserManager().getUserByEmail(ivo).deliver(new jakarta.mail.internet.MimeMessage(
                jakarta.mail.Session.getInstance(new java.util.Properties()), new java.io.ByteArrayInputStream(raw.getBytes())));
        String account = connect(token, ivo, "ivo-pw");
        // One planted letter gives one created message.
        assertEquals(1, sync(token, account).path("created").asInt());
        String id = ok(call("GET", "/v1/mailbox/accounts/" + account + "/messages", token, null)).get(0).path("messageId").asText();
        // Like any text part past the limit, it is refused rather than shown cut off.
        refused(call("GET", "/v1/mailbox/messages/" + id, token, null), 413, "MAILBOX_MESSAGE_TOO_LARGE");
    }

    @Test
    void scriptTypeWithParametersIsRefusedAsComposeAttachment() throws Exception {
        String token = signUp("Hedda");
        // A nanoTime suffix keeps the boundary from appearing in the part content.
        String boundary = "----compose" + System.nanoTime();
        // One file part of type text/html with a charset parameter, plus a kind field of
        // DRAFT_ATTACHMENT.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"page.html\"\r\n"
                + "Content-Type: text/html; charset=utf-8\r\n\r\n<p>hello</p>\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\nDRAFT_ATTACHMENT\r\n--" + boundary + "--\r\n";
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/mailbox/compose-attachments")))
                .header("Authorization", "Bearer " + token).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        // The HTML part is refused as a type error with 400 and MAILBOX_ATTACHMENT_TYPE_INVALID.
        refused(r, 400, "MAILBOX_ATTACHMENT_TYPE_INVALID");
    }
}
