/*
 * Spring Data repository for scheduled messages keyed by UUID. Its derived queries list an
 * author's messages in the given states, earliest sendAt first.
 */
package com.eldanix.talks;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository public interface TalksScheduledMessageRepository
        extends JpaRepository<TalksScheduledMessage, UUID> {

    List<TalksScheduledMessage> findByAuthorIdAndStateInOrderBySendAtAsc(
            UUID authorId, Collection<String> states);

    /**
     * The same query limited to one room, matching the author, room and state index.
     */
    List<TalksScheduledMessage> findByAuthorIdAndRoomIdAndStateInOrderBySendAtAsc(
            UUID authorId, UUID roomId, Collection<String> states);
}
