/*
 * Builds the exact bytes a route claim is signed over and checks an Ed25519 signature against
 * them. canonicalBytes writes a fixed header line, then seven "name:value" lines in a fixed order,
 * joined by '\n' with no trailing newline, and encodes the result as UTF-8. verify takes those
 * bytes with a Base64 signature and public key and reduces every outcome to true or false.
 */
package com.eldanix.network.knowledge;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Каноническая форма объявлений «я держу свежий снимок» и проверка их подписи.
 * Каноническая форма задана байтами, чтобы отправитель и получатель подписывали
 * и проверяли одно и то же.
 */
@Component
public class ClaimSigner {

    /**
     * This is the first line of the signed text, so changing it makes every signature made under
     * the old header fail verification.
     */
    static final String CANONICAL_HEADER = "layers.route-claim.v1";
    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public ClaimSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    public byte[] canonicalBytes(String claimId, String publisherNodeId, String networkScope,
                                 Long epoch, Instant observedUntil, String snapshotId, String summaryHash) {
        StringBuilder sb = new StringBuilder();
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("claimId:").append(nz(claimId)).append('\n');
        sb.append("publisherNodeId:").append(nz(publisherNodeId)).append('\n');
        sb.append("networkScope:").append(nz(networkScope)).append('\n');
        // A null epoch or observedUntil gives an empty value, just as nz does for strings; an
        // epoch of 7 gives "epoch:7".
        sb.append("epoch:").append(epoch == null ? "" : epoch).append('\n');
        // Instant.toString gives ISO-8601 in UTC, so both sides must carry the same instant at the
        // same precision to produce identical bytes.
        sb.append("observedUntil:").append(observedUntil == null ? "" : observedUntil.toString()).append('\n');
        sb.append("snapshotId:").append(nz(snapshotId)).append('\n');
        // The last line has no trailing '\n'; adding one changes the bytes and breaks existing
        // signatures.
        sb.append("summaryHash:").append(nz(summaryHash));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        if (canonical == null || canonical.length == 0) {
            return false;
        }
        if (signatureBase64 == null || signatureBase64.isBlank()) {
            return false;
        }
        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return false;
        }
        // A bad algorithm name, an undecodable key or malformed Base64 all land in the catch and
        // return false, so callers never see an exception.
        try {
            Signature sig = Signature.getInstance(ALG);
            sig.initVerify(keys.decodePublic(publicKeyBase64));
            sig.update(canonical);
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null and "" render identically, so a claim cannot be told apart by null versus empty fields.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
