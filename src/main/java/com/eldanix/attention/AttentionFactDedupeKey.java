package com.eldanix.attention;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Computes deterministic dedupe key for attention_fact.
 *
 * Key must include:
 * - user: who sees it
 * - reason: why it matters
 * - target: where to navigate (ws/object/anchor)
 */
public final class AttentionFactDedupeKey {

    /** Increment if format changes. */
    private static final String VERSION = "v1";

    /** Stable separator; must not appear inside components. */
    private static final String SEP = "|";

    /** Placeholder for null anchor type or anchor id. */
    private static final String NULL = "-";

    private static final HexFormat HEX = HexFormat.of();

    /**
     * @param userId      recipient user id
     * @param reasonType  reason type string (stable enum name)
     * @param workspaceId workspace
     * @param objectType  object type (must not contain SEP)
     * @param objectId    object id
     * @param anchorType  optional anchor type (no SEP); null allowed
     * @param anchorId    optional anchor id; null allowed
     * @return 64-hex sha256
     */
    public String compute(
            final UUID userId,
            final String reasonType,
            final UUID workspaceId,
            final String objectType,
            final UUID objectId,
            final String anchorType,
            final UUID anchorId
    ) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(reasonType, "reasonType");
        Objects.requireNonNull(workspaceId, "workspaceId");
        Objects.requireNonNull(objectType, "objectType");
        Objects.requireNonNull(objectId, "objectId");

        String normalizedAnchorType = normalizeNullable(anchorType);

        String raw = String.join(
                SEP,
                VERSION,
                userId.toString(),
                normalizeUpper(reasonType),
                workspaceId.toString(),
                normalizeUpper(objectType),
                objectId.toString(),
                normalizedAnchorType,
                anchorId != null ? anchorId.toString() : NULL
        );

        return sha256Hex(raw);
    }

    private static String normalizeUpper(String s) {
        return s.trim().toUpperCase(Locale.ROOT);
    }

    private static String normalizeNullable(String s) {
        return s == null ? NULL : s.trim();
    }

    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(input.getBytes(StandardCharsets.UTF_8));
            return HEX.formatHex(dig); // default lowercase
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 computation failed", e);
        }
    }
}
