package com.eldanix.network.transfer;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Builds the canonical bytes of LAYERS-to-LAYERS transfer envelopes and receipts and verifies their Ed25519
 * signatures.
 *
 * <p>The signed surface is a canonical, newline-joined field list headed by the {@code layers.transfer-envelope.v1}
 * tag: ID, the two nodeIds, content type, classification, payload hash, issue/expiry.
 */
@Component
public class TransferEnvelopeSigner {

    static final String ENVELOPE_HEADER = "layers.transfer-envelope.v1";

    static final String PERSON_HEADER = "layers.transfer-envelope.person.v1";
    static final String RECEIPT_HEADER = "layers.transfer-receipt.v1";
    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public TransferEnvelopeSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /** The exact bytes the sender signs / the recipient verifies. Missing fields are written as empty values. */
    public byte[] canonicalBytes(UUID envelopeId, String senderNodeId, String recipientNodeId,
                                 String contentType, String classification, String payloadHash,
                                 Instant issuedAt, Instant expiresAt) {
        return canonicalBytes(envelopeId, senderNodeId, recipientNodeId, contentType, classification, payloadHash,
                issuedAt, expiresAt, null, null, null);
    }

    /**
     * full canonical — appends the PERSON block when {@code recipientPrincipal} is present, binding the sender
     * principal, recipient principal and sender user JSON into the signed surface. A null or blank
     * {@code recipientPrincipal} is treated as absent, leaving the bytes of the eight-field form untouched.
     */
    public byte[] canonicalBytes(UUID envelopeId, String senderNodeId, String recipientNodeId,
                                 String contentType, String classification, String payloadHash,
                                 Instant issuedAt, Instant expiresAt,
                                 String senderPrincipal, String recipientPrincipal, String senderUserJson) {
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        sb.append(ENVELOPE_HEADER).append('\n');
        // Null and empty values are written the same way, so they sign identically.
        sb.append("envelopeId:").append(envelopeId == null ? "" : envelopeId).append('\n');
        sb.append("senderNodeId:").append(nz(senderNodeId)).append('\n');
        sb.append("recipientNodeId:").append(nz(recipientNodeId)).append('\n');
        sb.append("contentType:").append(nz(contentType)).append('\n');
        sb.append("classification:").append(nz(classification)).append('\n');
        sb.append("payloadHash:").append(nz(payloadHash)).append('\n');
        // Instant.toString prints ISO-8601 in UTC and prints only as many fractional digits as the
        // value needs. Both sides must hold the same precision, or the bytes differ.
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString()).append('\n');
        sb.append("expiresAt:").append(expiresAt == null ? "" : expiresAt.toString());
        // PERSON block — appended only when present, so without a recipientPrincipal the output is
        // EXACTLY the v1 bytes above.
        if (recipientPrincipal != null && !recipientPrincipal.isBlank()) {
            // Each PERSON line starts with its own newline and nothing follows expiresAt, so
            // without the block the bytes end exactly as the eight-field form does.
            sb.append('\n').append(PERSON_HEADER);
            // Inside the block, a null senderPrincipal or senderUserJson is written as empty. The
            // block itself still appears.
            sb.append('\n').append("senderPrincipal:").append(nz(senderPrincipal));
            sb.append('\n').append("recipientPrincipal:").append(nz(recipientPrincipal));
            sb.append('\n').append("senderUserJson:").append(nz(senderUserJson));
        }
        // Both signer and verifier must encode to UTF-8 to get the same bytes.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * {@code layers.transfer-receipt.v1}. The recipient's signed decision receipt — a distinct domain tag (so a receipt
     * never collides with an envelope signature) with the {@code verdict} token.
     */
    public byte[] receiptBytes(UUID envelopeId, String recipientNodeId, String verdict, Instant decidedAt) {
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        // The different header line keeps receipt bytes from ever matching envelope bytes.
        sb.append(RECEIPT_HEADER).append('\n');
        sb.append("envelopeId:").append(envelopeId == null ? "" : envelopeId).append('\n');
        sb.append("recipientNodeId:").append(nz(recipientNodeId)).append('\n');
        sb.append("verdict:").append(nz(verdict)).append('\n');
        sb.append("decidedAt:").append(decidedAt == null ? "" : decidedAt.toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Verify the signature against the canonical bytes using the sender's public key. Never throws. */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        // Missing or empty inputs return false before any crypto work is done.
        if (canonical == null || canonical.length == 0 || signatureBase64 == null || signatureBase64.isBlank()
                || publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(ALG);
            sig.initVerify(keys.decodePublic(publicKeyBase64));
            sig.update(canonical);
            // Bad Base64 or a bad key throws, and the catch turns that into false.
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception unverifiable) {
            return false;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
