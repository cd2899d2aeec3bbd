/*
 * Spring Data JPA repository for ChannelRoom, keyed by the room's UUID. Most lookups are derived
 * from the method names. lockById takes a pessimistic write lock, so it must run inside a
 * transaction.
 */
package com.eldanix.channels;

import jakarta.persistence.LockModeType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ChannelRoomRepository extends JpaRepository<ChannelRoom, UUID> {

    /** Канал по handle. */
    Optional<ChannelRoom> findByHandle(String handle);

    /**
     * Matches the handle exactly as given; ChannelPublicPosts lowercases with Locale.ROOT before
     * its own lookup by handle.
     */
    boolean existsByHandle(String handle);

    /** Публичные каналы, старые раньше. */
    List<ChannelRoom> findByPublicPreviewTrueOrderByCreatedAtAsc();

    /** Каналы по id комнат. */
    List<ChannelRoom> findByRoomIdIn(Collection<UUID> roomIds);

    /** Канал под блокировкой на запись: параллельные запросы сериализуются. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from ChannelRoom c where c.roomId = :roomId")
    Optional<ChannelRoom> lockById(@Param("roomId") UUID roomId);
}
