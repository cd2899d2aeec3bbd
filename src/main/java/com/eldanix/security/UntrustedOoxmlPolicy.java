/*
 * Checks an uploaded OOXML ZIP held in memory by streaming every entry. It counts the entries and
 * the bytes actually decompressed, and rejects entries by path pattern. A single vbaProject part
 * may be allowed when its digest matches a pinned hash. Every failure becomes a Violation that
 * carries a status number and an error code.
 */
package com.eldanix.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class UntrustedOoxmlPolicy {

    private final long maxExpandedBytes;
    private final int maxParts;

    public UntrustedOoxmlPolicy(long maxExpandedBytes, int maxParts) {
        // Limits below 1 are raised to 1, so a zero or negative setting cannot disable the checks.
        this.maxExpandedBytes = Math.max(1L, maxExpandedBytes);
        this.maxParts = Math.max(1, maxParts);
    }

    public void verify(byte[] bytes) {
        verify(bytes, null);
    }

    /**
     * Inspect one untrusted OOXML package.
     *
     * <p>Limits the number of parts and the total expanded size, and rejects active
     * content parts. {@code xl/vbaProject.bin} is accepted only when a SHA-256 is
     * given and the part's digest matches it.</p>
     */
    public void verify(byte[] bytes, String allowedVbaProjectSha256) {
        long expanded = 0L;
        int parts = 0;
        boolean sawPart = false;
        byte[] chunk = new byte[8192];
        // Sizes come from reading the inflated data, not from sizes declared in the entry headers.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                sawPart = true;
                parts++;
                // The entry count is checked before the name, so too many entries reports 413 even
                // if one of them is also active content.
                if (parts > maxParts) reject(413, "ERR_DRAFT_ARCHIVE_LIMIT");

                // Backslashes become slashes and the name is lowercased in the root locale, so the
                // pattern checks below apply to names in either separator style or letter case.
                String name = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
                String lower = name.toLowerCase(Locale.ROOT);
                MessageDigest pinned = null;
                // Only the exact path xl/vbaproject.bin can be pinned. Without a pinned hash that
                // path falls through and the endsWith check rejects it, as it does any other
                // vbaProject.bin path.
                if (allowedVbaProjectSha256 != null && "xl/vbaproject.bin".equals(lower)) {
                    pinned = MessageDigest.getInstance("SHA-256");
                } else if (lower.endsWith("vbaproject.bin")
                        || lower.endsWith("attachedtoolbars.bin")
                        || lower.contains("/activex/")
                        || lower.contains("/controls/")
                        || lower.contains("/embeddings/")
                        || lower.contains("/externallinks/")
                        || lower.contains("/webextensions/")
                        || lower.startsWith("customui/")) {
                    reject(422, "ERR_DRAFT_ACTIVE_CONTENT");
                }

                for (int read; (read = zip.read(chunk)) != -1; ) {
                    expanded += read;
                    // The total counts across all entries, so many moderate entries can also hit
                    // the limit.
                    if (expanded > maxExpandedBytes) reject(413, "ERR_DRAFT_ARCHIVE_LIMIT");
                    if (pinned != null) pinned.update(chunk, 0, read);
                }
                // Hex is compared case-insensitively, so the pinned hash may be given in upper or
                // lower case.
                if (pinned != null && !HexFormat.of().formatHex(pinned.digest())
                        .equalsIgnoreCase(allowedVbaProjectSha256)) {
                    reject(422, "ERR_DRAFT_ACTIVE_CONTENT");
                }
                zip.closeEntry();
            }
        } catch (Violation rejected) {
            throw rejected;
        } catch (IOException | RuntimeException | NoSuchAlgorithmException malformed) {
            reject(400, "ERR_DRAFT_FILE_TYPE");
        }
        // Input that is not a ZIP or has no entries yields no parts and is rejected as 400.
        if (!sawPart) reject(400, "ERR_DRAFT_FILE_TYPE");
    }

    private static void reject(int status, String code) {
        throw new Violation(status, code);
    }

    public static final class Violation extends RuntimeException {
        public final int status;
        public final String code;

        private Violation(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }
}
