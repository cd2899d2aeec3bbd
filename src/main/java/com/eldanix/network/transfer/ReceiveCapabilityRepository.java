package com.eldanix.network.transfer;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * With maxUses 3 and usedCount 2, a claim sets usedCount to 3 and status to USED. The next claim
 * matches no row and returns 0.
 */
public interface ReceiveCapabilityRepository extends JpaRepository<ReceiveCapability, UUID> {

    /**
     * code_hash carries a unique index, so at most one row matches a given hash.
     */
    Optional<ReceiveCapability> findByCodeHash(String codeHash);

    /**
     * Newest codes come first.
     */
    List<ReceiveCapability> findAllByOrderByCreatedAtDesc();

    /**
     * Atomically consume one use. The multi-use budget is enforced by THIS
     * conditional UPDATE — read-check-then-increment in Java would let two
     * concurrent claims both observe remaining budget and both succeed. Returns
     * 1 when this caller took a use (the status turns USED on the last one);
     * 0 means the code is not ACTIVE or has no budget left.
     */
    @Modifying
    @Query("UPDATE ReceiveCapability c SET c.usedCount = c.usedCount + 1, "
            + "    c.status = CASE WHEN c.usedCount + 1 >= c.maxUses THEN 'USED' ELSE c.status END "
            + "WHERE c.id = :id "
            + "  AND c.status = 'ACTIVE' "
            + "  AND c.usedCount < c.maxUses")
    int claimOneUse(@Param("id") UUID id);
}
