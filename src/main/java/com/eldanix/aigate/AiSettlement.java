/*
 * Drives the AI gate's donor settlement through ledger postings. Closing a past date range records
 * usage totals and a checksum in a period, and confirming a closed period moves its donor gross
 * from DONOR_PENDING to DONOR_PAYABLE. A withdrawal request moves its amount from DONOR_PAYABLE to
 * DONOR_RESERVED on submit, reverses that entry on release, and moves it from DONOR_RESERVED to
 * EXTERNAL when paid. Balances are read back from the ledger, not stored here. Periods go from new
 * or OPEN to CLOSED, then to CONFIRMED or DISPUTED. Requests go from SUBMITTED or UNDER_REVIEW to
 * APPROVED to PAID, and release is allowed from any status except PAID.
 */
package com.eldanix.aigate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Сверка и выплаты ИИ-гейта.
 *
 * <p>Период закрывается только по завершении. Подтверждённый период
 * превращает «ожидается» в «к выплате», и только тогда сумма становится
 * доступной к выводу.
 *
 * <p>Пока заявка в работе, её сумма зарезервирована. Проверка остатка
 * и резерв выполняются вместе — в одной транзакции.
 */
@Service
public class AiSettlement {

    private static final Logger log = LoggerFactory.getLogger(AiSettlement.class);

    private final AiSettlementPeriodRepository periods;
    private final AiWithdrawalRequestRepository withdrawals;
    private final AiGateUsageRepository usages;
    private final AiLedger ledger;
    /**
     * The counter is seeded with the current epoch milliseconds mod 100000 and lives in memory for
     * each instance, so the first request number suffix falls between 1 and 100000 and is reseeded
     * on restart.
     */
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis() % 100_000);
    /**
     * The lock is held from the balance check until the surrounding transaction completes; see
     * submit.
     */
    private final ReentrantLock submitLock = new ReentrantLock();

    public AiSettlement(AiSettlementPeriodRepository periods,
                        AiWithdrawalRequestRepository withdrawals,
                        AiGateUsageRepository usages,
                        AiLedger ledger) {
        this.periods = periods;
        this.withdrawals = withdrawals;
        this.usages = usages;
        this.ledger = ledger;
    }

    public long pendingIncome() {
        // All three balance queries pass null as the second argument, the same null used on every
        // leg this class posts.
        return ledger.balanceOf("DONOR_PENDING", null);
    }

    /** Незарезервированный остаток: суммы поданных заявок уже вычтены. */
    public long availableForWithdrawal() {
        return ledger.balanceOf("DONOR_PAYABLE", null);
    }

    public long reserved() {
        return ledger.balanceOf("DONOR_RESERVED", null);
    }

    // ---- periods --------------------------------------------------------

    /** Закрыть период по итогам использования за его даты. Уже закрытый
     *  период повторно не закрывается. */
    @Transactional
    public AiSettlementPeriod closePeriod(LocalDate dateFrom, LocalDate dateTo) {
        // Both ends are inclusive dates, so a one-day period has dateFrom equal to dateTo.
        if (dateFrom == null || dateTo == null || dateTo.isBefore(dateFrom)) {
            throw new IllegalArgumentException("Границы периода заданы неверно");
        }
        // dateTo must be strictly before today in the JVM default time zone, so a period ending
        // today is rejected until the next day.
        if (!dateTo.isBefore(LocalDate.now())) {
            throw new IllegalArgumentException("Период можно закрыть только после его окончания");
        }
        // A new period is created when no period has exactly these bounds. An existing period can
        // be closed only while OPEN, so CLOSED, CONFIRMED and DISPUTED periods throw.
        AiSettlementPeriod period = periods.findByDateFromAndDateTo(dateFrom, dateTo)
                .orElseGet(AiSettlementPeriod::new);
        if (period.getId() == null) {
            period.setId(UUID.randomUUID());
            period.setDateFrom(dateFrom);
            period.setDateTo(dateTo);
            period.setCreatedAt(new Date());
        } else if (!"OPEN".equals(period.getStatus())) {
            throw new IllegalStateException("Этот период уже закрыт");
        }

        // The bounds passed are midnight UTC of dateFrom and midnight UTC of the day after dateTo,
        // so 1 to 31 March is queried from 1 March 00:00 to 1 April 00:00.
        Object[] totals = usages.totalsBetween(
                Date.from(dateFrom.atStartOfDay().toInstant(ZoneOffset.UTC)),
                Date.from(dateTo.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)));
        // The query may return the aggregate row wrapped in a single-element array.
        Object[] counts = totals != null && totals.length == 1 && totals[0] instanceof Object[] nested
                ? nested : totals;
        // The indexes follow the aggregate's column order: tokens, donor gross, markup, acceptor
        // debit, then event count. Any missing or non-numeric column counts as 0.
        long tokens = asLong(counts, 0);
        long donorGross = asLong(counts, 1);
        long markup = asLong(counts, 2);
        long acceptorDebit = asLong(counts, 3);
        long events = asLong(counts, 4);

        period.setUsageTokens(tokens);
        period.setDonorGrossMicroUsd(donorGross);
        period.setMarkupMicroUsd(markup);
        period.setAcceptorDebitMicroUsd(acceptorDebit);
        period.setCurrency("USD");
        period.setStatus("CLOSED");
        // The event count is kept only inside the checksum; no period field here stores it.
        period.setChecksum(checksumOf(events, tokens, donorGross, markup, acceptorDebit));
        period.setClosedAt(new Date());
        log.info("ai-gate: период {}–{} закрыт: {} операций, {} токенов, доход {} мкд, наценка {} мкд",
                dateFrom, dateTo, events, tokens, donorGross, markup);
        return periods.save(period);
    }

    /** Подтвердить сверку: {@code DONOR_PENDING → DONOR_PAYABLE}. Проводится в главной книге. */
    @Transactional
    public AiSettlementPeriod confirm(UUID periodId, String confirmedBy) {
        AiSettlementPeriod period = periods.findById(periodId)
                .orElseThrow(() -> new IllegalArgumentException("Периода нет"));
        // Confirming twice returns the period unchanged, so a retried call cannot post the
        // transfer a second time.
        if ("CONFIRMED".equals(period.getStatus())) {
            return period;
        }
        if (!"CLOSED".equals(period.getStatus())) {
            throw new IllegalStateException("Подтвердить можно только закрытый период");
        }
        long value = period.getDonorGrossMicroUsd() == null ? 0 : period.getDonorGrossMicroUsd();
        // A null, zero or negative gross skips the ledger entry, but the period still becomes
        // CONFIRMED.
        if (value > 0) {
            ledger.post("SETTLEMENT", "SETTLEMENT_PERIOD", period.getId(), List.of(
                    AiLedger.Leg.debit("DONOR_PENDING", null, value),
                    AiLedger.Leg.credit("DONOR_PAYABLE", null, value)));
        }
        period.setStatus("CONFIRMED");
        period.setConfirmedAt(new Date());
        period.setConfirmedBy(confirmedBy);
        return periods.save(period);
    }

    /** Оспорить сверку. Оспоренный период нельзя подтвердить. */
    @Transactional
    public AiSettlementPeriod dispute(UUID periodId, String reason) {
        AiSettlementPeriod period = periods.findById(periodId)
                .orElseThrow(() -> new IllegalArgumentException("Периода нет"));
        // Any status other than CONFIRMED can be disputed, including OPEN and DISPUTED. The reason
        // is only logged; this code does not store it on the period.
        if ("CONFIRMED".equals(period.getStatus())) {
            throw new IllegalStateException("Подтверждённый период не оспаривается — нужна корректировка");
        }
        period.setStatus("DISPUTED");
        log.info("ai-gate: период {}–{} оспорен: {}", period.getDateFrom(), period.getDateTo(), reason);
        return periods.save(period);
    }

    // ---- withdrawals ----------------------------------------------------

    /** Подать заявку и сразу зарезервировать сумму. */
    @Transactional
    public synchronized AiWithdrawalRequest submit(long amount, String cardHolder,
                                                   String cardMasked, String bank, String requestedBy) {
        // Zero and negative amounts are rejected before the lock is taken.
        if (amount <= 0) {
            throw new IllegalArgumentException("Сумма должна быть больше нуля");
        }
        // The method is synchronized, and inside a transaction the lock below is held until that
        // transaction completes, so that, within this instance, two submissions cannot both
        // pass the balance check before either reserve is committed.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            submitLock.lock();
            // afterCompletion runs after both commit and rollback, so a failed reservation still
            // releases the lock.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    submitLock.unlock();
                }
            });
        }
        long payable = availableForWithdrawal();
        // Because the check and the reserve posting happen under the same lock, an amount equal to
        // the whole payable balance passes and leaves that balance at 0.
        if (amount > payable) {
            throw new IllegalArgumentException(
                    "Доступно к выводу " + payable + " мкд, запрошено " + amount);
        }
        AiWithdrawalRequest request = new AiWithdrawalRequest();
        request.setId(UUID.randomUUID());
        // The number is W-, then today's ISO date, then the next counter value.
        request.setRequestNumber("W-" + LocalDate.now() + "-" + counter.incrementAndGet());
        request.setAmountMicroUsd(amount);
        // No fee is charged, so the net amount equals the requested amount.
        request.setFeeMicroUsd(0L);
        request.setNetMicroUsd(amount);
        request.setCurrency("USD");
        request.setBeneficiaryName(cardHolder);
        request.setAccountMasked(cardMasked);
        request.setBankName(bank);
        request.setStatus("SUBMITTED");
        request.setRequestedBy(requestedBy);
        request.setCreatedAt(new Date());
        request.setSubmittedAt(new Date());
        UUID entry = ledger.post("RESERVE", "WITHDRAWAL", request.getId(),
                List.of(AiLedger.Leg.debit("DONOR_PAYABLE", null, amount),
                        AiLedger.Leg.credit("DONOR_RESERVED", null, amount)));
        // The entry id is kept so that release can reverse exactly this reservation.
        request.setReservedEntryId(entry);
        return withdrawals.save(request);
    }

    @Transactional
    public AiWithdrawalRequest approve(UUID id, String by) {
        AiWithdrawalRequest request = required(id);
        if (!List.of("SUBMITTED", "UNDER_REVIEW")
                .contains(request.getStatus())) {
            throw new IllegalStateException("Одобрить можно только поданную заявку");
        }
        // Approval changes only the status and the audit fields; the amount stays in
        // DONOR_RESERVED until markPaid.
        request.setStatus("APPROVED");
        request.setApprovedBy(by);
        request.setApprovedAt(new Date());
        request.setUpdatedAt(new Date());
        return withdrawals.save(request);
    }

    /** Отклонить или отменить. Резерв возвращается в выплачиваемое. */
    @Transactional
    public AiWithdrawalRequest release(UUID id, String status, String reason, String by) {
        AiWithdrawalRequest request = required(id);
        // The status written is whatever the caller passes, and release accepts any current status
        // except PAID, including APPROVED.
        if ("PAID".equals(request.getStatus())) {
            throw new IllegalStateException("Выплаченная заявка не отменяется — нужен возврат");
        }
        if (request.getReservedEntryId() != null) {
            ledger.reverse(request.getReservedEntryId(), "снят резерв заявки " + request.getRequestNumber());
            // Clearing the id after reversing it stops a second release from reversing the same
            // reservation twice.
            request.setReservedEntryId(null);
        }
        request.setStatus(status);
        request.setReasonText(reason);
        request.setReviewedBy(by);
        request.setUpdatedAt(new Date());
        return withdrawals.save(request);
    }

    @Transactional
    public AiWithdrawalRequest markPaid(UUID id, String by) {
        AiWithdrawalRequest request = required(id);
        if (!"APPROVED".equals(request.getStatus())
                && !"PROCESSING".equals(request.getStatus())) {
            throw new IllegalStateException("Выплатить можно только одобренную заявку");
        }
        // The payout moves the full amount, not the net amount, out of DONOR_RESERVED, and the
        // reservation entry id is left set.
        ledger.post("PAYOUT", "WITHDRAWAL", request.getId(), List.of(
                AiLedger.Leg.debit("DONOR_RESERVED", null, request.getAmountMicroUsd()),
                AiLedger.Leg.credit("EXTERNAL", null, request.getAmountMicroUsd())));
        request.setStatus("PAID");
        request.setPaidAt(new Date());
        // An approver already recorded is kept; otherwise the person marking the request paid is
        // also recorded as its approver.
        request.setApprovedBy(request.getApprovedBy() == null ? by : request.getApprovedBy());
        request.setUpdatedAt(new Date());
        return withdrawals.save(request);
    }

    // ---- queries --------------------------------------------------------

    public List<AiSettlementPeriod> allPeriods() {
        // Periods are returned newest first by start date, and withdrawals are returned newest
        // first by creation time.
        return periods.findAllByOrderByDateFromDesc();
    }

    public List<AiWithdrawalRequest> allWithdrawals() {
        return withdrawals.findAllByOrderByCreatedAtDesc();
    }

    private AiWithdrawalRequest required(UUID id) {
        return withdrawals.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Заявки нет"));
    }

    private static long asLong(Object[] row, int index) {
        // Returns 0 for a null row, an index past the end, a null cell or a non-Number cell, so an
        // empty aggregate closes a period with all zeros.
        if (row == null || index >= row.length || row[index] == null) {
            return 0L;
        }
        return row[index] instanceof Number number ? number.longValue() : 0L;
    }

    /** Контрольная сумма сверяемых цифр. */
    static String checksumOf(long events, long tokens, long grossMicro, long markupMicro, long debitMicro) {
        // The figures are joined with colons in a fixed order, for example 3:1500:200:50:250, so
        // changing any figure or swapping two of them changes the hash.
        String plain = events + ":" + tokens + ":" + grossMicro + ":" + markupMicro + ":" + debitMicro;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(plain.getBytes(StandardCharsets.UTF_8));
            // The 64-character hex SHA-256 digest is cut to its first 32 characters, which are the
            // first 16 bytes.
            return HexFormat.of().formatHex(bytes).substring(0, 32);
        } catch (Exception impossible) {
            // SHA-256 is an algorithm every JDK must provide, so this branch is not expected to
            // run.
            throw new IllegalStateException(impossible);
        }
    }

    public Optional<AiSettlementPeriod> periodById(UUID id) {
        // An unknown id returns an empty Optional instead of throwing, unlike confirm and dispute.
        return periods.findById(id);
    }
}
