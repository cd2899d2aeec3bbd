package com.eldanix.attention.repo;

import com.eldanix.attention.model.AttentionBaseline;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * One baseline row per user and workspace. advanceBaselineIfOlder never inserts: with no matching
 * row it also returns 0. A null chainSeq leaves baselineSeq as stored, so the sequence never
 * decreases.
 */
public interface AttentionBaselineRepository extends JpaRepository<AttentionBaseline, UUID> {

    /**
     * advanceBaselineIfOlder clears the persistence context after it runs, so an instance loaded
     * here before the update is detached and stale; re-read it afterwards.
     */
    Optional<AttentionBaseline> findByUserIdAndWorkspaceId(UUID userId, UUID workspaceId);

    /**
     * Atomically advances {@code baselineAt} to {@code now} and {@code baselineSeq} to the larger of
     * its current value and {@code chainSeq}. The row is only touched when the stored
     * {@code baselineAt} is null or older than {@code now}, so the baseline timestamp never goes back.
     *
     * @return rows updated (0 when {@code baselineAt} is already at or past {@code now}).
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("""
            UPDATE AttentionBaseline b
               SET b.baselineAt = :now,
                   b.baselineSeq = CASE
                       WHEN :chainSeq IS NULL THEN b.baselineSeq
                       WHEN b.baselineSeq IS NULL THEN :chainSeq
                       WHEN b.baselineSeq < :chainSeq THEN :chainSeq
                       ELSE b.baselineSeq
                   END
             WHERE b.userId = :userId
               AND b.workspaceId = :workspaceId
               AND (b.baselineAt IS NULL OR b.baselineAt < :now)
            """)
    int advanceBaselineIfOlder(@Param("userId") UUID userId,
                               @Param("workspaceId") UUID workspaceId,
                               @Param("now") Instant now,
                               @Param("chainSeq") Long chainSeq);
}
