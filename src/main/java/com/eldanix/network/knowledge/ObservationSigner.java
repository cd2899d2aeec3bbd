/*
 * Turns the ten fields of a route observation into a fixed, line-oriented UTF-8 byte form and
 * checks an Ed25519 signature over those bytes. Callers build the bytes with canonicalBytes and
 * pass them unchanged to verify, together with a base64 signature and public key. The class keeps
 * no state beyond NodeCardSigner, which is used only to decode the public key.
 */
package com.eldanix.network.knowledge;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Builds the canonical form of a route observation and verifies its
 * signature in isolation.
 *
 * <p>Uses the node keys of {@link NodeCardSigner} ("Ed25519"), with its
 * own versioned header so an Observation signature is distinct from other
 * signed statements. The canonical form fixes the field order; the
 * free-text field {@code failureReason} is base64-encoded so a value
 * containing newlines/colons cannot alter the canonical structure.</p>
 */
@Component
public class ObservationSigner {

    static final String CANONICAL_HEADER = "layers.route-observation.v1";
    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public ObservationSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    public byte[] canonicalBytes(String observationId,
                                 String observerNodeId,
                                 String targetNodeId,
                                 String targetEndpoint,
                                 String observedStatus,
                                 Long latencyMs,
                                 String failureReason,
                                 Instant observedAt,
                                 Instant expiresAt,
                                 Integer confidence) {
        // Each field is written as name:value on its own line in a fixed order, and signer and
        // verifier must match byte for byte, so reordering or renaming any label breaks every
        // signature made before the change.
        StringBuilder sb = new StringBuilder();
        sb.append(CANONICAL_HEADER).append('\n');
        // A null string becomes empty, so null and "" give identical bytes.
        sb.append("observationId:").append(nz(observationId)).append('\n');
        sb.append("observerNodeId:").append(nz(observerNodeId)).append('\n');
        sb.append("targetNodeId:").append(nz(targetNodeId)).append('\n');
        sb.append("targetEndpoint:").append(nz(targetEndpoint)).append('\n');
        sb.append("observedStatus:").append(nz(observedStatus)).append('\n');
        // Numbers use their decimal form, so latencyMs 120 writes latencyMs:120, while null writes
        // latencyMs: with nothing after it.
        sb.append("latencyMs:").append(latencyMs == null ? "" : latencyMs).append('\n');
        sb.append("failureReason:").append(b64(failureReason)).append('\n');
        // Instant.toString gives ISO-8601 text in UTC, so the same instant always renders the same
        // way.
        sb.append("observedAt:").append(observedAt == null ? "" : observedAt.toString()).append('\n');
        sb.append("expiresAt:").append(expiresAt == null ? "" : expiresAt.toString()).append('\n');
        // The last line has no trailing newline.
        sb.append("confidence:").append(confidence == null ? "" : confidence);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns false instead of throwing for any missing input, bad base64, unusable key or failed
     * check, so callers see a single boolean outcome.
     */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        if (canonical == null || canonical.length == 0) return false;
        if (signatureBase64 == null || signatureBase64.isBlank()) return false;
        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) return false;
        try {
            Signature sig = Signature.getInstance(ALG);
            // Key decoding is delegated to NodeCardSigner, and any exception it throws falls into
            // the catch below.
            sig.initVerify(keys.decodePublic(publicKeyBase64));
            sig.update(canonical);
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    private static String b64(String value) {
        if (value == null || value.isEmpty()) return "";
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
