/*
 * Stores subtitle tracks per source attachment, picks default or earliest tracks, and checks
 * readiness for one attachment or in bulk. A track is ready when it is not disabled, its format
 * equals 'vtt' ignoring case, and its payload contains '-->'. The metadata query returns
 * VideoSubtitleTrackMeta so listings avoid reading the payload.
 */
package com.eldanix.repository;

import com.eldanix.model.VideoSubtitleTrack;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VideoSubtitleTrackRepository extends JpaRepository<VideoSubtitleTrack, UUID> {
    /**
     * True for any track row, whatever its format, payload or disabled flag.
     */
    boolean existsBySourceAttachmentId(UUID sourceAttachmentId);

    /**
     * Counts enabled VTT tracks whose payload contains at least one cue ({@code -->}).
     */
    @Query("""
                select count(t)
                  from VideoSubtitleTrack t
                 where t.sourceAttachmentId = :sourceAttachmentId
                   and t.isDisabled = false
                   and lower(t.format) = 'vtt'
                   and locate('-->', t.payload) > 0
                """)
    long countReadyBySourceAttachmentId(@Param("sourceAttachmentId") UUID sourceAttachmentId);

    /**
     * A track with format VTT whose payload holds 00:00.000 --> 00:01.000 counts, because locate
     * returns a position above 0; an enabled srt track with cues does not.
     */
    default boolean existsReadyBySourceAttachmentId(UUID sourceAttachmentId) {
        return countReadyBySourceAttachmentId(sourceAttachmentId) > 0L;
    }

    /**
     * Full entities, so each payload is loaded; use the Meta query when only fields are needed.
     */
    List<VideoSubtitleTrack> findBySourceAttachmentIdOrderByCreatedAtAsc(UUID sourceAttachmentId);

    /**
     * Lightweight details (no payload) to avoid LOB materialization.
     */
    @Query("""
                select t.id as id,
                       t.lang as lang,
                       t.label as label,
                       t.kind as kind,
                       t.isDefault as isDefault,
                       t.isDisabled as isDisabled,
                       t.format as format
                  from VideoSubtitleTrack t
                 where t.sourceAttachmentId = :sourceAttachmentId
                 order by t.createdAt asc
                """)
    List<VideoSubtitleTrackMeta> findMetaBySourceAttachmentIdOrderByCreatedAtAsc(
            @Param("sourceAttachmentId") UUID sourceAttachmentId);

    /**
     * Earliest-created track among those flagged default; empty when none is flagged.
     */
    Optional<VideoSubtitleTrack> findTopBySourceAttachmentIdAndIsDefaultTrueOrderByCreatedAtAsc(UUID sourceAttachmentId);

    /**
     * Earliest-created track regardless of the default flag or readiness.
     */
    Optional<VideoSubtitleTrack> findTopBySourceAttachmentIdOrderByCreatedAtAsc(UUID sourceAttachmentId);

    Optional<VideoSubtitleTrack> findByIdAndSourceAttachmentId(UUID id, UUID sourceAttachmentId);

    /**
     * Returns every default-flagged track, since nothing here limits the flag to one track per
     * attachment.
     */
    List<VideoSubtitleTrack> findBySourceAttachmentIdAndIsDefaultTrue(UUID sourceAttachmentId);

    /**
     * Bulk readiness check with the same conditions; attachments with no ready track are absent
     * from the set.
     */
    @Query("""
                select distinct t.sourceAttachmentId
                  from VideoSubtitleTrack t
                 where t.sourceAttachmentId in :sourceAttachmentIds
                   and t.isDisabled = false
                   and lower(t.format) = 'vtt'
                   and locate('-->', t.payload) > 0
                """)
    Set<UUID> findReadySourceAttachmentIds(@Param("sourceAttachmentIds") Collection<UUID> sourceAttachmentIds);
}
