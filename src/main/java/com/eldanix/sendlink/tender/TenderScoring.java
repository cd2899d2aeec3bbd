package com.eldanix.sendlink.tender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Scores bid responses against a tender request and surfaces the winner.
 *
 * <ul>
 *   <li>each panel criterion contributes {@code weight / 100} times the mean of
 *       the evaluators' filled scores;</li>
 *   <li>the price criterion is derived: {@code cheapestCost / supplierCost * 5},
 *       weighted by its own {@code weight / 100};</li>
 *   <li>the weighted total is scaled to 0..100;</li>
 *   <li>a bid failing a must-have requirement gets no score and no rank.</li>
 * </ul>
 *
 * <p>The winner is the first bid with the highest score; {@code tie} is set
 * when more than one bid shares that score.
 */
public final class TenderScoring {

    private TenderScoring() {}

    /** What the pack shows for one supplier. */
    public record Row(int index, String company, double cost,
                      Double priceScore, Double[] averages,
                      double weighted, Double score100, Integer rank,
                      int mustFailed) {

        /** True when every must-have minimum was met. */
        public boolean qualified() { return mustFailed == 0; }
    }

    public record Result(List<Row> rows, Integer winner, boolean tie) {

        /** Ranked bids only, best first; equal ranks in supplier order. */
        public List<Row> ranked() {
            return rows.stream().filter(r -> r.rank != null)
                       .sorted(Comparator.comparingInt(Row::rank).thenComparingInt(Row::index))
                       .toList();
        }

        public List<Row> disqualified() {
            return rows.stream().filter(r -> r.rank == null).toList();
        }

        /** The cheapest bid by cost, regardless of score; the first one on equal cost. */
        public Row cheapest() {
            Row best = null;
            for (Row r : rows) {
                // Strict < keeps the earlier row on equal cost. Disqualified bids are included;
                // returns null when there are no rows.
                if (best == null || r.cost < best.cost) best = r;
            }
            return best;
        }
    }

    /** Score a set of responses against a request and the current panel grid. */
    public static Result compute(TenderRequest request, List<SupplierResponse> responses, TenderScores scores) {
        // A sixth supplier would index past the grid's five supplier slots.
        if (responses.size() > TenderRequest.MAX_SUPPLIERS) {
            throw new IllegalArgumentException("ERR_TENDER_TOO_MANY_SUPPLIERS");
        }
        TenderScores s = scores == null ? TenderScores.empty() : scores;
        List<TenderRequest.Criterion> panel = request.panelCriteria();
        TenderRequest.Criterion price = request.priceCriterion();
        double priceWeight = price == null ? 0.0 : price.weight() / 100.0;

        double min = Double.POSITIVE_INFINITY;
        // Disqualified bids count too, so a disqualified cheapest bid still sets the price
        // benchmark.
        for (SupplierResponse r : responses) if (r.cost() > 0) min = Math.min(min, r.cost());

        List<Row> rows = new ArrayList<>();
        for (int j = 0; j < responses.size(); j++) {
            SupplierResponse r = responses.get(j);
            double cost = r.cost();
            // Example: cheapest 80 and cost 100 give 80 / 100 × 5 = 4.0; the cheapest bid gets 5.
            // A cost of zero or less gives null, which adds nothing.
            Double priceScore = cost > 0 ? min / cost * 5.0 : null;

            Double[] averages = new Double[panel.size()];
            double weighted = 0.0;
            // compute does not call requireValid(). More than six panel criteria would throw in
            // s.get.
            for (int k = 0; k < panel.size(); k++) {
                double sum = 0; int n = 0;
                // Every evaluator slot is read regardless of request.evaluators. Unfilled cells
                // are skipped, so 4 and 5 with one blank average 4.5, and an all-blank criterion
                // adds nothing.
                for (int e = 0; e < TenderRequest.MAX_EVALUATORS; e++) {
                    Integer v = s.get(e, k, j);
                    if (v != null) { sum += v; n++; }
                }
                averages[k] = n == 0 ? null : sum / n;
                if (averages[k] != null) weighted += (panel.get(k).weight() / 100.0) * averages[k];
            }
            weighted += priceWeight * (priceScore == null ? 0.0 : priceScore);

            // A must-have minimum that is not met is a disqualification, not a
            // low score.
            int must = r.mustFailed(request);
            Double score100 = must > 0 ? null
                    : weighted / 5.0 * 100.0;
            rows.add(new Row(j, r.company(), cost, priceScore, averages, weighted, score100, null, must));
        }

        List<Row> out = new ArrayList<>();
        Integer winner = null;
        double max = Double.NEGATIVE_INFINITY;
        int atMax = 0;
        for (Row r : rows) {
            if (r.score100() == null) continue;
            // Strict > keeps the first index among equal top scores. Ties use exact double
            // equality.
            if (r.score100() > max) { max = r.score100(); winner = r.index(); atMax = 1; }
            else if (r.score100().doubleValue() == max) atMax++;
        }
        for (Row r : rows) {
            Integer rank = null;
            if (r.score100() != null) {
                int above = 0;
                // Competition ranking: two bids sharing the top score are both rank 1, and the
                // next bid is rank 3.
                for (Row o : rows) if (o.score100() != null && o.score100() > r.score100()) above++;
                rank = above + 1;
            }
            out.add(new Row(r.index(), r.company(), r.cost(), r.priceScore(), r.averages(),
                    r.weighted(), r.score100(), rank, r.mustFailed()));
        }
        // winner is null when there are no responses or every bid is disqualified. tie counts only
        // qualified bids.
        return new Result(List.copyOf(out), winner, atMax > 1);
    }
}
