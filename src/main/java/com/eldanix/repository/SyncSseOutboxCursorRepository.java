/*
 * Plain CRUD access to outbox cursor records keyed by a string identifier.
 */
package com.eldanix.repository;

import com.eldanix.model.SyncSseOutboxCursor;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SyncSseOutboxCursorRepository extends JpaRepository<SyncSseOutboxCursor, String> {
}
