/*
 * Spring Data repository for member titles: single rows load by a room-and-user Key, and the room
 * query is derived from the method name.
 */
package com.eldanix.talks;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TalksMemberTitleRepository
        extends JpaRepository<TalksMemberTitle, TalksMemberTitle.Key> {

    /** Every title assigned in this room. */
    List<TalksMemberTitle> findByRoomId(UUID roomId);
}
