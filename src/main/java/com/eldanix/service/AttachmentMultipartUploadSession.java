/*
 * Immutable snapshot of one row of a resumable multipart upload, keyed by attachment id.
 */
package com.eldanix.service;

import java.util.UUID;

public record AttachmentMultipartUploadSession(
    UUID attachmentId,
    String uploadId,
    String objectKey,
    long uploadedBytes,
    int nextPartNumber,
    long totalBytes,
    String contentType,
    long createdAtMs,
    long updatedAtMs) {}
