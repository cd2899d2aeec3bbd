/*
 * Spring Data repository whose queries are derived from method names over RelocationNotice, keyed
 * by the row id.
 */
package com.eldanix.network.notice;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RelocationNoticeRepository extends JpaRepository<RelocationNotice, UUID> {

    Optional<RelocationNotice> findByNoticeId(UUID noticeId);

    /** 该节点在指定状态下 appliedAt 最新的一条通告。 */
    Optional<RelocationNotice> findFirstByNodeIdAndStatusOrderByAppliedAtDesc(String nodeId, String status);

    /**
     * Every notice with the given status, newest appliedAt first.
     */
    List<RelocationNotice> findByStatusOrderByAppliedAtDesc(String status);
}
