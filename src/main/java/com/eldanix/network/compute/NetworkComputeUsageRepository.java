package com.eldanix.network.compute;

import jakarta.persistence.LockModeType;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

public interface NetworkComputeUsageRepository extends JpaRepository<NetworkComputeUsage, UUID> {

    /**
     * Returns an empty Optional when the node has no row yet for that kind and day. The row is locked
     * until the caller's transaction ends, and the oldest one is taken should two jobs have made a
     * row each.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<NetworkComputeUsage> findFirstByNodeIdAndKindAndUsageDayOrderByCreatedAtAsc(String nodeId, String kind, LocalDate usageDay);

    /**
     * The since day is inclusive, and rows come back newest day first.
     */
    List<NetworkComputeUsage> findByUsageDayGreaterThanEqualOrderByUsageDayDesc(LocalDate since);

    List<NetworkComputeUsage> findByNodeIdOrderByUsageDayDesc(String nodeId);
}
