package com.eldanix.sendlink.tender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The bid request responses are compared against, and the limits on that request.
 */
public record TenderRequest(
        String title,
        String reference,
        String organization,
        String preparedBy,
        String approver,
        String summary,
        String currency,
        List<Criterion> criteria,
        List<Requirement> requirements,
        List<Evaluator> evaluators) {

    public record Criterion(String name, String description, double weight, boolean price) {}

    /** A requirement; {@code must} marks a must-have minimum.
     *  A blank {@code id} falls back to R1, R2, ... by position. */
    public record Requirement(String id, String text, boolean must) {}

    public record Evaluator(String name, String role) {}

    public static final int MAX_PANEL_CRITERIA = 6;
    public static final int MAX_REQUIREMENTS = 10;
    public static final int MAX_SUPPLIERS = 5;
    public static final int MAX_EVALUATORS = 3;
    public static final int YEARS = 3;

    public TenderRequest {
        // The copies keep later changes to the caller's lists out of the record. List.copyOf
        // throws NullPointerException on a null element.
        criteria = criteria == null ? List.of() : List.copyOf(criteria);
        requirements = requirements == null ? List.of() : List.copyOf(requirements);
        evaluators = evaluators == null ? List.of() : List.copyOf(evaluators);
        // Blank means USD; otherwise the code is trimmed and upper-cased.
        currency = currency == null || currency.isBlank() ? "USD" : currency.trim().toUpperCase(Locale.ROOT);
    }

    /** The panel-scored criteria — everything except the price row. */
    public List<Criterion> panelCriteria() {
        return criteria.stream().filter(c -> !c.price).toList();
    }

    /** The first price criterion, or null. Its score is computed, not typed. */
    public Criterion priceCriterion() {
        return criteria.stream().filter(Criterion::price).findFirst().orElse(null);
    }

    /** The requirement's trimmed id, or "R" plus its 1-based position when blank. */
    public String requirementId(int index) {
        Requirement r = requirements.get(index);
        // The index must be within requirements, or get throws.
        return (r.id != null && !r.id.isBlank()) ? r.id.trim() : "R" + (index + 1);
    }

    /** Everything wrong with the request, as error keys without duplicates. */
    public List<String> problems() {
        List<String> out = new ArrayList<>();
        if (title == null || title.isBlank()) out.add("ERR_TENDER_TITLE");
        if (criteria.isEmpty()) out.add("ERR_TENDER_CRITERIA");
        // The price row is not counted. This cap matches the six criterion slots of TenderScores.
        if (panelCriteria().size() > MAX_PANEL_CRITERIA) out.add("ERR_TENDER_TOO_MANY_CRITERIA");
        // priceCriterion() reads only the first price row, so a second one would be ignored in
        // scoring.
        if (criteria.stream().filter(Criterion::price).count() > 1) out.add("ERR_TENDER_TWO_PRICE_CRITERIA");

        double sum = 0;
        for (Criterion c : criteria) {
            if (c.name == null || c.name.isBlank()) out.add("ERR_TENDER_CRITERION_NAME");
            // Negated comparisons make NaN fail the check, so a NaN weight is flagged rather than
            // passing silently.
            if (!(c.weight >= 0) || !(c.weight <= 100)) out.add("ERR_TENDER_WEIGHT");
            sum += c.weight;
        }
        // The weights must add up to 100.
        if (!criteria.isEmpty() && Math.abs(sum - 100.0) > 1e-6) out.add("ERR_TENDER_WEIGHTS_NOT_100");

        if (requirements.size() > MAX_REQUIREMENTS) out.add("ERR_TENDER_TOO_MANY_REQUIREMENTS");
        for (Requirement r : requirements) {
            if (r.text == null || r.text.isBlank()) out.add("ERR_TENDER_REQUIREMENT_TEXT");
        }
        if (evaluators.size() > MAX_EVALUATORS) out.add("ERR_TENDER_TOO_MANY_EVALUATORS");
        // The per-criterion checks can add the same key once per row. distinct() keeps the
        // first-occurrence order.
        return out.stream().distinct().toList();
    }

    /** Throws on the first problem; used to refuse a request early. */
    public void requireValid() {
        List<String> p = problems();
        // The message is the earliest key in problems() order, so a title error wins over any
        // later one.
        if (!p.isEmpty()) throw new IllegalArgumentException(p.get(0));
    }
}
