package com.eldanix.recordingretention;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Workspace retention periods, plus the native query that finds recordings past their period.
 */
public interface RecordingRetentionRepository extends JpaRepository<RecordingRetention, UUID> {

    /**
     * Ids of recordings of the workspace that are not deleted and ended before {@code cutoff},
     * oldest first, at most {@code batch}. The workspace is taken from the recording, or else
     * from its room.
     */
    @Query(value = """
            select cast(r.id as varchar) from livekit_recordings r
            left join livekit_rooms m on m.id = r.room_id
            where r.deleted = false
              and r.ended_at is not null
              and r.ended_at < :cutoff
              and coalesce(r.workspace_id, m.workspace_id) = :workspaceId
            order by r.ended_at asc
            limit :batch
            """, nativeQuery = true)
    List<String> expiredRecordingIds(@Param("workspaceId") String workspaceId,
                                     @Param("cutoff") Date cutoff,
                                     @Param("batch") int batch);
}
