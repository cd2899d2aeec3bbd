/*
 * Tests the profile service over HTTP: display name edits, unique usernames, photo upload, and the
 * profile card and avatar as another user sees them. It also covers QR codes and their rotation,
 * the change feed, and batch lookup. A photo goes through a draft that declares type, MIME type,
 * size and SHA-256, then a raw PUT of the bytes, then finalize, before it can be made primary. PNG
 * bytes are generated in memory, so the declared size and checksum match the upload unless a test
 * changes them.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import com.eldanix.support.ServerJobTest;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class ProfileJobTest extends ServerJobTest {

    /**
     * Encodes a blank RGB image of the given size as PNG so the server receives a decodable image;
     * the byte count is whatever the encoder produces.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Sends raw bytes as image/png, which call() cannot do because it encodes non-string bodies as
     * JSON.
     */
    private HttpResponse<String> putBytes(String path, String token, byte[] bytes) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path)))
                .header("Authorization", "Bearer " + token).header("Content-Type", "image/png")
                .PUT(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void personEditsProfileUploadsPhotoAndOthersSeeTheCard() throws Exception {
        String alice = signUp("Alice");
        String bob = signUp("Bob");
        JsonNode edited = json(call("PATCH", "/v1/profile/me", alice, Map.of("displayName", "Alice Wonder")));
        assertEquals("Alice Wonder", edited.path("displayName").asText());
        String aliceId = edited.path("id").asText();
        // The prefix of the user id keeps the username distinct between runs.
        String name = "alice" + aliceId.substring(0, 6).replace("-", "");
        assertEquals(200, call("PUT", "/v1/me/username", alice, Map.of("username", name)).statusCode());

        byte[] photo = png(64, 48);
        // SHA-256 of the exact bytes, hex-encoded and declared in the draft, for the server to
        // compare against the upload.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(photo));
        HttpResponse<String> draft = call("POST", "/v1/profile/me/media", alice,
                Map.of("type", "PHOTO", "mimeType", "image/png", "sizeBytes", photo.length, "checksumSha256", sha));
        // A draft answers 201 with the mediaId that the content, finalize and primary steps
        // address.
        assertEquals(201, draft.statusCode(), draft.body());
        String mediaId = json(draft).path("mediaId").asText();
        assertEquals(200, putBytes("/v1/profile/me/media/" + mediaId + "/content", alice, photo).statusCode());
        JsonNode ready = json(call("POST", "/v1/profile/me/media/" + mediaId + "/finalize", alice, null));
        // Finalize after a matching upload leaves the media READY.
        assertEquals("READY", ready.path("media").path("status").asText());
        assertEquals(200, call("POST", "/v1/profile/me/media/" + mediaId + "/primary", alice, Map.of()).statusCode());

        JsonNode card = json(call("GET", "/v1/profile/" + aliceId, bob, null));
        assertEquals("Alice Wonder", card.path("displayName").asText());
        assertEquals(name, card.path("username").asText());
        // The other account fetches the avatar as bytes; only a non-empty body is checked.
        HttpResponse<byte[]> avatar = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/users/" + aliceId + "/avatar")))
                .header("Authorization", "Bearer " + bob).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, avatar.statusCode());
        assertTrue(avatar.body().length > 0);
        // Looking the name up in upper case still finds Alice, so username lookup ignores case.
        assertEquals(aliceId, json(call("GET", "/v1/users/by-username/" + name.toUpperCase(), bob, null)).path("id").asText());

        String payload = json(call("GET", "/v1/profile/me/qr", alice, null)).path("payload").asText();
        // Bob resolves Alice's QR payload back to her profile.
        JsonNode resolved = json(call("POST", "/v1/profile/qr/resolve", bob, Map.of("payload", payload)));
        assertEquals(aliceId, resolved.path("profile").path("id").asText());
    }

    @Test
    void usernameIsUniqueAndValidated() throws Exception {
        String a = signUp("Una");
        String b = signUp("Duo");
        // The hex nanoTime suffix keeps the name unused.
        String name = "una" + Long.toHexString(System.nanoTime());
        assertEquals(200, call("PUT", "/v1/me/username", a, Map.of("username", name)).statusCode());
        // The upper-case variant is refused with 409 and USERNAME_TAKEN, so uniqueness also
        // ignores case.
        HttpResponse<String> taken = call("PUT", "/v1/me/username", b, Map.of("username", name.toUpperCase()));
        assertEquals(409, taken.statusCode());
        assertEquals("USERNAME_TAKEN", json(taken).path("code").asText());
        // A two-letter name is rejected with some status of 400 or above; the exact one is not
        // pinned.
        assertTrue(call("PUT", "/v1/me/username", b, Map.of("username", "ab")).statusCode() >= 400);
        // Availability reports false for a taken name, even when another account asks.
        JsonNode hint = json(call("GET", "/v1/me/username/availability?candidate=" + name, b, null));
        assertEquals(false, hint.path("available").asBoolean());
        assertEquals(404, call("GET", "/v1/users/by-username/nobody" + System.nanoTime(), b, null).statusCode());
    }

    @Test
    void qrRotationRevokesOldCodesAndGarbageIsRejected() throws Exception {
        String a = signUp("Quinn");
        String b = signUp("Rex");
        String old = json(call("GET", "/v1/profile/me/qr", a, null)).path("payload").asText();
        // Rotating reports that the previous code was revoked.
        JsonNode rotated = json(call("POST", "/v1/profile/me/qr/rotate", a, null));
        assertTrue(rotated.path("revokedPrevious").asBoolean());
        HttpResponse<String> revoked = call("POST", "/v1/profile/qr/resolve", b, Map.of("payload", old));
        // The old payload then gives 410 with QR_REVOKED.
        assertEquals(410, revoked.statusCode());
        assertEquals("QR_REVOKED", json(revoked).path("code").asText());
        // The new code resolves when sent under the key token instead of payload, so both keys are
        // accepted.
        assertEquals(200, call("POST", "/v1/profile/qr/resolve", b,
                Map.of("token", rotated.path("payload").asText())).statusCode());
        // An unparseable payload gives QR_INVALID.
        assertEquals("QR_INVALID", json(call("POST", "/v1/profile/qr/resolve", b, Map.of("payload", "garbage"))).path("code").asText());
    }

    @Test
    void mediaUploadChecksSizeAndChecksumAndVersionsBump() throws Exception {
        String a = signUp("Mia");
        byte[] photo = png(32, 32);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(photo));
        // The draft declares five bytes more than the PNG holds, so the upload below must fail the
        // size check.
        String id = json(call("POST", "/v1/profile/me/media", a,
                Map.of("type", "PHOTO", "mimeType", "image/png", "sizeBytes", photo.length + 5, "checksumSha256", sha)))
                .path("mediaId").asText();
        HttpResponse<String> mismatch = putBytes("/v1/profile/me/media/" + id + "/content", a, photo);
        // The mismatch is reported as MEDIA_SIZE_MISMATCH.
        assertEquals("MEDIA_SIZE_MISMATCH", json(mismatch).path("code").asText());
        assertTrue(call("POST", "/v1/profile/me/media", a, Map.of("type", "BANANA")).statusCode() >= 400);
        // Because the upload was refused, finalize finds no content and answers
        // MEDIA_CONTENT_MISSING.
        assertEquals("MEDIA_CONTENT_MISSING",
                json(call("POST", "/v1/profile/me/media/" + id + "/finalize", a, null)).path("code").asText());

        long v1 = json(call("GET", "/v1/profile/me", a, null)).path("profileVersion").asLong();
        call("PATCH", "/v1/profile/me", a, Map.of("displayName", "Mia M"));
        JsonNode changes = json(call("GET", "/v1/profile/me/changes?sinceVersion=" + v1, a, null));
        // One display name edit raises the version by exactly one and leaves one event since v1.
        assertEquals(v1 + 1, changes.path("currentVersion").asLong());
        assertEquals(1, changes.path("events").size());
        // A batch of 201 refs is refused with VALIDATION_FAILED.
        HttpResponse<String> tooMany = call("POST", "/v1/profile/batch", a,
                Map.of("refs", java.util.Collections.nCopies(201, "x")));
        assertEquals("VALIDATION_FAILED", json(tooMany).path("code").asText());
        // The ref taken from the change feed resolves to exactly one profile.
        assertEquals(1, json(call("POST", "/v1/profile/batch", a, Map.of("refs", List.of(changes.path("ref").asText()))))
                .path("profiles").size());
    }
}
