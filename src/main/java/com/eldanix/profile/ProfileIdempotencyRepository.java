package com.eldanix.profile;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Репозиторий ключей идемпотентности свода профиля.
 *
 * <p>Удаление просроченных записей идёт через bulk-DELETE.
 */
public interface ProfileIdempotencyRepository extends JpaRepository<ProfileIdempotencyRecord, UUID> {

    /**
     * Ищет прежний ответ по ключу идемпотентности (первая подходящая запись).
     *
     * <p>{@code findFirst…} не падает, если на тот же (user, key) оказалось несколько строк.
     */
    Optional<ProfileIdempotencyRecord> findFirstByUserIdAndIdemKey(UUID userId, String idemKey);

    /** Удаление записей старше порога по {@code createdAt}. */
    @Modifying
    @Transactional
    @Query("DELETE FROM ProfileIdempotencyRecord r WHERE r.createdAt < :before")
    int deleteOlderThan(@Param("before") Instant before);
}
