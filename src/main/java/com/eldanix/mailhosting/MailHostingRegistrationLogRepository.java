package com.eldanix.mailhosting;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Репозиторий журнала регистраций.
 */
public interface MailHostingRegistrationLogRepository extends JpaRepository<MailHostingRegistrationLog, UUID> {

    /**
     * Сколько записей с данного IP с одним из заданных исходов создано после {@code since}.
     */
    long countByClientIpAndOutcomeInAndCreatedAtAfter(String clientIp,
                                                      Collection<MailHostingRegistrationLog.Outcome> outcomes,
                                                      Date since);

    /** Записи журнала, свежие первыми. */
    List<MailHostingRegistrationLog> findAllByOrderByCreatedAtDesc(org.springframework.data.domain.Pageable pageable);
}
