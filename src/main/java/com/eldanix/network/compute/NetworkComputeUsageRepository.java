package com.eldanix.network.compute;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NetworkComputeUsageRepository extends JpaRepository<NetworkComputeUsage, UUID> {

    /**
     * Returns an empty Optional when the node has no row yet for that kind and day.
     */
    Optional<NetworkComputeUsage> findByNodeIdAndKindAndUsageDay(String nodeId, String kind, LocalDate usageDay);

    /**
     * The since day is inclusive, and rows come back newest day first.
     */
    List<NetworkComputeUsage> findByUsageDayGreaterThanEqualOrderByUsageDayDesc(LocalDate since);

    List<NetworkComputeUsage> findByNodeIdOrderByUsageDayDesc(String nodeId);
}
