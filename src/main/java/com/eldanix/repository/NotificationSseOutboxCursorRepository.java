/*
 * Stores NotificationSseOutboxCursor rows keyed by a String id, using only the inherited JPA
 * repository operations.
 */
package com.eldanix.repository;

import com.eldanix.model.NotificationSseOutboxCursor;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NotificationSseOutboxCursorRepository extends JpaRepository<NotificationSseOutboxCursor, String> {
}
