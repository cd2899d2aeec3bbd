package com.eldanix.talks;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TalksUserDismissedRepository extends JpaRepository<TalksUserDismissed, TalksUserDismissed.Key> {

    /** All of the user's dismissals across the given set of rooms in one query. */
    List<TalksUserDismissed> findByUserIdAndRoomIdIn(UUID userId, Collection<UUID> roomIds);
}
