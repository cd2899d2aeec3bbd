package com.eldanix.network.confirmation;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Canonical byte forms and signature verification for the exchange artifacts: a Request
 * and a decision. The signature covers a **canonical byte form under a version header**,
 * so a receiver verifies exactly the signed fields.
 *
 * <p>Public keys are decoded through {@link com.eldanix.network.NodeCardSigner}; the
 * algorithm is Ed25519.
 *
 * <p>This class knows nothing about the database: it takes plain values.
 */
@Component
public class ContactRequestSigner {

    /** Version + domain separation. A new form is a new header, never a silent change. */
    static final String REQUEST_HEADER = "layers.contact-request.v1";
    /**
     * Changing a header, a label, the field order or the separators changes the bytes. Signatures
     * that other nodes made under the old form would then stop verifying.
     */
    static final String DECISION_HEADER = "layers.contact-decision.v1";

    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public ContactRequestSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /**
     * Canonical bytes for the {@code signedPayload} of a Request. The human message is
     * base64-wrapped so newlines/`:` inside it can never forge a field boundary. A null
     * {@code expiresAt} is written as empty.
     */
    public byte[] requestBytes(UUID requestId, String senderNodeId, String recipientNodeId, String message,
                               Instant issuedAt, Instant expiresAt) {
        StringBuilder sb = new StringBuilder();
        sb.append(REQUEST_HEADER).append('\n');
        // Null and empty values are written the same way, so the signature cannot tell a missing
        // field from an empty one.
        sb.append("requestId:").append(requestId == null ? "" : requestId).append('\n');
        sb.append("senderNodeId:").append(nz(senderNodeId)).append('\n');
        sb.append("recipientNodeId:").append(nz(recipientNodeId)).append('\n');
        sb.append("message:").append(b64(message)).append('\n');
        // Instant.toString writes ISO-8601 in UTC. Signer and verifier must render the same
        // instant identically, fractional seconds included.
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString()).append('\n');
        // The last field has no trailing newline, and adding one would change the signed bytes.
        sb.append("expiresAt:").append(expiresAt == null ? "" : expiresAt.toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Canonical bytes for the {@code signedPayload} of a decision: binds the request it
     * answers, who decided, to whom, the decision and the instant.
     */
    public byte[] decisionBytes(UUID requestId, String deciderNodeId, String senderNodeId,
                                String decision, Instant decidedAt) {
        StringBuilder sb = new StringBuilder();
        sb.append(DECISION_HEADER).append('\n');
        sb.append("requestId:").append(requestId == null ? "" : requestId).append('\n');
        sb.append("deciderNodeId:").append(nz(deciderNodeId)).append('\n');
        sb.append("senderNodeId:").append(nz(senderNodeId)).append('\n');
        sb.append("decision:").append(nz(decision)).append('\n');
        sb.append("decidedAt:").append(decidedAt == null ? "" : decidedAt.toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Verify a base64 Ed25519 signature over the given canonical bytes against a claimed key. */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        // Missing or blank inputs are rejected before any crypto work is done.
        if (canonical == null || canonical.length == 0 || signatureBase64 == null
                || signatureBase64.isBlank() || publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(ALG);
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

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
