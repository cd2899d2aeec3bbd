/*
 * Covers guest paths that need no account: viewing an uploaded Word file, converting one to PDF,
 * handing a draft to an account through a code, and a per-address limit on handoffs. Word files
 * are generated in memory with Apache POI. They are posted as raw octet-stream bytes through a
 * local helper that can set one extra header. Access to each draft rests on a token or session
 * value sent in a header. Each test reads ids and tokens from one reply to feed the next call.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

/** A guest opens a Word file in the viewer, converts one to PDF and hands a draft over to an account. */
class GuestToolsJobTest extends DocumentsJobTest {

    /**
     * Writes a one-paragraph .docx holding the given text into memory. The document and the stream
     * are both closed by try-with-resources after the bytes are taken.
     */
    static byte[] docx(String text) throws Exception {
        try (XWPFDocument d = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            d.createParagraph().createRun().setText(text);
            d.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Sends raw bytes with an octet-stream content type, or no body when body is null, and sets at
     * most one extra header. The reply is kept as bytes so that binary PDF output can be checked.
     */
    private HttpResponse<byte[]> send(String method, String path, String header, String value, byte[] body)
            throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (body != null) b.header("Content-Type", "application/octet-stream");
        if (header != null) b.header(header, value);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Parses a byte reply as JSON with the shared mapper.
     */
    private static JsonNode body(HttpResponse<byte[]> r) throws Exception {
        return JSON.readTree(r.body());
    }

    @Test
    void guestViewsFileAndHandsItToNewAccount() throws Exception {
        HttpResponse<byte[]> up = send("POST", "/v1/public/viewer/upload?name=offer.docx", null, null, docx("Offer for Anna"));
        assertEquals(201, up.statusCode(), new String(up.body()));
        String id = body(up).path("draftId").asText();
        // The access token travels in the open URL's fragment, so everything up to and including
        // "#access_token=" is stripped.
        String token = body(up).path("openUrl").asText().replaceAll(".*#access_token=", "");
        // The draft's metadata can be read with no token at all; only the content below needs one.
        assertEquals(200, call("GET", "/v1/public/viewer/" + id, null, null).statusCode());

        HttpResponse<byte[]> content = send("GET", "/v1/public/viewer/" + id + "/content", "X-Guest-Draft-Token", token, null);
        assertTrue(body(content).path("html").asText().contains("Offer for Anna"));
        // Dropping the first character and appending "x" keeps the token's length but changes its
        // value. The content is then answered with 404.
        assertEquals(404, send("GET", "/v1/public/viewer/" + id + "/content", "X-Guest-Draft-Token",
                token.substring(1) + "x", null).statusCode());

        HttpResponse<byte[]> handoff = send("POST", "/v1/public/guest-drafts/" + id + "/handoff",
                "X-Guest-Draft-Token", token, null);
        assertEquals(201, handoff.statusCode(), new String(handoff.body()));
        String code = body(handoff).path("code").asText();
        // The handoff code can be looked up without a token, and it reports the file name given at
        // upload.
        assertEquals("offer.docx", json(call("GET", "/v1/public/handoff/files/" + code, null, null)).path("fileName").asText());
        String account = signUp("Guest");
        // Claiming needs an account token and yields an attachment id that the claiming account
        // can then read.
        HttpResponse<String> claimed = call("POST", "/v1/handoff/files/" + code + "/claim", account, null);
        assertEquals(201, claimed.statusCode(), claimed.body());
        HttpResponse<String> saved = call("GET", "/v1/attachments/" + json(claimed).path("attachmentId").asText(), account, null);
        assertEquals(200, saved.statusCode(), saved.body());
    }

    @Test
    void guestConvertsWordToPdfWithinHisSession() throws Exception {
        // 32 random bytes, encoded as unpadded base64url, give a 43-character session value.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        // Without the session header the conversion is refused with 400, even for a valid Word
        // file.
        assertEquals(400, send("POST", "/v1/public/converters/docx-to-pdf?name=a.docx", null, null, docx("x")).statusCode());
        // With a session but a body that is not a Word file, the conversion answers 415.
        assertEquals(415, send("POST", "/v1/public/converters/docx-to-pdf?name=a.docx", "X-Guest-Draft-Session", session,
                "not a word file".getBytes()).statusCode());
        HttpResponse<byte[]> made = send("POST", "/v1/public/converters/docx-to-pdf?name=invoice.docx",
                "X-Guest-Draft-Session", session, docx("Invoice 12"));
        assertEquals(201, made.statusCode(), new String(made.body()));
        String id = body(made).path("draftId").asText();
        HttpResponse<byte[]> pdf = send("GET", "/v1/public/converters/" + id + "/pdf", "X-Guest-Draft-Token",
                body(made).path("accessToken").asText(), null);
        assertEquals(200, pdf.statusCode());
        // Only the first five bytes are decoded, and they must begin with the PDF header.
        assertTrue(new String(pdf.body(), 0, 5).startsWith("%PDF"));
    }

    @Test
    void oneAddressHasOneHandoffBudget() throws Exception {
        // Two separate drafts are made so the second handoff can show that the limit follows the
        // address, not the draft.
        JsonNode[] drafts = new JsonNode[2];
        for (int i = 0; i < 2; i++) {
            drafts[i] = body(send("POST", "/v1/public/viewer/upload?name=d" + i + ".docx", null, null, docx("Draft " + i)));
        }
        String spent = "/v1/public/guest-drafts/" + drafts[0].path("draftId").asText() + "/handoff";
        int status = 0;
        // Repeats handoffs of the first draft from one forwarded address until a 429 comes back,
        // at most 12 times. If the limit were higher than that, the assertion below would fail.
        for (int i = 0; i < 12 && status != 429; i++) {
            status = send("POST", spent, "X-Forwarded-For", "203.0.113.41", null).statusCode();
        }
        assertEquals(429, status);
        // The second draft has never been handed off, yet it is also refused from the same
        // address.
        HttpResponse<byte[]> other = send("POST", "/v1/public/guest-drafts/" + drafts[1].path("draftId").asText()
                + "/handoff", "X-Forwarded-For", "203.0.113.41", null);
        assertEquals(429, other.statusCode(), new String(other.body()));
    }
}
