/*
 * Plain CRUD repository for outbox cursor rows keyed by a string id.
 */
package com.eldanix.repository;

import com.eldanix.model.LiveKitSseOutboxCursor;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LiveKitSseOutboxCursorRepository extends JpaRepository<LiveKitSseOutboxCursor, String> {
}
