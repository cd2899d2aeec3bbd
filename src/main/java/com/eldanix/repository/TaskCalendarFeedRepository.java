/*
 * Finds calendar feed records by user or by token. The token lookups skip revoked feeds, while
 * existsByToken checks every row, revoked ones included.
 */
package com.eldanix.repository;

import com.eldanix.model.TaskCalendarFeed;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TaskCalendarFeedRepository extends JpaRepository<TaskCalendarFeed, UUID> {

    Optional<TaskCalendarFeed> findByUserId(UUID userId);

    Optional<TaskCalendarFeed> findByUserIdAndTokenAndRevokedAtIsNull(UUID userId, String token);

    Optional<TaskCalendarFeed> findByTokenAndRevokedAtIsNull(String token);

    boolean existsByToken(String token);
}
