package com.eldanix.network.helper;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Verifies the mailbox pull request. A returning node proves it owns its
 * {@link com.eldanix.network.NodeCard} by signing a canonical blob binding its {@code nodeId}
 * and a {@code pulledAt} timestamp, so the helper can bound a replay to a few minutes.
 */
@Component
public class MailboxSigner {

    static final String CANONICAL_HEADER = "layers.mailbox-pull.v1";

    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public MailboxSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /**
     * Canonical bytes a pull request is signed over: the header line, {@code nodeId} and
     * {@code pulledAt} as its ISO-8601 {@link Instant} string.
     */
    public byte[] canonicalBytes(String nodeId, Instant pulledAt) {
        StringBuilder sb = new StringBuilder();
        // Because of the fixed header line, a signature over bytes without this prefix does not
        // verify as a pull.
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("nodeId:").append(nz(nodeId)).append('\n');
        // Rebuilt from the parsed Instant, so the client must sign the Instant.toString form (UTC
        // with Z, trailing zero fractions dropped) rather than its own text.
        sb.append("pulledAt:").append(pulledAt == null ? "" : pulledAt.toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        if (canonical == null || canonical.length == 0
                || signatureBase64 == null || signatureBase64.isBlank()
                || publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return false;
        }
        // Bad Base64, an unusable key or any provider failure is reported as false and never
        // thrown.
        try {
            Signature sig = Signature.getInstance(ALG);
            sig.initVerify(keys.decodePublic(publicKeyBase64));
            sig.update(canonical);
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
