package com.eldanix.network.users;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Builds the canonical bytes of a resolve request and verifies its Ed25519 signature. Reuses
 * {@link NodeCardSigner} for decoding public keys. The header tag is specific to resolve requests, so a signature
 * made for another kind of request does not verify here.
 */
@Component
public class NetworkUserResolveSigner {

    /** Canonical-bytes tag for resolve requests. */
    static final String CANONICAL_HEADER = "layers.network-user-resolve.v1";

    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public NetworkUserResolveSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /**
     * Canonical bytes for a signed resolve request. Layout (LF separated):
     * {@code CANONICAL_HEADER}, {@code nodeId:<v>}, {@code query:<v>}, {@code issuedAt:<ISO-8601>}.
     * {@code issuedAt} is formatted via {@link Instant#toString()} so the signer and verifier always see the
     * same normalized timestamp string regardless of how the wire JSON happened to write it (e.g.
     * {@code +00:00} vs {@code Z}).
     */
    public byte[] canonicalBytes(String nodeId, String query, Instant issuedAt) {
        StringBuilder sb = new StringBuilder();
        sb.append(CANONICAL_HEADER).append('\n');
        // Null fields are written as empty strings, so a null and an empty nodeId or query sign
        // identically.
        sb.append("nodeId:").append(nz(nodeId)).append('\n');
        sb.append("query:").append(nz(query)).append('\n');
        // There is no trailing newline after issuedAt. Any change to this layout changes the bytes
        // and breaks signatures made with the old one.
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString());
        // UTF-8 is fixed so a non-ASCII query gives the same bytes on both sides.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Verifies a base64 Ed25519 signature over {@code canonical} using the requester's base64 public key.
     * Returns {@code false} (never throws) for any null, blank or malformed input.
     */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        if (canonical == null || canonical.length == 0) return false;
        if (signatureBase64 == null || signatureBase64.isBlank()) return false;
        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) return false;
        try {
            // A new Signature is created per call because Signature objects are stateful and this
            // component is shared.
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
