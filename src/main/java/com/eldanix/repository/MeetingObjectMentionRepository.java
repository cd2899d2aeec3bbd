/*
 * Spring Data JPA repository for MeetingObjectMention rows, queried per meeting, per occurrence
 * key, or per target object and state.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingObjectMention;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingObjectMentionRepository extends JpaRepository<MeetingObjectMention, UUID> {
    List<MeetingObjectMention> findBySourceAttachmentIdOrderByStartMsAsc(UUID sourceAttachmentId);
    List<MeetingObjectMention> findByOccurrenceKey(UUID occurrenceKey);
    List<MeetingObjectMention> findByObjectTypeAndObjectIdAndStateOrderByStartMsAsc(
            String objectType, UUID objectId, String state);
    /**
     * Batch form over several object ids in one IN query; unlike the single-object query, it
     * applies no ordering to the rows.
     */
    List<MeetingObjectMention> findByObjectTypeAndObjectIdInAndState(
            String objectType, Collection<UUID> objectIds, String state);
}
