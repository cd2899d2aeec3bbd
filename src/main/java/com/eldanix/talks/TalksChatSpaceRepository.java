package com.eldanix.talks;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * A chat with no applied space is simply absent from the returned list.
 */
@Repository
public interface TalksChatSpaceRepository extends JpaRepository<TalksChatSpace, UUID> {

    /** The applied space for every requested Talks chat in one query. */
    List<TalksChatSpace> findByRoomIdIn(Collection<UUID> roomIds);
}
