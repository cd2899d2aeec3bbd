/*
 * Ledger-entry repository with one JPQL aggregate: the total amountMicroUsd of DEBIT rows of one
 * operation type created at or after a given moment.
 */
package com.eldanix.ai.registry;

import com.eldanix.aigate.AiLedgerEntry;

import java.util.Date;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Сумма дебетов по виду операции начиная с заданного момента.
 */
public interface AiLedgerRowsRepository extends JpaRepository<AiLedgerEntry, UUID> {

    /**
     * With no matching rows, sum yields null; coalesce turns that into 0 so the primitive long
     * return type never receives null.
     */
    @Query("select coalesce(sum(e.amountMicroUsd), 0) from AiLedgerEntry e"
            + " where e.direction = 'DEBIT' and e.operationType = :operationType and e.createdAt >= :since")
    long debitSince(@Param("operationType") String operationType, @Param("since") Date since);
}
