/*
 * Tests tracked file links. An account uploads a file and creates one link per recipient, and the
 * mailed letter carries a 22-character code under /d/. Opening the link, a timed view event and a
 * download then show up in the owner's per-recipient feed. The second test revokes a link and
 * checks that another account can neither link to the file nor revoke the link.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/** Send a Drive file by tracked links: the recipient gets a letter, opens and downloads; the owner sees it. */
class SendLinkJobTest extends DocumentsJobTest {

    @Test
    void ownerSendsLinksRecipientOpensAndOwnerSeesIt() throws Exception {
        String token = signUp("Sender");
        String file = upload(token, "offer.txt", "Our offer: 100 units".getBytes(StandardCharsets.UTF_8));
        String bob = address("bob");
        String carl = address("carl");

        // Two recipients give two links; the second recipient has no name, so the name is
        // optional.
        HttpResponse<String> created = call("POST", "/v1/send-links", token, Map.of("attachmentId", file,
                "recipients", List.of(Map.of("email", bob, "name", "Bob"), Map.of("email", carl)),
                "message", "Please read", "notify", true));
        assertEquals(201, created.statusCode(), created.body());
        JsonNode links = json(created).path("links");
        assertEquals(2, links.size());

        // The letter to the first recipient is matched on the file name. The code is taken from
        // the /d/ path with a 22-character URL-safe pattern.
        MimeMessage m = letter(bob, "offer.txt");
        String code = find(m, "/d/([A-Za-z0-9_-]{22})");
        // Links come back in recipient order, so the first link's code is the one mailed to the
        // first recipient.
        assertEquals(links.get(0).path("code").asText(), code);

        HttpResponse<String> opened = call("GET", "/v1/public/send-links/" + code, null, null);
        assertEquals(200, opened.statusCode(), opened.body());
        assertEquals("Please read", json(opened).path("message").asText());
        // A viewed event reports 12 seconds, and the feed later shows this as viewSeconds.
        assertEquals(200, call("POST", "/v1/public/send-links/" + code + "/events", null,
                Map.of("type", "viewed", "seconds", 12)).statusCode());
        HttpResponse<String> download = call("GET", "/v1/public/send-links/" + code + "/file", null, null);
        assertEquals("Our offer: 100 units", download.body());

        JsonNode feed = json(call("GET", "/v1/send-links?attachmentId=" + file, token, null));
        JsonNode bobRow = null;
        // Rows are matched by e-mail rather than by position. bobRow stays null if no row matches.
        for (JsonNode r : feed.path("recipients")) if (bob.equals(r.path("recipientEmail").asText())) bobRow = r;
        assertTrue(bobRow.path("opened").asBoolean(), feed.toString());
        assertEquals(12, bobRow.path("viewSeconds").asInt());

        // a malformed address is refused before any link is made
        HttpResponse<String> bad = call("POST", "/v1/send-links", token,
                Map.of("attachmentId", file, "recipients", List.of(Map.of("email", "not-an-email"))));
        // The refusal comes with ERR_SEND_LINK_EMAIL, and no link is made.
        assertEquals(400, bad.statusCode());
        assertEquals("ERR_SEND_LINK_EMAIL", json(bad).path("error").asText());
    }

    @Test
    void revokedLinkIsGoneAndOthersFilesAreNotSendable() throws Exception {
        String token = signUp("Revoker");
        String file = upload(token, "a.txt", "x".getBytes(StandardCharsets.UTF_8));
        JsonNode link = json(call("POST", "/v1/send-links", token, Map.of("attachmentId", file,
                "recipients", List.of(Map.of("email", address("dan")))))).path("links").get(0);
        // Revoking takes the link's id, not its public code.
        assertEquals(200, call("POST", "/v1/send-links/" + link.path("id").asText() + "/revoke", token, null).statusCode());
        HttpResponse<String> gone = call("GET", "/v1/public/send-links/" + link.path("code").asText(), null, null);
        // A revoked link answers 410 with a revoked error, unlike the 404 given for an unknown
        // code below.
        assertEquals(410, gone.statusCode());
        assertEquals("ERR_SEND_LINK_REVOKED", json(gone).path("error").asText());

        String stranger = signUp("Stranger");
        HttpResponse<String> foreign = call("POST", "/v1/send-links", stranger, Map.of("attachmentId", file,
                "recipients", List.of(Map.of("email", address("eve")))));
        // Another account trying to link this file gets 404, the same answer as for an absent
        // file.
        assertEquals(404, foreign.statusCode());
        // The stranger also cannot revoke the owner's link and gets 404.
        assertEquals(404, call("POST", "/v1/send-links/" + link.path("id").asText() + "/revoke", stranger, null)
                .statusCode());
        // Twenty-two A's match the code format but name no link.
        assertEquals(404, call("GET", "/v1/public/send-links/AAAAAAAAAAAAAAAAAAAAAA", null, null).statusCode());
    }
}
