/*
 * Produces the exact bytes a knowledge snapshot's signature covers, and checks Ed25519 signatures
 * over them. The status summary strings are first reduced to a SHA-256 hex string by summaryHash.
 * That string is then one input to canonicalBytes, whose output is what verify checks against a
 * base64 signature and public key. Public key decoding is delegated to the injected
 * NodeCardSigner.
 */
package com.eldanix.network.knowledge;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Deterministic canonical bytes + status summary hash + Ed25519 verification
 * for a knowledge snapshot.
 */
@Component
public class SnapshotSigner {

    /**
     * Written as the first canonical line. Changing it, or any label or field order below, changes
     * the signed bytes, so signatures made over the old layout stop verifying.
     */
    static final String CANONICAL_HEADER = "layers.knowledge-snapshot.v1";
    private static final String ALG = "Ed25519";

    /**
     * Used here only to decode the base64 public key in verify.
     */
    private final NodeCardSigner keys;

    public SnapshotSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /** Deterministic canonical bytes (signature is not included). */
    public byte[] canonicalBytes(String snapshotId,
                                 String publisherNodeId,
                                 String networkScope,
                                 Long epoch,
                                 Instant createdAt,
                                 Instant validUntil,
                                 Instant observedUntil,
                                 String summaryHash) {
        // Null fields become empty values while their labels stay, so the text always has nine
        // lines. There is no newline after the final summaryHash line.
        StringBuilder sb = new StringBuilder();
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("snapshotId:").append(nz(snapshotId)).append('\n');
        sb.append("publisherNodeId:").append(nz(publisherNodeId)).append('\n');
        sb.append("networkScope:").append(nz(networkScope)).append('\n');
        sb.append("epoch:").append(epoch == null ? "" : epoch).append('\n');
        // Instant.toString gives ISO-8601 UTC text whose fractional digits depend on the value's
        // precision, so signer and verifier must hold identical instants.
        sb.append("createdAt:").append(createdAt == null ? "" : createdAt.toString()).append('\n');
        sb.append("validUntil:").append(validUntil == null ? "" : validUntil.toString()).append('\n');
        sb.append("observedUntil:").append(observedUntil == null ? "" : observedUntil.toString()).append('\n');
        sb.append("summaryHash:").append(nz(summaryHash));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** SHA-256 hex of the status summary strings, each followed by a newline. */
    public String summaryHash(List<String> canonicalParts) {
        // Every part, including the last, ends with a newline. So ["a","b"] hashes "a\nb\n", null
        // parts hash like empty strings, and a null list hashes the empty string.
        StringBuilder sb = new StringBuilder();
        if (canonicalParts != null) {
            for (String part : canonicalParts) {
                sb.append(part == null ? "" : part).append('\n');
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            // Lowercase hex, 64 characters for a SHA-256 digest.
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable in this JVM", e);
        }
    }

    /** Verifies an Ed25519 signature with the publisher's public key. */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        // Missing or empty inputs return false without attempting verification.
        if (canonical == null || canonical.length == 0
                || signatureBase64 == null || signatureBase64.isBlank()
                || publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(ALG);
            sig.initVerify(keys.decodePublic(publicKeyBase64));
            sig.update(canonical);
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception ex) {
            return false;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
