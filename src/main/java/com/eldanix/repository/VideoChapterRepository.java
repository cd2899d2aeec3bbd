/*
 * Stores chapters per source attachment and decides whether an attachment has usable chapters, one
 * id at a time or in bulk. A chapter is ready when startSec >= 0 and its title, after trimming, is
 * non-empty.
 */
package com.eldanix.repository;

import com.eldanix.model.VideoChapter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface VideoChapterRepository extends JpaRepository<VideoChapter, UUID> {
    /**
     * True for any chapter row, ready or not.
     */
    boolean existsBySourceAttachmentId(UUID sourceAttachmentId);

    /**
     * Counts chapters with a non-negative start and a non-blank title.
     */
    @Query("""
                select count(c)
                  from VideoChapter c
                 where c.sourceAttachmentId = :sourceAttachmentId
                   and c.startSec >= 0
                   and c.title is not null
                   and length(trim(c.title)) > 0
                """)
    long countReadyBySourceAttachmentId(@Param("sourceAttachmentId") UUID sourceAttachmentId);

    /**
     * Ready means at least one ready chapter; a title of only spaces trims to length 0 and does
     * not count.
     */
    default boolean existsReadyBySourceAttachmentId(UUID sourceAttachmentId) {
        return countReadyBySourceAttachmentId(sourceAttachmentId) > 0L;
    }

    /**
     * Ordered by the idx column, not by startSec.
     */
    List<VideoChapter> findBySourceAttachmentIdOrderByIdxAsc(UUID sourceAttachmentId);

    /**
     * Spring Data derived delete loads the matching chapters and removes them one by one inside
     * the transaction.
     */
    @Transactional
    void deleteBySourceAttachmentId(UUID sourceAttachmentId);

    Optional<VideoChapter> findByIdAndSourceAttachmentId(UUID id, UUID sourceAttachmentId);

    /**
     * Bulk form of the readiness check: returns the given attachment ids that have at least one
     * ready chapter, and omits the rest.
     */
    @Query("""
                select distinct c.sourceAttachmentId
                  from VideoChapter c
                 where c.sourceAttachmentId in :sourceAttachmentIds
                   and c.startSec >= 0
                   and c.title is not null
                   and length(trim(c.title)) > 0
                """)
    Set<UUID> findReadySourceAttachmentIds(@Param("sourceAttachmentIds") Collection<UUID> sourceAttachmentIds);
}
