/*
 * Spring Data repository for polls keyed by message UUID, with derived queries used by the poll
 * service.
 */
package com.eldanix.talks;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TalksPollRepository extends JpaRepository<TalksPoll, UUID> {
  List<TalksPoll> findByRoomIdAndMessageIdIn(UUID roomId, Collection<UUID> messageIds);

  /**
   * Returns at most 100 open polls whose closesAt is at or before now; closeExpired sets closedAt
   * on each, so repeated calls work through a larger backlog.
   */
  List<TalksPoll> findTop100ByClosedAtIsNullAndClosesAtLessThanEqual(Date now);
}
