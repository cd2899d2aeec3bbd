package com.eldanix.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Per-file and per-message attachment ceilings for mail composition.
 *
 * <p>Override with {@code layers.mail.attachments.max-file-bytes} /
 * {@code layers.mail.attachments.max-total-bytes} (byte counts).
 *
 * <p>Defaults: {@value #DEFAULT_MAX_FILE_BYTES} per file and
 * {@value #DEFAULT_MAX_TOTAL_BYTES} per message. {@link #HARD_CEILING_BYTES}
 * bounds both settings.
 */
@Component
public class MailAttachmentLimits {

    /** 20 MiB per file. */
    public static final long DEFAULT_MAX_FILE_BYTES = 20L * 1024 * 1024;
    /** 25 MiB combined per message. */
    public static final long DEFAULT_MAX_TOTAL_BYTES = 25L * 1024 * 1024;
    /** Upper bound for either configured limit. */
    static final long HARD_CEILING_BYTES = 100L * 1024 * 1024;

    private final long maxFileBytes;
    private final long maxTotalBytes;

    /**
     * The default strings equal the constants: 20971520 is 20 MiB and 26214400 is 25 MiB.
     */
    public MailAttachmentLimits(
            @Value("${layers.mail.attachments.max-file-bytes:20971520}") long maxFileBytes,
            @Value("${layers.mail.attachments.max-total-bytes:26214400}") long maxTotalBytes) {
        // The per-file limit must lie in (0, 100 MiB]. The total must lie between the per-file
        // limit and 100 MiB, so a single file that fits is never rejected by the total.
        if (maxFileBytes <= 0 || maxFileBytes > HARD_CEILING_BYTES) {
            throw new IllegalArgumentException(
                "layers.mail.attachments.max-file-bytes out of range");
        }
        if (maxTotalBytes < maxFileBytes || maxTotalBytes > HARD_CEILING_BYTES) {
            throw new IllegalArgumentException(
                "layers.mail.attachments.max-total-bytes out of range");
        }
        this.maxFileBytes = maxFileBytes;
        this.maxTotalBytes = maxTotalBytes;
    }

    /** Limits with the default values, for construction without Spring. */
    public static MailAttachmentLimits defaults() {
        return new MailAttachmentLimits(DEFAULT_MAX_FILE_BYTES, DEFAULT_MAX_TOTAL_BYTES);
    }

    /** Per-file ceiling. */
    public long maxFileBytes() {
        return maxFileBytes;
    }

    /** Combined ceiling for one message. */
    public long maxTotalBytes() {
        return maxTotalBytes;
    }

    /**
     * Per-file ceiling for the composer — {@link #maxFileBytes()} minus a 5%
     * reserve for transport overhead.
     */
    public long composeMaxFileBytes() {
        // 5% is taken off with integer division. For example, 20971520 minus 1048576 gives
        // 19922944.
        return maxFileBytes - maxFileBytes / 20L;
    }
}
