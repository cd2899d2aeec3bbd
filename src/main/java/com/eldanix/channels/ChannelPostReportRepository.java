package com.eldanix.channels;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Reports have a single UUID id, so one report per user and post is checked with the exists query.
 */
public interface ChannelPostReportRepository extends JpaRepository<ChannelPostReport, UUID> {

    /** Есть ли уже жалоба этого пользователя на пост. */
    boolean existsByMessageIdAndReporterId(UUID messageId, UUID reporterId);
}
