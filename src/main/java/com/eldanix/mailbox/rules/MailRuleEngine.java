package com.eldanix.mailbox.rules;

import com.eldanix.mailbox.model.MailboxMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure, stateless filter evaluation — unit-testable on plain message inputs with no
 * Spring/IMAP/DB dependency.
 */
public final class MailRuleEngine {

    private MailRuleEngine() {
    }

    /**
     * Rules that match a message, in run order (input order preserved). A rule with {@code stop_after}
     * halts further rules for the same message — so only matched rules up to and including the first
     * stop-after are returned. A rule must be {@code enabled} to be considered.
     */
    public static List<Match> matching(MailboxMessage message,
                                       String senderEmail,
                                       String recipients,
                                       List<MailRule> rules) {
        final List<Match> matched = new ArrayList<>();
        // Null input gives an empty, still mutable list.
        if (message == null || rules == null) return matched;
        for (final MailRule rule : rules) {
            if (rule == null || !rule.isEnabled()) continue;
            if (matches(rule, message, senderEmail, recipients)) {
                matched.add(new Match(rule));
                // Only a matching stop-after rule halts. A stop-after rule that misses lets later
                // rules run.
                if (rule.isStopAfter()) break;
            }
        }
        return matched;
    }

    /**
     * Whether a rule matches a message. The conditions are combined with the rule's {@code matchAll}
     * toggle: AND when true, OR when false.
     *
     * <p>A rule matches NOTHING unless at least one condition NARROWS it ({@code narrowing()}) — an
     * exclusion alone would otherwise swallow every non-excluded message — and in ALL mode every
     * condition must hold. Blank conditions abstain.</p>
     */
    public static boolean matches(MailRule rule, MailboxMessage message, String senderEmail, String recipients) {
        if (rule == null || message == null) return false;
        final List<MailRuleCondition> conditions = MailRuleConditions.of(rule);
        // A rule with no conditions never fires.
        if (conditions.isEmpty()) return false;
        // For example, a lone NOT_CONTAINS "newsletter" matches nothing.
        if (conditions.stream().noneMatch(MailRuleCondition::narrowing)) return false;
        for (final MailRuleCondition condition : conditions) {
            // A blank CONTAINS abstains, so in ANY mode it must not decide the rule.
            if (!rule.isMatchAll() && condition.operator() == MailRuleCondition.Operator.CONTAINS
                    && isBlank(condition.value())) continue;
            final boolean hit = matches(condition, message, senderEmail, recipients);
            if (rule.isMatchAll() && !hit) return false;  // AND: one miss fails the rule
            if (!rule.isMatchAll() && hit) return true;   // OR: one hit decides
        }
        // The loop ended without deciding. In ALL mode every condition held; in ANY mode none hit.
        return rule.isMatchAll();
    }

    /**
     * Evaluates ONE structured condition. A CONTAINS with a non-blank value against an absent field is
     * false, never a vacuous match.
     */
    private static boolean matches(MailRuleCondition condition, MailboxMessage message, String senderEmail, String recipients) {
        // A null attachment flag counts as no attachments.
        final boolean hasAttachments = Boolean.TRUE.equals(message.getHasAttachments());
        final String haystack = switch (condition.field()) {
            case FROM -> senderEmail;
            case TO -> recipients;
            case SUBJECT -> message.getSubject();
            // This field has no text, so text operators see a null haystack.
            case HAS_ATTACHMENTS -> null;
        };
        return switch (condition.operator()) {
            case CONTAINS -> contains(haystack, condition.value());
            // Unlike CONTAINS, a blank value here is false, not an abstention. A value against an
            // absent field is true: "promo" with a null sender matches.
            case NOT_CONTAINS -> !isBlank(condition.value()) && !contains(haystack, condition.value());
            case EQUALS -> equals(haystack, condition.value());
            case HAS -> hasAttachments;
            case HAS_NOT -> !hasAttachments;
        };
    }

    private static boolean equals(String haystack, String needle) {
        if (isBlank(needle) || haystack == null) return false;
        final String wanted = needle.trim().toLowerCase(Locale.ROOT);
        // A field can hold several addresses ("bob@mail.example, carol@mail.example"): equality means one
        // of them IS the value, or the whole field equals it (a multi-word subject) — compare whole, then split.
        if (haystack.trim().toLowerCase(Locale.ROOT).equals(wanted)) return true;
        for (final String part : haystack.toLowerCase(Locale.ROOT).split("[,;\\s]+")) {
            if (part.trim().equals(wanted)) return true;
        }
        return false;
    }

    private static boolean contains(String haystack, String needle) {
        // A blank needle passes, so a blank condition never fails an ALL rule.
        if (isBlank(needle)) return true;        // blank condition abstains
        if (haystack == null) return false;
        // Locale.ROOT keeps case folding the same on every server locale. The needle is trimmed,
        // so " acme " matches "ACME Ltd".
        return haystack.toLowerCase(Locale.ROOT).contains(needle.trim().toLowerCase(Locale.ROOT));
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** A rule that matched a message. */
    public record Match(MailRule rule) {
    }
}
