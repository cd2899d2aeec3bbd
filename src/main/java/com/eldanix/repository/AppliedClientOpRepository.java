package com.eldanix.repository;

import com.eldanix.model.AppliedClientOp;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ledger of client operations already applied on the server, keyed by
 * (userId, deviceId, clientOpId).
 */
public interface AppliedClientOpRepository extends JpaRepository<AppliedClientOp, UUID> {

    /**
     * Idempotency probe for one user's device operation.
     */
    boolean existsByUserIdAndDeviceIdAndClientOpId(UUID userId, UUID deviceId, String clientOpId);

    /**
     * Probe for ledger rows that carry {@code user_id IS NULL}.
     */
    boolean existsByUserIdIsNullAndDeviceIdAndClientOpId(UUID deviceId, String clientOpId);

    /**
     * Original probe, scoped by deviceId alone.
     */
    @Deprecated
    boolean existsByDeviceIdAndClientOpId(UUID deviceId, String clientOpId);

    /**
     * Ledger rows of a device applied before the given time.
     */
    java.util.List<AppliedClientOp> findByDeviceIdAndAppliedAtBefore(
            UUID deviceId, java.util.Date cutOffBefore);

    /**
     * Prune. Deletes ledger rows applied before the cutoff and returns
     * the number of rows removed.
     */
    @Transactional
    long deleteByAppliedAtBefore(java.util.Date cutOffBefore);
}
