package com.eldanix.network.primarycontact;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Canonical form and Ed25519 verification for {@link PrimaryContactMessage}.
 *
 * <p>One fixed byte layout rather than serialized JSON, so both ends sign and check the same bytes. The
 * body is carried as base64 so that it does not matter what it contains.
 */
@Component
public class PrimaryContactMessageSigner {

    /**
     * Part of the signed bytes on both ends. Changing it makes every signature from other nodes
     * fail to verify.
     */
    static final String CANONICAL_HEADER = "layers.primary-contact-message.v1";
    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public PrimaryContactMessageSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /**
     * The bytes the sender signs and the receiver checks — everything except the signature itself,
     * including {@code issuedAt}/{@code expiresAt}.
     */
    public byte[] canonicalBytes(UUID messageId, String senderNodeId, String recipientNodeId,
                                 String contactLabel, String kind, String body, String callUrl,
                                 Instant issuedAt, Instant expiresAt) {
        StringBuilder sb = new StringBuilder();
        // Field order, the "name:" prefixes and the '\n' separators are the signed format itself.
        // Reordering or adding a field breaks verification with any node still using this layout.
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("messageId:").append(messageId == null ? "" : messageId).append('\n');
        sb.append("senderNodeId:").append(nz(senderNodeId)).append('\n');
        sb.append("recipientNodeId:").append(nz(recipientNodeId)).append('\n');
        sb.append("contactLabel:").append(nz(contactLabel)).append('\n');
        sb.append("kind:").append(nz(kind)).append('\n');
        // Base64 keeps newlines or "name:" text inside the body from imitating another field line.
        // A null body and an empty body both encode to "", and so sign the same.
        sb.append("body:").append(b64(body)).append('\n');
        sb.append("callUrl:").append(nz(callUrl)).append('\n');
        // Instant.toString is ISO-8601 with only as many fractional digits as the value needs.
        // Both ends must hold the same instant, or the bytes differ.
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString()).append('\n');
        sb.append("expiresAt:").append(expiresAt == null ? "" : expiresAt.toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Verifies the Ed25519 signature over the supplied bytes with the given public key. */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        // Missing or blank inputs return false without touching the crypto provider.
        if (canonical == null || canonical.length == 0
                || signatureBase64 == null || signatureBase64.isBlank()
                || publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(ALG);
            sig.initVerify(keys.decodePublic(publicKeyBase64));
            sig.update(canonical);
            // Uses the standard, not URL-safe, Base64 alphabet. A bad key, bad base64 or provider
            // error all end as false, indistinguishable from a wrong signature.
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    private static String b64(String value) {
        return value == null || value.isEmpty() ? ""
                : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
