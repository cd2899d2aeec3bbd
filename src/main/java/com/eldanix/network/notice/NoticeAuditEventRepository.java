package com.eldanix.network.notice;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Persistence for {@link NoticeAuditEvent}. The journal is read most-recent-first.
 */
public interface NoticeAuditEventRepository extends JpaRepository<NoticeAuditEvent, UUID> {

    /** The most recent lifecycle events, newest first. */
    List<NoticeAuditEvent> findAllByOrderByCreatedAtDesc(Pageable pageable);
}
