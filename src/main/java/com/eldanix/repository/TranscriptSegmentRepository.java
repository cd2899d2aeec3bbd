/*
 * Returns the segments of one transcript revision sorted by ordinal, lowest first.
 */
package com.eldanix.repository;

import com.eldanix.model.TranscriptSegment;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TranscriptSegmentRepository extends JpaRepository<TranscriptSegment, UUID> {
    List<TranscriptSegment> findByRevisionIdOrderByOrdinalAsc(UUID revisionId);
}
