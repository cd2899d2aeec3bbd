package com.eldanix.aigate;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Правила наценки на AI: расчёт надбавки, выбор подходящего правила
 * и сохранение правил.
 *
 * <p>Из подходящих правил выигрывает правило с заданным acceptorId,
 * затем — с наименьшим priority.
 */
@Service
public class AiMarkupRules {

    private final AiMarkupRuleRepository rules;

    public AiMarkupRules(AiMarkupRuleRepository rules) {
        this.rules = rules;
    }

    /**
     * Надбавка в micro-USD, не отрицательная. Нет правила
     * или нет ни токенов, ни суммы ⇒ 0.
     * Формула:
     * <pre>
     *   fixed   = CEIL(tokens * fixedPerM / 1_000_000)
     *   percent = CEIL(donor * bp / 10_000)
     *   total   = max(0, fixed + percent)
     * </pre>
     * FIXED не считает процентную часть, PERCENT — фиксированную.
     */
    public static long markupForTokens(long tokens,
                                       long donorAmountMicroUsd,
                                       AiMarkupRule rule) {
        // A rule with positive tokens or a positive donor amount goes on to the calculation.
        if (rule == null || (tokens <= 0 && donorAmountMicroUsd <= 0)) return 0;
        long fixed = 0, percent = 0;
        // Every type except FIXED gets the percent part when percentBp is set. This includes
        // COMBINED, null and unknown values.
        if (!AiMarkupRule.TYPE_FIXED.equalsIgnoreCase(rule.getType()) && rule.getPercentBp() != null) {
            // A negative donor amount is clamped to 0. Example: 1_234 at 250 bp gives 1_234 * 250
            // / 10_000 = 30.85, which rounds up to 31.
            percent = Math.ceilDiv(Math.max(0, donorAmountMicroUsd)
                    * rule.getPercentBp().intValue(), 10_000);
        }
        if (tokens > 0
                && !AiMarkupRule.TYPE_PERCENT.equalsIgnoreCase(rule.getType())
                && rule.getFixedMicroUsdPerMillion() != null) {
            // Example: 1_500 tokens at 2_000_000 per million gives exactly 3_000. One token at 1
            // per million rounds up to 1, so any usage under a positive tariff costs at least 1.
            fixed = Math.ceilDiv(tokens * rule.getFixedMicroUsdPerMillion(), 1_000_000);
        }
        // Negative tariff values in the rule can make the sum negative, and the result is then
        // clamped to 0.
        return Math.max(0, fixed + percent);
    }

    /**
     * Price per 1 000 000 tokens: the donor tariff plus the rule's markup
     * for that many tokens.
     */
    public static long effectivePricePerMillion(long donorTariffMicroUsdPerMillion,
                                                AiMarkupRule rule) {
        // Example: a 3_000_000 tariff with PERCENT 1_000 bp gives 3_000_000 + 300_000 = 3_300_000.
        // A FIXED rule of 500_000 per million adds exactly 500_000.
        return donorTariffMicroUsdPerMillion
                + markupForTokens(1_000_000, donorTariffMicroUsdPerMillion, rule);
    }

    /** Admin rule covering {@code acceptorId} on {@code day}, if any. */
    public Optional<AiMarkupRule> ruleFor(UUID acceptorId, LocalDate day) {
        return pick(AiMarkupRule.SCOPE_ADMIN, rules.findAllByOrderByPriorityAsc(), acceptorId, day);
    }

    /** Acceptor-user surcharge covering this project on {@code day}, if one is set. */
    public Optional<AiMarkupRule> userRuleFor(UUID projectId, LocalDate day) {
        // projectId is matched against the rule's acceptorId field.
        return pick(AiMarkupRule.SCOPE_ACCEPTOR_USER, rules.findAllByOrderByPriorityAsc(), projectId, day);
    }

    /** Pick the best matching active rule of the given scope covering
     *  {@code acceptorId} on {@code day}: rules bound to the acceptor beat
     *  general ones, then the lowest priority wins. */
    static Optional<AiMarkupRule> pick(String scope, List<AiMarkupRule> all, UUID acceptorId, LocalDate day) {
        if (all == null || all.isEmpty()) return Optional.empty();
        // false sorts before true, so acceptor-bound rules win before priority is compared. A null
        // acceptorId matches only unbound rules.
        return all.stream()
                .filter(r -> r.inScope(scope))
                .filter(AiMarkupRule::isActive)
                .filter(r -> r.coversDay(day))
                .filter(r -> r.getAcceptorId() == null
                        || r.getAcceptorId().equals(acceptorId))
                .min(Comparator
                        .comparing((AiMarkupRule r) -> r.getAcceptorId() == null)
                        .thenComparingInt(AiMarkupRule::getPriority))
                .map(Optional::of)
                .orElse(Optional.empty());
    }

    /** Create-or-update a rule, stamping setBy/updatedAt and a fresh id for new rows. */
    @Transactional
    public AiMarkupRule save(AiMarkupRule rule, String setBy) {
        // Only new rules get an id and createdAt. Updates keep whatever createdAt they carry.
        if (rule.getId() == null) {
            rule.setId(UUID.randomUUID());
            rule.setCreatedAt(new Date());
        }
        // isActive already reads null as active, and this step also stores ACTIVE in the column.
        if (rule.getStatus() == null) {
            rule.setStatus(AiMarkupRule.STATUS_ACTIVE);
        }
        rule.setSetBy(setBy);
        rule.setUpdatedAt(new Date());
        return rules.save(rule);
    }

    public List<AiMarkupRule> all() {
        return rules.findAllByOrderByPriorityAsc();
    }

    public Optional<AiMarkupRule> byId(UUID id) {
        return id == null ? Optional.empty() : rules.findById(id);
    }
}
