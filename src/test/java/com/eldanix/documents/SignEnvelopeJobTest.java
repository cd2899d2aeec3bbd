/*
 * Tests signing. An owner uploads a PDF, creates an envelope with one signer, places a signature
 * field and sends it. The signer takes the code from the letter and asks for a mailed PIN. A wrong
 * PIN is refused, and signing with the right PIN and a drawn PNG completes the envelope. The owner
 * then sees it completed, the public verify page lists the signer as signed, and the signed PDF is
 * served. The second test has a guest confirm their own address with a code, get a ticket, and
 * send plain text for signing.
 */
package com.eldanix.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/** Envelope signing: the owner places fields and sends; the signer signs with the e-mailed code. */
class SignEnvelopeJobTest extends DocumentsJobTest {

    /**
     * Draws one black 3-pixel line on a transparent 200 by 60 image and returns it as a PNG data
     * URL, the form the sign call takes for a drawn signature.
     */
    static String signature() throws Exception {
        BufferedImage im = new BufferedImage(200, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(3));
        g.drawLine(10, 40, 190, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void signerSignsWithMailedCodeAndEnvelopeCompletes() throws Exception {
        String token = signUp("Owner");
        String file = upload(token, "contract.pdf", pdf("Contract no. 7"));
        String bob = address("bob");
        HttpResponse<String> created = call("POST", "/v1/sign-envelopes", token, Map.of("attachmentId", file,
                "signers", List.of(Map.of("name", "Bob", "email", bob)), "message", "please sign"));
        assertEquals(201, created.statusCode(), created.body());
        String id = json(created).path("id").asText();
        // Field coordinates are fractions of the page: x 0.1 with w 0.3 spans 10% to 40% of the
        // width. Signer 0 picks the only signer by position.
        assertEquals(200, call("PUT", "/v1/sign-envelopes/" + id, token, Map.of("fields", List.of(Map.of(
                "signer", 0, "kind", "signature", "page", 0, "x", 0.1, "y", 0.7, "w", 0.3, "h", 0.08)))).statusCode());
        HttpResponse<String> sent = call("POST", "/v1/sign-envelopes/" + id + "/send", token, null);
        assertEquals(200, sent.statusCode(), sent.body());

        String code = find(letter(bob, "contract.pdf"), "/d/([A-Za-z0-9_-]{22})");
        String base = "/v1/public/sign-envelopes/" + code;
        // The signer is the only one in the envelope, so it is their turn at once.
        assertTrue(json(call("GET", base, null, null)).path("myTurn").asBoolean());
        assertEquals(200, call("POST", base + "/code", null, Map.of()).statusCode());
        // Asking for a code sends a letter whose subject holds the PIN. Stripping every non-digit
        // leaves just the PIN.
        String pin = letter(bob, "signing code").getSubject().replaceAll("\\D", "");

        String sig = signature();
        // The wrong code is chosen to differ from the real one: 111111 if the PIN happens to be
        // 000000, otherwise 000000.
        HttpResponse<String> wrong = call("POST", base + "/sign", null, Map.of("code", pin.equals("000000") ? "111111" : "000000",
                "signature", sig, "signatureKind", "drawn", "typedName", "Bob", "agree", true));
        assertEquals("ERR_SIGN_CODE_INVALID", json(wrong).path("error").asText());
        HttpResponse<String> signed = call("POST", base + "/sign", null, Map.of("code", pin,
                "signature", sig, "signatureKind", "drawn", "typedName", "Bob", "agree", true));
        assertEquals(200, signed.statusCode(), signed.body());
        // With one signer, a single signature completes the envelope.
        assertEquals("completed", json(signed).path("status").asText());

        JsonNode owner = json(call("GET", "/v1/sign-envelopes/" + id, token, null));
        assertEquals("completed", owner.path("status").asText());
        // The verify hash is the part of verifyUrl after /v/.
        String hash = owner.path("verifyUrl").asText().replaceAll(".*/v/", "");
        JsonNode verified = json(call("GET", "/v1/public/sign-verify/" + hash, null, null));
        assertEquals("signed", verified.path("signers").get(0).path("status").asText());
        HttpResponse<String> pdf = call("GET", base + "/signed.pdf", null, null);
        assertEquals(200, pdf.statusCode());
        // The PDF body, read as text, must start with the PDF header.
        assertTrue(pdf.body().startsWith("%PDF"));
    }

    @Test
    void guestStartsSigningOfHisOwnText() throws Exception {
        String me = address("guest"), bob = address("bob");
        // The guest asks for a code by address, and the mailed code is then exchanged for a
        // ticket. The send call uses that ticket in place of an account token.
        String id = json(call("POST", "/v1/public/sign-start/code", null, Map.of("email", me))).path("id").asText();
        String pin = letter(me, "is your Layers code").getSubject().replaceAll("\\D", "");
        String ticket = json(call("POST", "/v1/public/sign-start/verify", null, Map.of("id", id, "code", pin)))
                .path("ticket").asText();
        HttpResponse<String> sent = call("POST", "/v1/public/sign-start/send", null, Map.of("ticket", ticket,
                "name", "Guest", "title", "Lease", "text", "The flat is let for a year.",
                "signers", List.of(Map.of("name", "Bob", "email", bob))));
        assertEquals(200, sent.statusCode(), sent.body());
        // The reply marks the signer as e-mailed, and the next lookup expects a letter to them
        // that mentions the document's title.
        assertTrue(json(sent).path("signers").get(0).path("emailed").asBoolean());
        letter(bob, "Lease");
        // The progress token returned by the send call opens the progress view without an account.
        assertEquals(200, call("GET", "/v1/public/sign-start/progress/" + json(sent).path("progressToken").asText(),
                null, null).statusCode());
    }
}
