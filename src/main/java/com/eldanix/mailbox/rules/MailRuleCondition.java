package com.eldanix.mailbox.rules;

/**
 * One structured rule condition: a {@link Field}, an {@link Operator}, and the operator's argument.
 * Stored as a JSON array on {@link MailRule#getConditionsJson()}.
 *
 * <p>This SUPERSEDES the fixed {@code *_contains} columns, which are kept for legacy rows.</p>
 */
public record MailRuleCondition(MailRuleCondition.Field field, MailRuleCondition.Operator operator, String value) {

    /**
     * FROM, TO and SUBJECT compare text. HAS_ATTACHMENTS has no text, so only HAS and HAS_NOT make
     * sense for it.
     */
    public enum Field {
        FROM, TO, SUBJECT,
        HAS_ATTACHMENTS
    }

    /**
     * HAS and HAS_NOT test the attachment flag whatever the field is, and ignore the value.
     */
    public enum Operator { CONTAINS, NOT_CONTAINS, EQUALS, HAS, HAS_NOT }

    /**
     * Whether this condition is an allow-list (true) or an exclusion (false).
     * <p>A rule made only of exclusions would match every message it was never aimed at — exclusions
     * may NARROW a rule, never be the whole of it.</p>
     */
    public boolean narrowing() {
        // Only NOT_CONTAINS counts as an exclusion. Any new exclusion operator must also return
        // false here.
        return operator != Operator.NOT_CONTAINS;
    }
}
