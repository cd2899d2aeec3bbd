/*
 * Spring Data JPA repository for Appointment rows keyed by UUID, used for slot-conflict checks,
 * hold limits, the reminder scan, per-workspace reporting counts and cleanup of expired holds.
 * Statuses are matched as fixed string literals, and the windowed @Query counts treat the range as
 * half-open on startAt, so adjacent windows never count one appointment twice. The two release
 * queries cancel HELD rows whose holdExpiresAt is before now in one bulk UPDATE that also clears
 * slotKey and stamps cancelledAt and updatedAt. As @Modifying bulk statements, they return the
 * changed row count and do not touch entities already loaded in the persistence context.
 */
package com.eldanix.booking;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * findOccupying uses half-open intervals: a row occupies [from, to) only if it starts before to
 * and ends after from, so an existing 10:00–11:00 appointment is not returned for an 11:00–12:00
 * query, because endAt > from fails when both are 11:00.
 */
public interface AppointmentRepository extends JpaRepository<Appointment, UUID> {

    /** Неотменённые записи сотрудников, пересекающие интервал, в порядке начала. */
    @Query("SELECT a FROM Appointment a WHERE a.staffUserId IN :staffIds " +
           "AND a.status <> 'CANCELLED' AND a.startAt < :to AND a.endAt > :from " +
           "ORDER BY a.startAt ASC")
    List<Appointment> findOccupying(@Param("staffIds") List<UUID> staffIds,
                                    @Param("from") Date from,
                                    @Param("to") Date to);

    /**
     * Derived query on the manage token; it returns empty when no row matches, and Spring Data
     * throws if more than one row carries the token.
     */
    Optional<Appointment> findByManageToken(String manageToken);

    /** Число ещё не истёкших удержаний из источника. */
    @Query("SELECT COUNT(a) FROM Appointment a WHERE a.holdSource = :holdSource " +
           "AND a.status = 'HELD' AND a.holdExpiresAt > :now")
    long countActiveHoldsOf(@Param("holdSource") String holdSource, @Param("now") Date now);

    /**
     * Counts appointments from one hold source created strictly after createdAt, in any status.
     * countActiveHoldsOf above counts only HELD rows whose expiry is strictly in the future, so a
     * hold expiring exactly at now is neither counted there nor released by the release queries,
     * which need holdExpiresAt < now.
     */
    long countByHoldSourceAndCreatedAtAfter(String holdSource, Date createdAt);

    /** Сколько записей клиентов с этим адресом создано в пространстве с указанного
     *  момента (любой статус). */
    @Query("SELECT COUNT(a) FROM Appointment a, Customer c " +
            "WHERE a.customerId = c.id AND a.workspaceId = :workspaceId " +
            "AND LOWER(c.email) = LOWER(:email) AND a.createdAt >= :since")
    long countBookingsByEmailSince(@Param("workspaceId") UUID workspaceId,
                                   @Param("email") String email,
                                   @Param("since") Date since);

    /** Подтверждённые записи, чьё начало приходится в окне — для напоминаний. */
    @Query("SELECT a FROM Appointment a WHERE a.status = 'CONFIRMED' " +
            "AND a.startAt >= :from AND a.startAt < :to ORDER BY a.startAt ASC")
    List<Appointment> findConfirmedStartingBetween(@Param("from") Date from,
                                                   @Param("to") Date to);

    /**
     * Between in a derived query includes both ends, unlike the half-open counts below: an
     * appointment starting exactly at to is returned here but falls outside countByStatusInWindow
     * for the same window.
     */
    List<Appointment> findByWorkspaceIdAndStartAtBetweenOrderByStartAtAsc(UUID workspaceId,
                                                                          Date from, Date to);

    /** Все записи клиента, от новых к старым. */
    List<Appointment> findByCustomerIdOrderByStartAtDesc(UUID customerId);

    /** Записи сотрудника в интервале, в порядке начала. */
    List<Appointment> findByStaffUserIdAndStartAtBetweenOrderByStartAtAsc(UUID staffUserId,
                                                                          Date from, Date to);

    /** Число записей в статусе, начавшихся в окне. */
    @Query("SELECT COUNT(a) FROM Appointment a WHERE a.workspaceId = :workspaceId "
            + "AND a.status = :status AND a.startAt >= :from AND a.startAt < :to")
    long countByStatusInWindow(@Param("workspaceId") UUID workspaceId,
                               @Param("status") String status,
                               @Param("from") Date from, @Param("to") Date to);

    /**
     * Counts appointments in the window that have paidAt set, in any status. The returning and new
     * customer counts below test each windowed appointment against any earlier non-cancelled one
     * of that customer in any workspace, so one customer can count in both: if first visits on the
     * 3rd and the 10th both fall in the window, the 3rd counts as new and the 10th as returning.
     */
    @Query("SELECT COUNT(a) FROM Appointment a WHERE a.workspaceId = :workspaceId "
            + "AND a.paidAt IS NOT NULL AND a.startAt >= :from AND a.startAt < :to")
    long countPaidInWindow(@Param("workspaceId") UUID workspaceId,
                           @Param("from") Date from, @Param("to") Date to);

    /** Выполненные записи без отметки об оплате. */
    @Query("SELECT COUNT(a) FROM Appointment a WHERE a.workspaceId = :workspaceId "
            + "AND a.status = 'DONE' AND a.paidAt IS NULL "
            + "AND a.startAt >= :from AND a.startAt < :to")
    long countDoneUnpaidInWindow(@Param("workspaceId") UUID workspaceId,
                                 @Param("from") Date from, @Param("to") Date to);

    /** Возвращающиеся клиенты за окно: у клиента есть неотменённая запись,
     *  начавшаяся раньше записи в окне. Клиент считается один раз. */
    @Query("SELECT COUNT(DISTINCT a.customerId) FROM Appointment a "
            + "WHERE a.workspaceId = :workspaceId AND a.customerId IS NOT NULL "
            + "AND a.status <> 'CANCELLED' "
            + "AND a.startAt >= :from AND a.startAt < :to "
            + "AND EXISTS (SELECT 1 FROM Appointment e "
            + "WHERE e.customerId = a.customerId "
            + "  AND e.status <> 'CANCELLED' AND e.startAt < a.startAt)")
    long countReturningCustomers(@Param("workspaceId") UUID workspaceId,
                                 @Param("from") Date from, @Param("to") Date to);

    /** Новые клиенты за окно: есть неотменённая запись в окне без более ранних неотменённых. */
    @Query("SELECT COUNT(DISTINCT a.customerId) FROM Appointment a "
            + "WHERE a.workspaceId = :workspaceId AND a.customerId IS NOT NULL "
            + "AND a.status <> 'CANCELLED' "
            + "AND a.startAt >= :from AND a.startAt < :to "
            + "AND NOT EXISTS (SELECT 1 FROM Appointment e "
            + "WHERE e.customerId = a.customerId "
            + "  AND e.status <> 'CANCELLED' AND e.startAt < a.startAt)")
    long countNewCustomers(@Param("workspaceId") UUID workspaceId,
                           @Param("from") Date from, @Param("to") Date to);

    /** Отменяет истёкшие удержания: статус и slotKey освобождаются одним UPDATE. */
    @Modifying
    @Transactional
    @Query("UPDATE Appointment a SET a.slotKey = NULL, a.status = 'CANCELLED', "
            + "a.cancelReason = 'HOLD_EXPIRED', a.cancelledAt = :now, a.updatedAt = :now "
            + "WHERE a.status = 'HELD' AND a.holdExpiresAt IS NOT NULL "
            + "AND a.holdExpiresAt < :now")
    int releaseExpiredHolds(@Param("now") Date now);

    /** То же, но только для удержаний одного сотрудника. */
    @Modifying
    @Transactional
    @Query("UPDATE Appointment a SET a.slotKey = NULL, a.status = 'CANCELLED', "
            + "a.cancelReason = 'HOLD_EXPIRED', a.cancelledAt = :now, a.updatedAt = :now "
            + "WHERE a.staffUserId = :staffUserId AND a.status = 'HELD' "
            + "AND a.holdExpiresAt IS NOT NULL AND a.holdExpiresAt < :now")
    int releaseExpiredHoldsOf(@Param("staffUserId") UUID staffUserId, @Param("now") Date now);
}
