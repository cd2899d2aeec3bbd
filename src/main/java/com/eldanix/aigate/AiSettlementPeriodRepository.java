/*
 * Spring Data derives each query from its method name: the period with an exact start and end
 * date, all periods newest start first, or periods with a given status.
 */
package com.eldanix.aigate;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiSettlementPeriodRepository extends JpaRepository<AiSettlementPeriod, UUID> {
    Optional<AiSettlementPeriod> findByDateFromAndDateTo(LocalDate dateFrom, LocalDate dateTo);
    List<AiSettlementPeriod> findAllByOrderByDateFromDesc();
    List<AiSettlementPeriod> findByStatus(String status);
}
