package com.eldanix.carddav;

import java.util.Date;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The update bypasses loaded entities: pending changes are flushed before it and the persistence
 * context is cleared after, so stale copies are not reused.
 */
@Repository
public interface CardDavSetupTokenRepository extends JpaRepository<CardDavSetupToken, String> {

    /**
     * Burns a token and drops its profile in one statement — the statement is
     * the double-spend guard: only the first call flips {@code usedAt} from
     * null to non-null, and a lost race changes zero rows.
     *
     * @return rows updated — 1 for the winner, 0 for every later attempt
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("UPDATE CardDavSetupToken t SET t.usedAt = :now, t.profile = null"
            + " WHERE t.token = :token AND t.usedAt IS NULL AND t.expiresAt > :now")
    int consume(@Param("token") String token, @Param("now") Date now);
}
