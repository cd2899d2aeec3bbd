/*
 * Spring Data repository whose queries are derived from method names. It finds a notice by its
 * notice id, a node's newest notice with a given status, and all notices with a status, newest
 * applied first.
 */
package com.eldanix.network.notice;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TombstoneNoticeRepository extends JpaRepository<TombstoneNotice, UUID> {

    Optional<TombstoneNotice> findByNoticeId(UUID noticeId);

    Optional<TombstoneNotice> findFirstByNodeIdAndStatusOrderByAppliedAtDesc(String nodeId, String status);

    List<TombstoneNotice> findByStatusOrderByAppliedAtDesc(String status);
}
