package com.eldanix.aigate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Rule rows for the AI markup. The string fields type, scope and status are matched
 * case-insensitively by the shown helpers, so their stored case does not change matching.
 */
@Getter
@Setter
@Entity
@Table(name = "ai_markup_rule")
public class AiMarkupRule {

    /** Наценка фиксированной суммой за каждый миллион токенов
     *  ({@link #fixedMicroUsdPerMillion}). */
    public static final String TYPE_FIXED = "FIXED";
    /** Наценка процентом от суммы донора ({@link #percentBp}). */
    public static final String TYPE_PERCENT = "PERCENT";
    /** Фикс + процент: итог — сумма обеих частей. */
    public static final String TYPE_COMBINED = "COMBINED";

    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_ARCHIVED = "ARCHIVED";

    /**
     * Stored as 36-character UUID text. AiMarkupRules.save assigns it to new rules, so the
     * database does not generate it.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    /* ============================ ОБЛАСТЬ ДЕЙСТВИЯ ======== */

    /**
     * Где правило применяется:
     *
     *   {@link #SCOPE_ADMIN ADMIN} — админские правила наценки.
     *   {@link #SCOPE_ACCEPTOR_USER ACCEPTOR_USER} — наценка,
     *     заданная пользователем.
     *
     * Пустое значение считается ADMIN.
     */
    public static final String SCOPE_ADMIN = "ADMIN";
    public static final String SCOPE_ACCEPTOR_USER = "ACCEPTOR_USER";
    /**
     * The column is nullable, and inScope treats null as ADMIN.
     */
    @Column(length = 16)
    private String scope;

    /* ============================ ПРИВЯЗКА ================= */

    /** Если задан — правило действует только для этого
     *  идентификатора. null означает «любой». */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "acceptor_id", columnDefinition = "CHAR(36)")
    private UUID acceptorId;

    /* ============================ ТАРИФ ===================== */

    /** FIXED / PERCENT / COMBINED (см. константы выше). */
    @Column(nullable = false, length = 16)
    private String type;

    /**
     * Надбавка в micro-USD за 1 000 000 токенов.
     * Не используется для PERCENT.
     */
    @Column(name = "fixed_micro_usd_per_m")
    private Long fixedMicroUsdPerMillion;

    /** Процент в базисных пунктах (10000 = 100%).
     *  Не используется для FIXED. */
    @Column(name = "percent_bp")
    private Integer percentBp;

    /** Приоритет правила. Чем меньше значение, тем
     *  раньше правило побеждает. */
    @Column(nullable = false)
    private int priority;

    /* ============================ ВРЕМЯ ==================== */

    /** Действует начиная с этой даты включительно; null — без ограничения. */
    @Column(name = "valid_from")
    private LocalDate validFrom;

    /** Действует по эту дату включительно; null — без ограничения. */
    @Column(name = "valid_to")
    private LocalDate validTo;

    /**
     * Any value other than ACTIVE makes the rule inactive, whatever its case.
     */
    @Column(length = 16)
    private String status; // ACTIVE / ARCHIVED

    /* ============================ КТО ====================== */

    @Column(name = "set_by", length = 128)
    private String setBy;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /** Относится ли правило к заданной области (без учёта регистра). */
    public boolean inScope(String wanted) {
        // A rule without a scope is picked by admin lookups. A null wanted never matches, because
        // equalsIgnoreCase(null) is false.
        String s = scope == null ? SCOPE_ADMIN : scope;
        return s.equalsIgnoreCase(wanted);
    }

    /** Активно ли правило; пустой статус считается активным. */
    public boolean isActive() {
        // ARCHIVED and any unknown value both count as inactive. Only null or ACTIVE, in any case,
        // passes.
        return status == null || STATUS_ACTIVE.equalsIgnoreCase(status);
    }

    /** Покрывает ли правило дату. Обе границы —
     *  inclusive; null означает «без ограничений». */
    public boolean coversDay(LocalDate day) {
        // Because both bounds are inclusive, validFrom equal to validTo covers exactly that one
        // day. A null day throws once either bound is set. With both bounds null, any day, even
        // null, is covered.
        if (validFrom != null && day.isBefore(validFrom)) return false;
        if (validTo != null && day.isAfter(validTo)) return false;
        return true;
    }
}
