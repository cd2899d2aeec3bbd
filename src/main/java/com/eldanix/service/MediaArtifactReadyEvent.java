/*
 * Immutable event pairing a source attachment id with an artifact type.
 */
package com.eldanix.service;

import java.util.UUID;

public record MediaArtifactReadyEvent(UUID sourceAttachmentId, String artifactType) {}
