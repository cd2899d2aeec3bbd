/*
 * Spring Data repository for poll options whose derived queries load the options of one poll, or
 * of many polls at once, by messageId in ascending position order.
 */
package com.eldanix.talks;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TalksPollOptionRepository extends JpaRepository<TalksPollOption, UUID> {
  List<TalksPollOption> findByMessageIdInOrderByPositionAsc(Collection<UUID> messageIds);

  List<TalksPollOption> findByMessageIdOrderByPositionAsc(UUID messageId);
}
