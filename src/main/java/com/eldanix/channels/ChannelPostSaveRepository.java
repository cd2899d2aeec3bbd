/*
 * Save queries that handle a whole batch of message ids in one statement: a count of distinct
 * savers per post, and the posts from a batch that one user has saved.
 */
package com.eldanix.channels;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ChannelPostSaveRepository extends JpaRepository<ChannelPostSave, ChannelPostSave.Key> {

    /** Число людей, сохранивших каждый пост, одним запросом. */
    @Query("select s.messageId as messageId, count(distinct s.userId) as total from ChannelPostSave s "
            + "where s.messageId in :messageIds group by s.messageId")
    List<PostSaveCount> countPeopleByMessageIds(@Param("messageIds") Collection<UUID> messageIds);

    /**
     * distinct collapses repeated rows for the same user and post into a single id, and posts the
     * user has not saved are simply absent from the result.
     */
    @Query("select distinct s.messageId from ChannelPostSave s where s.userId = :userId "
            + "and s.messageId in :messageIds")
    List<UUID> findSavedMessageIds(@Param("userId") UUID userId,
                                   @Param("messageIds") Collection<UUID> messageIds);

    /** Строка счёта: пост и число сохранивших его людей. */
    interface PostSaveCount {
        /**
         * The getter names match the query aliases messageId and total, and Spring Data fills this
         * projection by those aliases.
         */
        UUID getMessageId();
        long getTotal();
    }
}
