/*
 * Spring Data repository for audit chain-state rows, keyed by scope string.
 */
package com.eldanix.audit;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface AuditChainStateRepo extends JpaRepository<AuditChainState, String> {
    /**
     * Reads the scope's row under a pessimistic write lock, so callers in other transactions block
     * on it until the holder's transaction ends. Returns empty when the scope has no row.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from AuditChainState s where s.scope = :scope")
    Optional<AuditChainState> findForUpdate(@Param("scope") String scope);
}
