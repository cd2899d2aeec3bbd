package com.eldanix.recordingpause;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** CRUD for {@link RecordingSegment} — the segment→root map. */
public interface RecordingSegmentRepository extends JpaRepository<RecordingSegment, UUID> {

    /** Every resumed segment of a root, in ascending ordinal order (capture order). */
    List<RecordingSegment> findByRootRecordingIdOrderByOrdinalAsc(UUID rootRecordingId);

    /** The segment row for a given segment id, if it is one — used to resolve root/segment. */
    Optional<RecordingSegment> findBySegmentRecordingId(UUID segmentRecordingId);
}
