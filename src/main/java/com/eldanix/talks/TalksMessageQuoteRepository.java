/*
 * Spring Data repository for quote rows, keyed by the quoting message's UUID.
 */
package com.eldanix.talks;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TalksMessageQuoteRepository extends JpaRepository<TalksMessageQuote, UUID> {
    /**
     * Returns the quotes of the given messages within one room; ids without a quote add no row.
     */
    List<TalksMessageQuote> findByRoomIdAndMessageIdIn(UUID roomId, Collection<UUID> messageIds);
}
