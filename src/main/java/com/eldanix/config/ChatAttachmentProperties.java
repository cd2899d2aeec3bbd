/*
 * Binds per-message attachment limits from configuration, rejects negative values in the setters,
 * and treats zero as "no cap" in every check. Callers pass a running count or byte total to
 * exceedsCountLimit or exceedsByteLimit. isPreMessageUpload separately classifies parent types,
 * and asContract exposes both raw limits.
 */
package com.eldanix.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Chat message attachment limits.
 * Two dimensions are enforced independently:
 * <ul>
 *   <li>{@code maxAttachmentsPerMessage} — 0 = unlimited, else count cap per message</li>
 *   <li>{@code maxBytesPerMessage} — 0 = unlimited, else total bytes cap per message</li>
 * </ul>
 */
@Component
@ConfigurationProperties(prefix = "layers.chat.attachments")
public class ChatAttachmentProperties {

    /**
     * With this default a message may carry up to ten attachments, and the eleventh exceeds the
     * cap.
     */
    public static final int DEFAULT_MAX_ATTACHMENTS_PER_MESSAGE = 10;
    /** 0 = no total-bytes cap (default). */
    public static final long DEFAULT_MAX_BYTES_PER_MESSAGE = 0L;

    private int maxAttachmentsPerMessage = DEFAULT_MAX_ATTACHMENTS_PER_MESSAGE;
    private long maxBytesPerMessage = DEFAULT_MAX_BYTES_PER_MESSAGE;

    public int getMaxAttachmentsPerMessage() {
        return maxAttachmentsPerMessage;
    }

    public void setMaxAttachmentsPerMessage(int maxAttachmentsPerMessage) {
        // A negative configured value throws here, so binding the properties fails instead of
        // storing a value that the zero-means-unlimited checks would misread.
        if (maxAttachmentsPerMessage < 0) {
            throw new IllegalArgumentException("maxAttachmentsPerMessage must be >= 0");
        }
        this.maxAttachmentsPerMessage = maxAttachmentsPerMessage;
    }

    public long getMaxBytesPerMessage() {
        return maxBytesPerMessage;
    }

    public void setMaxBytesPerMessage(long maxBytesPerMessage) {
        if (maxBytesPerMessage < 0) {
            throw new IllegalArgumentException("maxBytesPerMessage must be >= 0");
        }
        this.maxBytesPerMessage = maxBytesPerMessage;
    }

    public boolean isUnlimitedBytes() {
        return maxBytesPerMessage == 0L;
    }

    public boolean isUnlimitedCount() {
        return maxAttachmentsPerMessage == 0;
    }

    /**
     * The comparison is strict: with a cap of 10, a count of 10 passes and 11 exceeds, while a cap
     * of 0 makes every count pass.
     */
    public boolean exceedsCountLimit(int count) {
        return !isUnlimitedCount() && count > maxAttachmentsPerMessage;
    }

    /** Whether the parent type marks an upload made before the message is sent. */
    public boolean isPreMessageUpload(String parentType) {
        if (parentType == null) {
            return false;
        }
        // Trimming and upper-casing with Locale.ROOT lets " chatMessage " match, and keeps the
        // default locale's case rules from changing the result.
        return switch (parentType.trim().toUpperCase(Locale.ROOT)) {
            case "USER", "NONE", "CHATMESSAGE" -> true;
            default -> false;
        };
    }

    public boolean exceedsByteLimit(long bytes) {
        return !isUnlimitedBytes() && bytes > maxBytesPerMessage;
    }

    public String byteLimitMessage() {
        return "Total attachment size exceeds " + displayBytes(maxBytesPerMessage) + " per message";
    }

    /**
     * The insertion-ordered map keeps the two keys in a fixed order, and both values are raw, so 0
     * still means unlimited to whoever reads the map.
     */
    public Map<String, Object> asContract() {
        Map<String, Object> contract = new LinkedHashMap<>();
        contract.put("maxAttachmentsPerMessage", maxAttachmentsPerMessage);
        contract.put("maxBytesPerMessage", maxBytesPerMessage);
        return contract;
    }

    /**
     * Exact multiples of 1024 * 1024 print as megabytes and anything else as raw bytes, for
     * example 5242880 gives "5MB" and 5000000 gives "5000000 bytes".
     */
    private static String displayBytes(long bytes) {
        long mb = 1024 * 1024;
        if (bytes % mb == 0) {
            return (bytes / mb) + "MB";
        }
        return bytes + " bytes";
    }
}
