/*
 * Spring Data repository over TalksRoleLog entries keyed by UUID, read newest first per room.
 */
package com.eldanix.talks;

import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/** Журнал ролей Talks — выборка последних записей комнаты. */
@Repository
public interface TalksRoleLogRepository extends JpaRepository<TalksRoleLog, UUID> {

    /**
     * The Pageable caps how many of the newest entries come back, e.g. page size 20 yields at most
     * 20.
     */
    List<TalksRoleLog> findByRoomIdOrderByCreatedAtDesc(UUID roomId, Pageable pageable);
}
