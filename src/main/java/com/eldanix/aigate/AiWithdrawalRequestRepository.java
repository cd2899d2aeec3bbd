/*
 * Spring Data derives each query below from its method name over withdrawal requests.
 */
package com.eldanix.aigate;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AiWithdrawalRequestRepository extends JpaRepository<AiWithdrawalRequest, UUID> {

    /**
     * Returns empty when no row matches and throws if more than one matches.
     */
    Optional<AiWithdrawalRequest> findByRequestNumber(String requestNumber);

    /**
     * Returns the newest requests first.
     */
    List<AiWithdrawalRequest> findAllByOrderByCreatedAtDesc();

    /**
     * Matches any of the given status strings.
     */
    List<AiWithdrawalRequest> findByStatusIn(List<String> statuses);
}
