/*
 * Builds fixed-order, LF-separated canonical byte strings for relocation and tombstone notices and
 * checks Ed25519 signatures over them. Each builder writes a versioned header line, then one
 * key:value line per field, substituting an empty string for null, and encodes the result as
 * UTF-8. verify takes those bytes with a base64 signature and a base64 public key, turns the key
 * through the injected NodeCardSigner, and reports every failure as false.
 */
package com.eldanix.network.notice;

import com.eldanix.network.NodeCardSigner;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * 迁移/下架通告的规范化与 Ed25519 验签。
 *
 * <ul>
 *   <li>{@link #relocationBytes} / {@link #tombstoneBytes} 构造**规范化字节串**:用 LF 分隔的
 *       {@code k:v} 行,**行顺序固定**、每字段缺失给空串。</li>
 *   <li>{@link #verify} 用 Base64 编码的公钥验 Ed25519 签名,公钥由
 *       {@link NodeCardSigner#decodePublic} 解出。</li>
 * </ul>
 */
@Component
public class NoticeSigner {

    /**
     * The header is the first signed line, so relocation and tombstone bytes differ even when
     * their other fields match.
     */
    static final String RELOCATION_HEADER = "layers.relocation-notice.v1";
    static final String TOMBSTONE_HEADER = "layers.tombstone-notice.v1";
    private static final String ALG = "Ed25519";

    private final NodeCardSigner keys;

    public NoticeSigner(NodeCardSigner keys) {
        this.keys = keys;
    }

    /**
     * Ten lines in fixed order with no trailing LF; e.g. nodeId "n1" with every other argument
     * null gives "layers.relocation-notice.v1\nnoticeId:\nnodeId:n1\n…\nreason:". Reordering lines
     * or renaming a key changes the bytes, so signatures made over the old layout stop verifying.
     */
    public byte[] relocationBytes(UUID noticeId, String nodeId, String oldEndpointSnapshot,
                                  List<String> newEndpointHints, String oldKeyId, String newKeyId,
                                  Instant issuedAt, Instant validUntil, String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append(RELOCATION_HEADER).append('\n');
        sb.append("noticeId:").append(noticeId == null ? "" : noticeId).append('\n');
        sb.append("nodeId:").append(nz(nodeId)).append('\n');
        sb.append("oldEndpointSnapshot:").append(nz(oldEndpointSnapshot)).append('\n');
        sb.append("newEndpointHints:").append(joinList(newEndpointHints)).append('\n');
        sb.append("oldKeyId:").append(nz(oldKeyId)).append('\n');
        sb.append("newKeyId:").append(nz(newKeyId)).append('\n');
        // Instant.toString yields ISO-8601 UTC text, so one instant always renders identically;
        // null and an absent value give the same empty field.
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString()).append('\n');
        sb.append("validUntil:").append(validUntil == null ? "" : validUntil.toString()).append('\n');
        sb.append("reason:").append(nz(reason));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Same layout as relocationBytes but eight lines: header, noticeId, nodeId, reason, issuedAt,
     * effectiveAt, replacementNodeId, replacementHints, again without a trailing LF.
     */
    public byte[] tombstoneBytes(UUID noticeId, String nodeId, String reason, Instant issuedAt,
                                 Instant effectiveAt, String replacementNodeId,
                                 List<String> replacementHints) {
        StringBuilder sb = new StringBuilder();
        sb.append(TOMBSTONE_HEADER).append('\n');
        sb.append("noticeId:").append(noticeId == null ? "" : noticeId).append('\n');
        sb.append("nodeId:").append(nz(nodeId)).append('\n');
        sb.append("reason:").append(nz(reason)).append('\n');
        sb.append("issuedAt:").append(issuedAt == null ? "" : issuedAt.toString()).append('\n');
        sb.append("effectiveAt:").append(effectiveAt == null ? "" : effectiveAt.toString()).append('\n');
        sb.append("replacementNodeId:").append(nz(replacementNodeId)).append('\n');
        sb.append("replacementHints:").append(joinList(replacementHints));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** 验 Ed25519 签名: signature 是 base64 签名,publicKey 是 base64 公钥(由 {@link NodeCardSigner#decodePublic} 解出);任何缺失或异常都返回 false。 */
    public boolean verify(byte[] canonical, String signatureBase64, String publicKeyBase64) {
        // Empty input, a blank signature or a blank key return false before any key decoding or
        // Signature setup.
        if (canonical == null || canonical.length == 0) return false;
        if (signatureBase64 == null || signatureBase64.isBlank()) return false;
        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) return false;
        try {
            Signature sig = Signature.getInstance(ALG);
            sig.initVerify(keys.decodePublic(publicKeyBase64));
            sig.update(canonical);
            // A malformed base64 signature makes decode throw IllegalArgumentException, which the
            // catch turns into false, like any key-decoding or provider failure.
            return sig.verify(Base64.getDecoder().decode(signatureBase64));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null list gives an empty value, the same as an empty list; ["a","b"] becomes "a,b".
     */
    private static String joinList(List<String> values) {
        return values == null ? "" : String.join(",", values);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
