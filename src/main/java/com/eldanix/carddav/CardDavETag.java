package com.eldanix.carddav;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Entity tags of CardDAV cards: stored unquoted, sent quoted. */
public final class CardDavETag {

    private CardDavETag() {}

    /** SHA-256 of the vCard text as 64 hex digits; a tombstone (null) hashes as empty text. */
    public static String of(String vcard) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((vcard == null ? "" : vcard).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code "etag"} for the ETag header; null stays null. */
    public static String quoted(String etag) {
        return etag == null ? null : "\"" + etag + "\"";
    }

    /** The bare tag of an If-Match value: a weak {@code W/} prefix and the quotes removed; null stays null. */
    public static String unquoted(String value) {
        if (value == null) return null;
        String v = value.trim();
        if (v.startsWith("W/")) v = v.substring(2);
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
        return v;
    }
}
