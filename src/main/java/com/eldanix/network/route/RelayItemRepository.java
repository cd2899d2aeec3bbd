package com.eldanix.network.route;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Доступ к записям очереди ретрансляции: выборка для цикла пересылки, поиск по ID конверта и
 * выборка просроченных записей.
 */
public interface RelayItemRepository extends JpaRepository<RelayItem, UUID> {

    /**
     * The envelope_id column is not unique. If two rows share one id, this single-result query
     * throws instead of returning one of them.
     */
    Optional<RelayItem> findByEnvelopeId(UUID envelopeId);

    /**
     * Записи для пересылки:
     * {@code forwardStatus IN (statuses) AND nextForwardAt < now}.
     */
    List<RelayItem> findByForwardStatusInAndNextForwardAtBefore(
            List<String> statuses, Date now);

    /** Записи с истёкшим сроком хранения. */
    List<RelayItem> findByExpiresAtBefore(Date now);
}
