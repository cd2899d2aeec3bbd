/*
 * Builds the exact UTF-8 bytes that two nodes sign and check for a call invitation and for a
 * control action on a call. It also verifies an Ed25519 signature over such bytes, using a Base64
 * public key decoded by the injected key helper. Apart from that helper there is no shared state,
 * so calls can come in any order. Both nodes must pass identical field values, because a single
 * differing byte makes verify return false.
 */
package com.eldanix.network.users;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Canonical-serialize и проверка подписи приглашения в звонок между нодами —
 * единый контракт сторон, иначе подпись не сойдётся.
 *
 * <p>Canonical: строки {@code "layers.network-user-call.v1"},
 * {@code callId}, {@code senderNodeId}, {@code recipientNodeId},
 * {@code callerUserRef}, {@code calleeUserRef}, {@code orgName} (Base64),
 * {@code callerDisplayName} (Base64), {@code callUrl}, {@code issuedAt},
 * {@code expiresAt} — в фиксированном порядке, разделитель {@code '\n'}.
 */
@Component
public class NetworkUserCallSigner {

    /**
     * The two layouts have different first lines, so a signature over invitation bytes never
     * verifies against control bytes built for the same call, and the reverse.
     */
    static final String CANONICAL_HEADER = "layers.network-user-call.v1";
    static final String CONTROL_HEADER = "layers.network-user-call-control.v1";
    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public NetworkUserCallSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    public byte[] canonicalBytes(UUID callId, String senderNodeId, String recipientNodeId,
                                 String callerUserRef, String calleeUserRef,
                                 String orgName, String callerDisplayName,
                                 String callUrl, Instant issuedAt, Instant expiresAt) {
        StringBuilder sb = new StringBuilder();
        sb.append(CANONICAL_HEADER).append('\n');
        // Each line is label, colon, value and newline. A null UUID, string or instant is written
        // as empty text, so null and empty inputs give identical bytes.
        sb.append("callId:").append(callId == null ? "" : callId).append('\n');
        sb.append("senderNodeId:").append(nz(senderNodeId)).append('\n');
        sb.append("recipientNodeId:").append(nz(recipientNodeId)).append('\n');
        sb.append("callerUserRef:").append(nz(callerUserRef)).append('\n');
        sb.append("calleeUserRef:").append(nz(calleeUserRef)).append('\n');
        // Display texts are Base64-encoded so that a newline inside them cannot split or forge a
        // line. For example, "ab" is written as YWI=, while null or empty stays empty.
        sb.append("orgName:").append(b64(orgName)).append('\n');
        sb.append("callerDisplayName:").append(b64(callerDisplayName)).append('\n');
        sb.append("callUrl:").append(nz(callUrl)).append('\n');
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString()).append('\n');
        // The last field has no trailing newline. Instant.toString gives ISO-8601 UTC text, so
        // both sides must keep the same fractional-second precision for the bytes to match.
        sb.append("expiresAt:").append(expiresAt == null ? "" : expiresAt.toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Canonical-байты управляющего действия над звонком: {@code callId},
     * {@code senderNodeId}, {@code recipientNodeId}, {@code action},
     * {@code issuedAt} под заголовком {@code CONTROL_HEADER}.
     */
    public byte[] controlCanonicalBytes(UUID callId, String senderNodeId, String recipientNodeId,
                                        String action, Instant issuedAt) {
        StringBuilder sb = new StringBuilder();
        sb.append(CONTROL_HEADER).append('\n');
        sb.append("callId:").append(callId == null ? "" : callId).append('\n');
        sb.append("senderNodeId:").append(nz(senderNodeId)).append('\n');
        sb.append("recipientNodeId:").append(nz(recipientNodeId)).append('\n');
        sb.append("action:").append(nz(action)).append('\n');
        // There is no expiresAt line here, and the last line again ends without a newline.
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString());
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** True если signatureBase64 — валидная Ed25519-подпись canonical. */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        // Null, empty or blank inputs return false before any provider or key work.
        if (canonical == null || canonical.length == 0) return false;
        if (signatureBase64 == null || signatureBase64.isBlank()) return false;
        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) return false;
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
     * Uses the standard padded Base64 alphabet, so the other node must encode the same way to
     * produce equal bytes.
     */
    private static String b64(String value) {
        if (value == null || value.isEmpty()) return "";
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
