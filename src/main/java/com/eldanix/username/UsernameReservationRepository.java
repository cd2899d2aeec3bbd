package com.eldanix.username;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Удержания освободившихся имён. Протухшая строка уже не защищает владельца, так что её удаление
 * не спешно и идёт фоном.
 */
public interface UsernameReservationRepository extends JpaRepository<UsernameReservation, UUID> {

    /** Удержание имени (первое найденное). */
    Optional<UsernameReservation> findFirstByUsernameNormalized(String usernameNormalized);

    /**
     * Удаляет все удержания, истёкшие к {@code now}, одним {@code DELETE}; возвращает число удалённых строк.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM UsernameReservation r WHERE r.heldUntil < :now")
    int deleteExpired(@Param("now") Instant now);
}
