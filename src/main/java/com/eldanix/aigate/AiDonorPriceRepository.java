package com.eldanix.aigate;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Date lookups return one row. With several rows on the same effective_on, the single-date query
 * cannot pick one.
 */
public interface AiDonorPriceRepository extends JpaRepository<AiDonorPrice, UUID> {

    /** Действующий на дату тариф — строка с самой поздней датой не позже указанной. */
    Optional<AiDonorPrice> findFirstByEffectiveOnLessThanEqualOrderByEffectiveOnDesc(LocalDate today);

    /** Тариф, уже назначенный на указанную дату. */
    Optional<AiDonorPrice> findByEffectiveOn(LocalDate date);

    /** Журнал тарифа: новые даты первыми. */
    List<AiDonorPrice> findAllByOrderByEffectiveOnDesc();
}
