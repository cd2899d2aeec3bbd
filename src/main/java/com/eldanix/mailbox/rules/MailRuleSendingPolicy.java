package com.eldanix.mailbox.rules;

import com.eldanix.mailbox.automation.MailAutomatedMail;
import com.eldanix.mailbox.forwarding.MailForwardingPolicy;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The <b>pure deciding half</b> of a rule's forward and auto-reply actions — no IMAP, no SMTP, no
 * clock, no repository: facts in, a {@link Verdict} out.
 */
public final class MailRuleSendingPolicy {

    /**
     * This is a rolling window of 86,400,000 ms, not a calendar day. A reply sent 23 hours ago
     * still blocks.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private MailRuleSendingPolicy() {
    }

    /** The one decision a message gets, whatever the action. */
    public enum Verdict {
        /**
         * The only verdict that lets the action go ahead.
         */
        SEND,
        /** No forward/reply configured on the rule. */
        NO_ACTION,
        /** The message is not arriving mail. */
        NOT_ARRIVING,
        /** No sender, or automated mail. */
        AUTOMATED,
        /** Bulk mail. */
        BULK,
        /** The target is the account's own address. */
        SELF,
        /** At most one reply per person per rule per day. */
        ALREADY_TODAY,
        /** Already auto-forwarded, or forwarded too many times. */
        ALREADY_FORWARDED
    }

    /** Whether a matched message gets forwarded to the rule's forward address. */
    public static Verdict forwardVerdict(MailRule rule, String ownEmail, Map<String, String> headers, boolean arriving) {
        final String target = normalize(rule == null ? null : rule.getForwardTo());
        // Checked first, so a rule without a forward reports NO_ACTION even for outgoing mail.
        if (target == null) return Verdict.NO_ACTION;
        if (!arriving) return Verdict.NOT_ARRIVING;
        final String own = normalize(ownEmail);
        if (own != null && own.equals(target)) return Verdict.SELF;
        final Map<String, String> h = headers == null ? Map.of() : headers;
        // The key is looked up lowercased, so the header map must use lowercase names for this
        // check to apply.
        final String autoSubmitted = h.getOrDefault("auto-submitted", "").trim().toLowerCase(Locale.ROOT);
        // startsWith also catches the value when it carries trailing parameters.
        if (autoSubmitted.startsWith("auto-forwarded")) return Verdict.ALREADY_FORWARDED;
        // Three or more hops, as counted by MailForwardingPolicy.hops, stop the forward.
        if (MailForwardingPolicy.hops(h) >= 3) return Verdict.ALREADY_FORWARDED;
        return Verdict.SEND;
    }

    /**
     * Whether a matched message earns an automatic reply.
     *
     * <p>Ordered: the cheap facts (direction, a sender at all) are ruled out before the later ones.</p>
     */
    public static Verdict replyVerdict(MailRule rule,
                                       String senderEmail,
                                       String ownEmail,
                                       Map<String, String> headers,
                                       Date lastRepliedAt,
                                       Date now,
                                       boolean arriving) {
        // A subject alone does not enable replies; only a non-blank body does.
        final String body = rule == null ? null : rule.getReplyBodyText();
        if (body == null || body.isBlank()) return Verdict.NO_ACTION;
        if (!arriving) return Verdict.NOT_ARRIVING;
        final String sender = normalize(senderEmail);
        // A message without a sender address is treated as automated.
        if (sender == null) return Verdict.AUTOMATED;
        final String own = normalize(ownEmail);
        if (own != null && own.equals(sender)) return Verdict.SELF;
        // Absent headers count as an empty map, not as a failure.
        final Map<String, String> h = headers == null ? Map.of() : headers;
        if (MailAutomatedMail.automated(sender, h)) return Verdict.AUTOMATED;
        if (MailAutomatedMail.bulk(h)) return Verdict.BULK;
        // now must be non-null whenever lastRepliedAt is. This is checked last, so a blocked
        // message reports the earlier reason.
        if (lastRepliedAt != null && now.getTime() - lastRepliedAt.getTime() < DAY_MS) return Verdict.ALREADY_TODAY;
        return Verdict.SEND;
    }

    /**
     * Null, empty and whitespace-only values all become null.
     */
    private static String normalize(String value) {
        if (value == null) return null;
        final String trimmed = value.trim().toLowerCase(Locale.ROOT);
        return trimmed.isEmpty() ? null : trimmed;
    }
}
