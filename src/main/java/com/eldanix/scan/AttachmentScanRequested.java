/*
 * Carries everything a deferred scan needs, including the raw file bytes.
 */
package com.eldanix.scan;

import java.util.UUID;

public record AttachmentScanRequested(UUID attachmentId, UUID versionId, UUID actorId, long contentVersion, byte[] bytes, String fileName) {}
