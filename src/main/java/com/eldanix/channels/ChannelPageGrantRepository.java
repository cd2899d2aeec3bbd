/*
 * Derived-query lookups over page grants, keyed by the page-and-user Key: one finds a guest's
 * grants within a channel, the other finds every grant on a page.
 */
package com.eldanix.channels;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ChannelPageGrantRepository extends JpaRepository<ChannelPageGrant, ChannelPageGrant.Key> {

    /** Какие страницы канала выданы гостю. */
    List<ChannelPageGrant> findByRoomIdAndUserId(UUID roomId, UUID userId);

    /** Кому выдана страница. */
    List<ChannelPageGrant> findByPageId(UUID pageId);
}
