package com.eldanix.loopmail;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Keyed by user UUID. Each save replaces that user's single watermark row.
 */
public interface MentionMailDigestRepository extends JpaRepository<MentionMailDigest, UUID> {
}
