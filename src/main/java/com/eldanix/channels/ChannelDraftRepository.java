package com.eldanix.channels;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Each update returns the number of rows changed. A 0 means the draft was not in the expected
 * status, so callers must check the count. These are JPQL bulk updates: they skip the persistence
 * context, so an already loaded ChannelDraft keeps stale fields until reloaded.
 */
public interface ChannelDraftRepository extends JpaRepository<ChannelDraft, UUID> {

    /**
     * Scoped to one room, so the same dedupe key in another room names a different draft.
     */
    Optional<ChannelDraft> findByRoomIdAndDedupeKey(UUID roomId, String dedupeKey);

    /** Drafts of a room in the given status, oldest first. */
    List<ChannelDraft> findByRoomIdAndStatusOrderByCreatedAtAsc(UUID roomId, String status);

    /** Compare-and-set status change; 0 rows if the draft is not in {@code from}. */
    @Modifying
    @Query("update ChannelDraft d set d.status = :to where d.id = :id and d.status = :from")
    int transition(@Param("id") UUID id, @Param("from") String from, @Param("to") String to);

    /**
     * Takes the claim (PENDING → PUBLISHING) and stamps its time. Zero rows means the draft was
     * no longer PENDING.
     */
    @Modifying
    @Query("update ChannelDraft d set d.status = 'PUBLISHING', d.claimedAt = :at where d.id = :id and d.status = 'PENDING'")
    int claim(@Param("id") UUID id, @Param("at") Date at);

    /** Returns PUBLISHING drafts claimed before {@code before} to PENDING. */
    @Modifying
    @Query("update ChannelDraft d set d.status = 'PENDING', d.claimedAt = null where d.status = 'PUBLISHING' and d.claimedAt < :before")
    int releaseStale(@Param("before") Date before);

    /** Edits text, page and seo, only while the draft is PENDING. */
    @Modifying
    @Query("update ChannelDraft d set d.text = :text, d.pageJson = :page, d.seoJson = :seo where d.id = :id and d.status = 'PENDING'")
    int editPending(@Param("id") UUID id,
                    @Param("text") String text,
                    @Param("page") String page,
                    @Param("seo") String seo);

    /** Rejects (PENDING → REJECTED) with decided_by/decided_at in the same write. */
    @Modifying
    @Query("update ChannelDraft d set d.status = 'REJECTED', d.decidedBy = :by, d.decidedAt = :at where d.id = :id and d.status = 'PENDING'")
    int rejectPending(@Param("id") UUID id, @Param("by") UUID by, @Param("at") Date at);
}
