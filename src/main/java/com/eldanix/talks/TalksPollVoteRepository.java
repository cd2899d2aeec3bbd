package com.eldanix.talks;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/** Голоса в опросах Talks (PK составной). */
@Repository
public interface TalksPollVoteRepository extends JpaRepository<TalksPollVote, TalksPollVote.Key> {

    /** Все голоса пользователя в опросе. */
    List<TalksPollVote> findByMessageIdAndUserId(UUID messageId, UUID userId);

    /** Голоса пользователя сразу по набору опросов. */
    List<TalksPollVote> findByMessageIdInAndUserId(Collection<UUID> messageIds, UUID userId);

    /**
     * Снять все голоса пользователя в опросе. Bulk JPQL-delete; возвращает число удалённых
     * строк.
     */
    @Modifying
    @Query("delete from TalksPollVote v where v.messageId = :messageId and v.userId = :userId")
    int deleteMine(@Param("messageId") UUID messageId, @Param("userId") UUID userId);
}
