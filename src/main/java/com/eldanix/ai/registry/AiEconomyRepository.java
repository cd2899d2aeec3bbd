/*
 * Reads the AiGateUsage journal and AiLedgerEntry postings with JPQL and returns interface
 * projections that Spring Data fills by alias, so each "as" name must match a getter in Totals,
 * WorkspaceRow, ModelRow, FeatureRow or CallRow. Every query keeps only rows with createdAt at or
 * after the cutoff that AiEconomy passes in. Sums and nullable columns are wrapped in coalesce, so
 * an empty window or missing values give 0 instead of null for the primitive long getters. The
 * call log takes its filters as 0/1 ints and its paging and sort from the Pageable.
 */
package com.eldanix.ai.registry;

import com.eldanix.aigate.AiGateUsage;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Запросы к журналу {@link AiGateUsage} и проводкам для {@link AiEconomy}: итоги, разрезы
 * и постраничный лог вызовов.
 */
public interface AiEconomyRepository extends JpaRepository<AiGateUsage, UUID> {

    /** Итоги одной группы (окно или строка разреза). */
    interface Totals {
        /**
         * Number of journal rows in the group.
         */
        long getCalls();
        /**
         * Rows whose status is not 'OK'. In SQL a null status fails the "<> 'OK'" test, so such
         * rows are not counted as refused.
         */
        long getRefused();
        /** Входящие токены. */
        long getPromptTokens();
        /** Исходящие токены. */
        long getCompletionTokens();
        /**
         * Filled from the sum of donorBaseMicroUsd in each query.
         */
        long getCost();
        /**
         * Filled from the sum of costMicroUsd, which is also the column the breakdowns sort on.
         */
        long getCharged();
    }

    /**
     * Its workspace id is null for the group of journal rows that have no workspace.
     */
    interface WorkspaceRow extends Totals {
        UUID getWorkspaceId();
    }

    /**
     * One row per distinct requested and answered pair, so the same pair with different snapshot
     * suffixes produces separate rows.
     */
    interface ModelRow extends Totals {
        /** Запрошенная модель. */
        String getRequestedModel();
        /** Ответившая модель. */
        String getAnsweredModel();
    }

    /**
     * The feature string exactly as stored, with no case folding in the query.
     */
    interface FeatureRow extends Totals {
        String getFeature();
    }

    /** Строка лога вызовов. */
    interface CallRow {
        /**
         * Filled from createdAt, the column that the window filter and the descending sort use.
         */
        Date getAt();
        UUID getWorkspaceId();
        UUID getUserId();
        String getFeature();
        String getRequestedModel();
        String getAnsweredModel();
        /**
         * The call log query coalesces the token and money columns to 0, so these primitive
         * getters always get a number.
         */
        long getPromptTokens();
        long getCompletionTokens();
        long getCost();
        long getCharged();
        String getStatus();
    }

    /**
     * With no group by, this returns one row: an empty window gives count 0, and coalesce turns
     * the null sums into 0.
     */
    @Query("select count(u) as calls, "
            + "coalesce(sum(case when u.status <> 'OK' then 1 else 0 end), 0) as refused, "
            + "coalesce(sum(u.promptTokens), 0) as promptTokens, "
            + "coalesce(sum(u.completionTokens), 0) as completionTokens, "
            + "coalesce(sum(u.donorBaseMicroUsd), 0) as cost, "
            + "coalesce(sum(u.costMicroUsd), 0) as charged from AiGateUsage u where u.createdAt >= :since")
    Totals totalsSince(@Param("since") Date since);

    /**
     * Groups by workspaceId, with null ids forming one group, and sorts by charged from largest to
     * smallest.
     */
    @Query("select u.workspaceId as workspaceId, count(u) as calls, "
            + "coalesce(sum(case when u.status <> 'OK' then 1 else 0 end), 0) as refused, "
            + "coalesce(sum(u.promptTokens), 0) as promptTokens, "
            + "coalesce(sum(u.completionTokens), 0) as completionTokens, "
            + "coalesce(sum(u.donorBaseMicroUsd), 0) as cost, "
            + "coalesce(sum(u.costMicroUsd), 0) as charged from AiGateUsage u "
            + "where u.createdAt >= :since group by u.workspaceId "
            + "order by coalesce(sum(u.costMicroUsd), 0) desc")
    List<WorkspaceRow> byWorkspaceSince(@Param("since") Date since);

    /**
     * Groups by the exact requested and answered pair, so two rows with the same value on both
     * sides fall into one group, and sorts by charged from largest to smallest.
     */
    @Query("select u.requestedModel as requestedModel, u.answeredModel as answeredModel, count(u) as calls, "
            + "coalesce(sum(case when u.status <> 'OK' then 1 else 0 end), 0) as refused, "
            + "coalesce(sum(u.promptTokens), 0) as promptTokens, "
            + "coalesce(sum(u.completionTokens), 0) as completionTokens, "
            + "coalesce(sum(u.donorBaseMicroUsd), 0) as cost, "
            + "coalesce(sum(u.costMicroUsd), 0) as charged from AiGateUsage u "
            + "where u.createdAt >= :since group by u.requestedModel, u.answeredModel "
            + "order by coalesce(sum(u.costMicroUsd), 0) desc")
    List<ModelRow> byModelSince(@Param("since") Date since);

    /**
     * Groups by the raw feature value and sorts by charged from largest to smallest.
     */
    @Query("select u.feature as feature, count(u) as calls, "
            + "coalesce(sum(case when u.status <> 'OK' then 1 else 0 end), 0) as refused, "
            + "coalesce(sum(u.promptTokens), 0) as promptTokens, "
            + "coalesce(sum(u.completionTokens), 0) as completionTokens, "
            + "coalesce(sum(u.donorBaseMicroUsd), 0) as cost, "
            + "coalesce(sum(u.costMicroUsd), 0) as charged from AiGateUsage u "
            + "where u.createdAt >= :since group by u.feature "
            + "order by coalesce(sum(u.costMicroUsd), 0) desc")
    List<FeatureRow> byFeatureSince(@Param("since") Date since);

    /**
     * Лог вызовов с фильтрами «только отказы» и «только фолбэки». Ответ модели с датой снимка
     * после запрошенного названия фолбэком не считается.
     */
    @Query(value = "select u.createdAt as at, u.workspaceId as workspaceId, u.userId as userId, "
            + "u.feature as feature, u.requestedModel as requestedModel, u.answeredModel as answeredModel, "
            + "coalesce(u.promptTokens, 0) as promptTokens, coalesce(u.completionTokens, 0) as completionTokens, "
            + "coalesce(u.donorBaseMicroUsd, 0) as cost, coalesce(u.costMicroUsd, 0) as charged, "
            + "u.status as status from AiGateUsage u where u.createdAt >= :since "
            + "and (:onlyErrors = 0 or u.status <> 'OK') "
            + "and (:onlyFallbacks = 0 or (u.requestedModel is not null and u.answeredModel is not null "
            + "and u.requestedModel <> u.answeredModel "
            + "and u.answeredModel not like concat(u.requestedModel, '-____-__-__')))",
            countQuery = "select count(u) from AiGateUsage u where u.createdAt >= :since "
            + "and (:onlyErrors = 0 or u.status <> 'OK') "
            + "and (:onlyFallbacks = 0 or (u.requestedModel is not null and u.answeredModel is not null "
            + "and u.requestedModel <> u.answeredModel "
            + "and u.answeredModel not like concat(u.requestedModel, '-____-__-__')))")
    Page<CallRow> callsSince(@Param("since") Date since,
                             @Param("onlyErrors") int onlyErrors,
                             @Param("onlyFallbacks") int onlyFallbacks,
                             Pageable pageable);

    /**
     * Дельта фолбэков за окно: дебеты проводок {@code FALLBACK} минус их кредиты
     * на {@code PLATFORM_COMMISSION}.
     */
    @Query("select coalesce(sum(case when e.direction = 'DEBIT' then e.amountMicroUsd else 0 end), 0) "
            + "- coalesce(sum(case when e.direction = 'CREDIT' and e.account = 'PLATFORM_COMMISSION' "
            + "then e.amountMicroUsd else 0 end), 0) "
            + "from AiLedgerEntry e where e.operationType = 'FALLBACK' and e.createdAt >= :since")
    long fallbackDeltaSince(@Param("since") Date since);

    /** Сумма дебетов проводок {@code OVERRUN} за окно. */
    @Query("select coalesce(sum(case when e.direction = 'DEBIT' then e.amountMicroUsd else 0 end), 0) "
            + "from AiLedgerEntry e where e.operationType = 'OVERRUN' and e.createdAt >= :since")
    long overrunSince(@Param("since") Date since);
}
