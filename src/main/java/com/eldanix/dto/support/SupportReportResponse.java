/*
 * Carries one support report's identifiers, classification, message context, millisecond
 * timestamps and desktop bundle metadata as a Lombok data class with generated accessors,
 * equality, toString and constructors, plus a delegating constructor for rows read without contact
 * details.
 */
package com.eldanix.dto.support;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Shared shape for support-report rows. The shorter constructor leaves
 * the user contact fields ({@code userName}, {@code userEmail}) null.
 */
@Data
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor
public class SupportReportResponse {

    /**
     * Declaration order fixes the generated all-args constructor's parameter order, so reordering
     * fields changes that signature and the delegation below.
     */
    private UUID id;
    private UUID userId;
    private String userName;
    private String userEmail;
    private UUID workspaceId;
    private UUID pageId;
    private UUID videoId;

    private String category;
    private String severity;
    private String status;

    private String message;
    private String pageUrl;
    private String appVersion;
    private String correlationId;

    /**
     * Boxed Long keeps missing times as null rather than zero.
     */
    private Long createdAtMs;
    private Long updatedAtMs;

    /** Presence flag for the desktop bundle. */
    private boolean desktopBundleAttached;
    /**
     * Primitive flag defaults to false, while these boxed values can stay null when no bundle
     * exists.
     */
    private Long desktopBundleSizeBytes;
    private String desktopBundleSha256;
    private Long desktopBundleUploadedAtMs;

    /**
     * Read shape without contact fields.
     */
    public SupportReportResponse(UUID id, UUID userId, UUID workspaceId, UUID pageId,
                                 UUID videoId, String category, String severity, String status,
                                 String message, String pageUrl, String appVersion,
                                 String correlationId, Long createdAtMs, Long updatedAtMs,
                                 boolean desktopBundleAttached,
                                 Long desktopBundleSizeBytes, String desktopBundleSha256,
                                 Long desktopBundleUploadedAtMs) {
        // Positional delegation with nulls in the third and fourth slots; swapping String fields
        // would still compile silently.
        this(id, userId, null, null, workspaceId, pageId, videoId, category, severity,
            status, message, pageUrl, appVersion, correlationId, createdAtMs, updatedAtMs,
            desktopBundleAttached, desktopBundleSizeBytes, desktopBundleSha256, desktopBundleUploadedAtMs);
    }
}
