package com.eldanix.mailbox.rules;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON (de)serialiser for the rule condition list.
 */
public final class MailRuleConditions {

    /**
     * One shared mapper is used with its default settings. Unknown properties or enum names fail
     * the whole read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private MailRuleConditions() {}

    /** Parses a stored conditions blob; never throws (a corrupt blob yields "empty", and an empty rule is inert). */
    public static List<MailRuleCondition> parse(String json) {
        // Null or blank means no structured conditions, so of() falls back to the legacy columns.
        if (json == null || json.isBlank()) return List.of();
        try {
            final List<MailRuleCondition> rows = MAPPER.readValue(json, new TypeReference<List<MailRuleCondition>>() {});
            // The JSON literal "null" deserialises to a null list.
            if (rows == null) return List.of();
            // A rule needs a field and an operator to be evaluable at all.
            return rows.stream().filter(r -> r != null && r.field() != null && r.operator() != null).toList();
        } catch (Exception broken) {
            // One bad row discards every row. An empty result then makes of() use the legacy
            // columns, not an inert rule.
            return List.of();
        }
    }

    /** Serialises a condition list for storage; an empty list persists as null (= legacy columns apply). */
    public static String write(List<MailRuleCondition> conditions) {
        // Storing null rather than "[]" keeps the legacy fallback explicit. Both parse to an empty
        // list anyway.
        if (conditions == null || conditions.isEmpty()) return null;
        try {
            return MAPPER.writeValueAsString(conditions);
        } catch (Exception impossible) {
            // A failed write also stores null, so the legacy columns would apply.
            return null;
        }
    }

    /**
     * The condition list a rule evaluates: its structured conditions when present, otherwise the
     * legacy columns synthesised into the equivalent conditions.
     */
    public static List<MailRuleCondition> of(MailRule rule) {
        // A null rule gives no conditions, and the engine treats that as no match.
        if (rule == null) return List.of();
        final List<MailRuleCondition> stored = parse(rule.getConditionsJson());
        // Any usable structured row wins. Legacy columns are ignored even when they are set.
        if (!stored.isEmpty()) return stored;

        // Legacy columns always become CONTAINS, HAS or HAS_NOT. All of these narrow, so any set
        // column lets the rule match.
        final List<MailRuleCondition> legacy = new ArrayList<>();
        if (notBlank(rule.getFromContains())) {
            legacy.add(new MailRuleCondition(MailRuleCondition.Field.FROM, MailRuleCondition.Operator.CONTAINS, rule.getFromContains()));
        }
        if (notBlank(rule.getToContains())) {
            legacy.add(new MailRuleCondition(MailRuleCondition.Field.TO, MailRuleCondition.Operator.CONTAINS, rule.getToContains()));
        }
        if (notBlank(rule.getSubjectContains())) {
            legacy.add(new MailRuleCondition(MailRuleCondition.Field.SUBJECT, MailRuleCondition.Operator.CONTAINS, rule.getSubjectContains()));
        }
        // TRUE maps to HAS and FALSE to HAS_NOT; null adds no condition.
        if (rule.getHasAttachments() != null) {
            legacy.add(new MailRuleCondition(
                MailRuleCondition.Field.HAS_ATTACHMENTS,
                rule.getHasAttachments() ? MailRuleCondition.Operator.HAS : MailRuleCondition.Operator.HAS_NOT,
                null));
        }
        // The returned list is immutable.
        return List.copyOf(legacy);
    }

    private static boolean notBlank(String value) {
        return value != null && !value.isBlank();
    }
}
