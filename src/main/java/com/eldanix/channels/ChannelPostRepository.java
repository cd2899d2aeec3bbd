package com.eldanix.channels;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * countByRoomIdAndPublishedAtAfter also counts reserved placeholder rows. This is what lets a
 * reservation hold a slot.
 */
public interface ChannelPostRepository extends JpaRepository<ChannelPost, UUID> {

    /** Сколько постов комнаты опубликовано после даты. */
    long countByRoomIdAndPublishedAtAfter(UUID roomId, Date publishedAt);

    /**
     * Newest first, and the Pageable caps the rows returned. Reserved placeholders match the room
     * too.
     */
    List<ChannelPost> findByRoomIdOrderByPublishedAtDesc(UUID roomId, Pageable page);

    /** Посты комнаты, у которых есть страница. */
    List<ChannelPost> findByRoomIdAndPageIdIsNotNull(UUID roomId);

    /** Первый пост, привязанный к странице. */
    Optional<ChannelPost> findFirstByPageId(UUID pageId);

    /** Посты комнаты с заданными SEO-режимами, опубликованные до даты, от новых к старым. */
    List<ChannelPost> findByRoomIdAndSeoModeInAndPublishedAtBeforeOrderByPublishedAtDesc(
            UUID roomId, Collection<String> seoModes, Date before, Pageable page);
}
