/*
 * Repository for a user's meeting bookmarks, skipping soft-deleted rows. The id lookup also
 * requires the user id, so it returns empty when the bookmark belongs to someone else.
 */
package com.eldanix.repository;

import com.eldanix.model.MeetingBookmark;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MeetingBookmarkRepository extends JpaRepository<MeetingBookmark, UUID> {
    List<MeetingBookmark> findByVideoIdAndUserIdAndDeletedFalseOrderByStartMsAsc(UUID videoId, UUID userId);

    Optional<MeetingBookmark> findByIdAndUserIdAndDeletedFalse(UUID id, UUID userId);
}
