package com.eldanix.talks;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * HiddenAtAfter is a strict comparison, so rows whose hiddenAt equals since are not returned. Both
 * queries return an empty list when nothing matches.
 */
@Repository
public interface TalksMessageHiddenRepository
        extends JpaRepository<TalksMessageHidden, TalksMessageHidden.Key> {

    /**
     * All hidden rows for (user, room), oldest first.
     */
    List<TalksMessageHidden> findByUserIdAndRoomIdOrderByHiddenAtAsc(UUID userId, UUID roomId);

    /**
     * Hidden rows for (user, room) added after the given time, oldest first.
     */
    List<TalksMessageHidden> findByUserIdAndRoomIdAndHiddenAtAfterOrderByHiddenAtAsc(
            UUID userId, UUID roomId, Date since);
}
