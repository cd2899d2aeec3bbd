package com.eldanix.aigate;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Access to the internal credits ledger. */
public interface AiLedgerEntryRepository extends JpaRepository<AiLedgerEntry, UUID> {

    /**
     * No ordering is requested, so callers must not rely on the order of the returned entries.
     */
    List<AiLedgerEntry> findByOperationId(UUID operationId);

    /**
     * Derived balance of one account: credits minus debits, optionally
     * restricted to one account reference.
     */
    @Query("select coalesce(sum(case when e.direction = 'CREDIT' then e.amountMicroUsd else -e.amountMicroUsd end), 0) "
            + "from AiLedgerEntry e where e.account = :account and (:ref is null or e.accountRef = :ref)")
    long balanceOf(@Param("account") String account, @Param("ref") UUID ref);

    /** Sum of all debit entries across the ledger. */
    @Query("select coalesce(sum(case when e.direction = 'DEBIT' then e.amountMicroUsd else 0 end), 0) from AiLedgerEntry e")
    long totalDebit();

    /**
     * The counterpart of totalDebit. On an empty ledger, both return 0 through coalesce rather
     * than null.
     */
    @Query("select coalesce(sum(case when e.direction = 'CREDIT' then e.amountMicroUsd else 0 end), 0) from AiLedgerEntry e")
    long totalCredit();

    /** The 200 most recent entries across all accounts, newest first. */
    List<AiLedgerEntry> findTop200ByOrderByCreatedAtDesc();

    /**
     * Entries of one account whose effective time lies within the given range,
     * both bounds inclusive.
     */
    List<AiLedgerEntry> findByAccountAndEffectiveAtBetween(String account, Date effectiveFrom, Date effectiveTo);
}
