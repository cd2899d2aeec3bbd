package com.eldanix.ai.assistant;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AssistantMessageRepository extends JpaRepository<AssistantMessage, UUID> {

    /**
     * There is no id tiebreaker here, so rows created in the same millisecond may come back in any
     * order.
     */
    List<AssistantMessage> findByConversationIdOrderByCreatedAtAsc(UUID conversationId);

    /**
     * History slice bounded by {@code limit}, ordered by {@code (created_at, id)}
     * ascending so multiple rows sharing one millisecond keep a deterministic order.
     */
    List<AssistantMessage> findByConversationIdOrderByCreatedAtAscIdAsc(UUID conversationId,
                                                                        Limit limit);

    /**
     * Polling slice: rows <em>strictly after</em> the {@code (after, afterId)}
     * cursor in {@code (created_at, id)} order. Including the id tiebreaker
     * means a row that lands in the same millisecond as the cursor is never
     * missed.
     */
    @Query("select m from AssistantMessage m where m.conversationId = :conversationId "
            + "and (m.createdAt > :after or (m.createdAt = :after and m.id > :afterId)) "
            + "order by m.createdAt asc, m.id asc")
    List<AssistantMessage> findAfterCursor(@Param("conversationId") UUID conversationId,
                                           @Param("after") Instant after,
                                           @Param("afterId") UUID afterId,
                                           Limit limit);
}
