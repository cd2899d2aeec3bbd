/*
 * Spring Data repository for the per-member chat read state, looked up by its composite
 * room-and-user key.
 */
package com.eldanix.talks;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TalksChatReadStateRepository
    extends JpaRepository<TalksChatReadState, TalksChatReadState.Key> {
  /**
   * Derived query returning one user's rows for the given rooms; rooms with no stored row are
   * simply absent from the list.
   */
  List<TalksChatReadState> findByUserIdAndRoomIdIn(UUID userId, Collection<UUID> roomIds);
}
