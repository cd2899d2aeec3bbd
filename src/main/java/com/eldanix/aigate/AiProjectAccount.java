package com.eldanix.aigate;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Счёт одного проекта-тенанта: кошелёк и договорённые с клиентом условия. БД-таблица
 * {@code ai_project_account}. Строка создаётся лениво через {@link AiProjectAccounts#accountOf}.
 * Баланс и цены целочисленные, в микро-USD; ставки — за 1M токенов.
 *
 * <p>{@link #version} — оптимистичная блокировка: конкурирующий писатель со старой версией
 * получает ошибку вместо молчаливой перезаписи баланса.
 */
@Getter
@Setter
@Entity
@Table(name = "ai_project_account")
public class AiProjectAccount {

    /**
     * Status values are stored as given in a 16-character column. isSuspended compares them
     * without regard to case.
     */
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_SUSPENDED = "SUSPENDED";

    /**
     * Stored as CHAR(36), the hyphenated text form of the UUID, and also the primary key.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    /** Остаток кошелька, микро-USD. */
    @Column(name = "balance_micro_usd", nullable = false)
    private long balanceMicroUsd;

    /** Договорённая цена юзеру, микро-USD за 1M токенов (0 = даром). null = цена по умолчанию. */
    @Column(name = "user_price_micro_usd_per_m")
    private Long userPriceMicroUsdPerMillion;

    /** Минимальная сумма разового пополнения, микро-USD. null = дефолт
     *  {@code ai.project.min-topup-micro-usd}. */
    @Column(name = "min_topup_micro_usd")
    private Long minTopUpMicroUsd;

    /** Месячная квота, токенов. null = без квоты. */
    @Column(name = "quota_tokens_month")
    private Long quotaTokensMonth;

    /** {@code ACTIVE} | {@code SUSPENDED}. */
    @Column(length = 16)
    private String status;

    /** Момент первого зачисления, {@code null} до первого кредита. */
    @Column(name = "first_credited_at")
    private Date firstCreditedAt;

    /**
     * Set only when accountOf first creates the row.
     */
    @Column(name = "created_at")
    private Date createdAt;

    /**
     * Refreshed by every write in AiProjectAccounts. It stays null on a row that has only been
     * created.
     */
    @Column(name = "updated_at")
    private Date updatedAt;

    /** Грант цикла, мкд. */
    @Column(name = "monthly_grant_micro_usd", nullable = false)
    private long monthlyGrantMicroUsd;

    /** Остаток гранта цикла, мкд. */
    @Column(name = "grant_left_micro_usd", nullable = false)
    private long grantLeftMicroUsd;

    /** Дата начала текущего цикла. */
    @Column(name = "cycle_started_at")
    private LocalDate cycleStartedAt;

    /** Списания текущего цикла, мкд. */
    @Column(name = "cycle_spent_micro_usd", nullable = false)
    private long cycleSpentMicroUsd;

    @Column(name = "autotopup_enabled", nullable = false)
    private boolean autotopupEnabled;

    /** Член, включивший автопополнение. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "autotopup_by", columnDefinition = "CHAR(36)")
    private UUID autotopupBy;

    @Column(name = "autotopup_package_id", length = 64)
    private String autotopupPackageId;

    /** Сколько пакетов автопополнения допускается за цикл. */
    @Column(name = "autotopup_cap_packages")
    private Integer autotopupCapPackages;

    /** Счётчик автопополнений за текущий цикл. */
    @Column(name = "autotopup_done_this_cycle", nullable = false)
    private int autotopupDoneThisCycle;

    @Column(name = "premium_enabled", nullable = false)
    private boolean premiumEnabled;

    /**
     * This initializer applies only to objects built in Java. Rows loaded from the database take
     * the stored column value.
     */
    @Column(name = "member_model_choice", nullable = false)
    private boolean memberModelChoice = true;

    @Column(name = "notified_80_cycle")
    private LocalDate notified80Cycle;

    @Column(name = "notified_100_cycle")
    private LocalDate notified100Cycle;

    @Column(name = "quota_micro_usd")
    private Long quotaMicroUsd;

    @Column(name = "default_user_limit_micro_usd")
    private Long defaultUserLimitMicroUsd;

    /**
     * Free text in a TEXT column, with no parsing here.
     */
    @Column(name = "narrowed_model_ids", columnDefinition = "TEXT")
    private String narrowedModelIds;

    /** Версия для оптимистичной блокировки. */
    @Version
    @Column(nullable = false)
    private long version;

    /** Было ли хотя бы одно зачисление. */
    public boolean isFunded() {
        // Depends only on the first credit, not on the current balance. It stays true after the
        // balance reaches zero or below.
        return firstCreditedAt != null;
    }

    public boolean isSuspended() {
        // A null status is not suspended. Any value other than SUSPENDED counts as active for hold
        // and canSpend.
        return STATUS_SUSPENDED.equalsIgnoreCase(status);
    }
}
