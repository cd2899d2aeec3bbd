package com.eldanix.aigate;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Кошелёк тенанта ({@link AiProjectAccount}): читает, кредитит, списывает и настраивает условия
 * AI-счёта проекта. Списания и возвраты — в свежей транзакции (REQUIRES_NEW): {@link #debit},
 * {@link #hold}, {@link #take}, {@link #giveBack}. {@link #offerFor} считает оффер для UI: сколько
 * токенов даётся за сумму по цене юзера и какая часть суммы — наценка над себестоимостью.
 */
@Service
public class AiProjectAccounts {

    private static final Logger log = LoggerFactory.getLogger(AiProjectAccounts.class);

    private final AiProjectAccountRepository accounts;
    private final AiDonorPricing pricing;
    private final AiMarkupRules markupRules;
    // Пол разового пополнения, если у тенанта свой не задан.
    private final long defaultMinTopUpMicroUsd;

    /**
     * The default of 1000000 micro-USD is 1 USD.
     */
    public AiProjectAccounts(AiProjectAccountRepository accounts, AiDonorPricing pricing, AiMarkupRules markupRules,
                             @Value("${ai.project.min-topup-micro-usd:1000000}") long defaultMinTopUpMicroUsd) {
        this.accounts = accounts;
        this.pricing = pricing;
        this.markupRules = markupRules;
        this.defaultMinTopUpMicroUsd = defaultMinTopUpMicroUsd;
    }

    /** Счёт проекта; создаётся с нулевым балансом и статусом ACTIVE, если ещё не было. */
    @Transactional
    public AiProjectAccount accountOf(UUID workspaceId) {
        // Calls from inside this class bypass the Spring proxy. That is why this joins the
        // caller's transaction, including the REQUIRES_NEW ones below. A new row starts at zero
        // balance and unfunded, so debit and canSpend ignore it until credit.
        return accounts.findById(workspaceId).orElseGet(() -> {
            AiProjectAccount a = new AiProjectAccount();
            a.setWorkspaceId(workspaceId);
            a.setBalanceMicroUsd(0);
            a.setStatus(AiProjectAccount.STATUS_ACTIVE);
            a.setCreatedAt(new Date());
            return accounts.save(a);
        });
    }

    public Optional<AiProjectAccount> find(UUID workspaceId) {
        if (workspaceId == null) {
            return Optional.empty();
        }
        return accounts.findById(workspaceId);
    }

    /** Базовая ставка за 1M токенов для арендатора acceptorId: донорская цена с учётом
     *  действующего на сегодня правила. */
    public long basePricePerMillion(UUID acceptorId) {
        return AiMarkupRules.effectivePricePerMillion(pricing.priceToday(),
                markupRules.ruleFor(acceptorId, LocalDate.now()).orElse(null));
    }

    /** Цена юзеру, микро-USD/1M: договорённая, иначе база плюс наценка пользовательского правила. */
    public long userPricePerMillion(UUID workspaceId, UUID acceptorId) {
        // An assigned price wins even at 0. Base price and user markup are then ignored.
        Long assigned = assignedUserPrice(workspaceId);
        if (assigned != null) {
            return assigned;
        }
        long base = basePricePerMillion(acceptorId);
        AiMarkupRule userRule = markupRules.userRuleFor(workspaceId, LocalDate.now()).orElse(null);
        // Markup is taken for exactly 1M tokens, so the sum stays a per-million rate like base.
        return base + AiMarkupRules.markupForTokens(1_000_000L, base, userRule);
    }

    /** Договорённая цена юзеру как есть (микро-USD/1M; 0 = даром) либо {@code null} — если счёта ещё нет или
     *  цена не задана. */
    public Long assignedUserPrice(UUID workspaceId) {
        return find(workspaceId).map(AiProjectAccount::getUserPriceMicroUsdPerMillion).orElse(null);
    }

    /** Бесплатен ли проект: договорённая цена равна 0. */
    public boolean isFree(UUID workspaceId) {
        Long assigned = assignedUserPrice(workspaceId);
        // Only an explicit 0 is free. A null price means the default price applies, not free.
        return assigned != null && assigned == 0L;
    }

    /** Минимальная сумма разового пополнения: договорённый пол тенанта (если больше 0), иначе дефолт. */
    public long minTopUpMicroUsd(UUID workspaceId) {
        // A stored 0 falls back to the default just like null, so 0 cannot mean no minimum.
        return find(workspaceId)
                .map(AiProjectAccount::getMinTopUpMicroUsd)
                .filter(m -> m != null && m > 0)
                .orElse(defaultMinTopUpMicroUsd);
    }

    /** Оффер на сумму (микро-USD). {@code tokens} — сколько токенов дают за сумму по цене юзера;
     *  {@code acceptorMarkupMicroUsd} — часть суммы сверх себестоимости costOf(tokens, base), не меньше 0. */
    public record Offer(long amountMicroUsd, long tokens, long userPriceMicroUsdPerMillion,
                        long basePriceMicroUsdPerMillion, long acceptorMarkupMicroUsd,
                        long minTopUpMicroUsd,
                        String currency, boolean free) {}

    public Offer offerFor(UUID workspaceId, UUID acceptorId, long sumMicroUsd) {
        long user = userPricePerMillion(workspaceId, acceptorId);
        boolean free = isFree(workspaceId);
        long base = basePricePerMillion(acceptorId);
        // Floor division never grants a token that is not fully paid. A price of 0 or less yields
        // 0 tokens and avoids dividing by zero. Example: sum 5000000 at 2500000 per 1M gives
        // 2000000 tokens.
        long tokens = user <= 0 ? 0 : Math.floorDiv(sumMicroUsd * 1_000_000L, user);
        // Clamped at 0 when the cost at base price exceeds the sum, e.g. when the user price is
        // below base.
        long markup = Math.max(0, sumMicroUsd - AiDonorPricing.costOf(tokens, base));
        return new Offer(sumMicroUsd, tokens, user, base, markup, minTopUpMicroUsd(workspaceId), "USD", free);
    }

    /** Зачислить на счёт проекта, микро-USD. При первом зачислении ставит {@code firstCreditedAt}. */
    @Transactional
    public AiProjectAccount credit(UUID workspaceId, long amountMicroUsd) {
        AiProjectAccount a = accountOf(workspaceId);
        a.setBalanceMicroUsd(a.getBalanceMicroUsd() + amountMicroUsd);
        // Set once and never cleared. From then on debit applies and canSpend checks balance.
        if (a.getFirstCreditedAt() == null) {
            a.setFirstCreditedAt(new Date());
        }
        a.setUpdatedAt(new Date());
        log.info("ai-gate: проекту {} начислено {} мкд", workspaceId, amountMicroUsd);
        return accounts.save(a);
    }

    /**
     * Списать со счёта тенанта. No-op без workspaceId, при неположительной сумме, без счёта или
     * если на счёт ещё не было зачислений. Свежая транзакция (REQUIRES_NEW).
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void debit(UUID workspaceId, long amountMicroUsd) {
        if (workspaceId == null || amountMicroUsd <= 0) {
            return;
        }
        // A missing account is not created and an unfunded one is not charged. Otherwise the
        // amount is subtracted without a floor, so the balance may go below 0.
        find(workspaceId).filter(AiProjectAccount::isFunded).ifPresent(a -> {
            a.setBalanceMicroUsd(a.getBalanceMicroUsd() - amountMicroUsd);
            a.setUpdatedAt(new Date());
            accounts.save(a);
        });
    }

    /**
     * Забронировать {@code amountMicroUsd} со счёта тенанта. Свежая транзакция (REQUIRES_NEW).
     *
     * @return {@code true} — сумма списана с баланса;
     *         {@code false} — проект приостановлен или баланс не покрывает сумму.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean hold(UUID workspaceId, long amountMicroUsd) {
        // Unlike debit, this creates a missing account and does not require a prior credit. A new
        // account holds only amounts of 0 or less.
        AiProjectAccount a = accountOf(workspaceId);
        // A balance exactly equal to the amount passes. Two concurrent holds on one row cannot
        // both commit: the later one fails the @Version check instead of overwriting the balance.
        if (a.isSuspended() || a.getBalanceMicroUsd() < amountMicroUsd) {
            return false;
        }
        a.setBalanceMicroUsd(a.getBalanceMicroUsd() - amountMicroUsd);
        a.setUpdatedAt(new Date());
        accounts.save(a);
        return true;
    }

    /**
     * Снять с кошелька тенанта не больше положительного остатка; возвращает снятую сумму. 0 без
     * workspaceId и при неположительной сумме. Счёт создаётся, если его не было. Свежая транзакция.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long take(UUID workspaceId, long amountMicroUsd) {
        if (workspaceId == null || amountMicroUsd <= 0) {
            return 0L;
        }
        AiProjectAccount a = accountOf(workspaceId);
        // Example: balance 300 and amount 500 move 300, leaving 0. Balance -50 moves 0 and nothing
        // is saved.
        long move = Math.min(amountMicroUsd, Math.max(0L, a.getBalanceMicroUsd()));
        if (move > 0) {
            a.setBalanceMicroUsd(a.getBalanceMicroUsd() - move);
            a.setUpdatedAt(new Date());
            accounts.save(a);
        }
        return move;
    }

    /**
     * Вернуть на счёт тенанта ранее снятое или забронированное. No-op без workspaceId и при
     * неположительной сумме. Свежая транзакция.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void giveBack(UUID workspaceId, long amountMicroUsd) {
        if (workspaceId == null || amountMicroUsd <= 0) {
            return;
        }
        AiProjectAccount a = accountOf(workspaceId);
        // Added without a cap or a check against earlier holds.
        a.setBalanceMicroUsd(a.getBalanceMicroUsd() + amountMicroUsd);
        a.setUpdatedAt(new Date());
        accounts.save(a);
    }

    /**
     * Пускает ли кошелёк тенанта спенд. Отсутствующий счёт или счёт без зачислений пускает;
     * приостановленный — нет; бесплатный (цена 0) — да; иначе только при положительном балансе.
     */
    public boolean canSpend(UUID workspaceId) {
        AiProjectAccount a = find(workspaceId).orElse(null);
        // Before the first credit the wallet does not gate spending at all.
        if (a == null || !a.isFunded()) {
            return true;
        }
        if (a.isSuspended()) {
            return false;
        }
        Long px = a.getUserPriceMicroUsdPerMillion();
        // A free project passes even with a zero or negative balance.
        if (px != null && px == 0L) {
            return true;
        }
        // A balance of exactly 0 blocks.
        return a.getBalanceMicroUsd() > 0;
    }

    /** Месячная квота тенанта, токенов. {@code null} = квоты нет или счёта нет. */
    public Long monthQuotaOf(UUID workspaceId) {
        return find(workspaceId).map(AiProjectAccount::getQuotaTokensMonth).orElse(null);
    }

    /**
     * Сохранить условия счёта. Отрицательные значения отклоняются; пустой статус оставляет текущий,
     * иначе статус приводится к верхнему регистру.
     */
    @Transactional
    public AiProjectAccount saveTerms(UUID workspaceId, Long userPricePerMillionMicroUsd,
                                      Long minTopUpMicroUsd, Long quotaTokensMonth, String status) {
        if (userPricePerMillionMicroUsd != null && userPricePerMillionMicroUsd < 0) {
            throw new IllegalArgumentException("Цена не может быть отрицательной");
        }
        if (minTopUpMicroUsd != null && minTopUpMicroUsd < 0) {
            throw new IllegalArgumentException("Минимальное пополнение не может быть отрицательным");
        }
        if (quotaTokensMonth != null && quotaTokensMonth < 0) {
            throw new IllegalArgumentException("Квота не может быть отрицательной");
        }
        AiProjectAccount a = accountOf(workspaceId);
        // Null arguments clear the stored terms back to defaults rather than keeping the old
        // values.
        a.setUserPriceMicroUsdPerMillion(userPricePerMillionMicroUsd);
        a.setMinTopUpMicroUsd(minTopUpMicroUsd);
        a.setQuotaTokensMonth(quotaTokensMonth);
        if (status != null && !status.isBlank()) {
            // Locale.ROOT keeps case mapping independent of the server locale. Any non-blank value
            // is stored, and only SUSPENDED blocks spending.
            a.setStatus(status.trim().toUpperCase(Locale.ROOT));
        }
        a.setUpdatedAt(new Date());
        return accounts.save(a);
    }

    public List<AiProjectAccount> all() {
        return accounts.findAll();
    }
}
