/*
 * Builds a vendor selection memo as .docx bytes from a tender request, the supplier responses and
 * the panel scores. render calls TenderScoring.compute once and takes every figure from the
 * returned Result: per-supplier rows, the ranked and disqualified lists, the winner index, the
 * cheapest row and the tie flag. It writes five numbered sections into a single TenderDocx, in the
 * order of its calls. Every label comes from TEXTS under the language code, and placeholders are
 * filled by f. missingScores checks the panel score grid for gaps among ranked suppliers only.
 */
package com.eldanix.sendlink.tender;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The vendor selection memo, rendered as a .docx document.
 *
 * <p>Scores, costs, ranks and the winner come from the {@link TenderScoring} engine.
 * A supplier that misses a must requirement is listed without a rank.</p>
 */
public final class SelectionMemo {
    /**
     * Private so the class has no instances; all of its work is done by static methods.
     */
    private SelectionMemo() {
    }

    /**
     * Returns the finished document as bytes from TenderDocx.bytes after the last section is
     * written; the date argument only fills the date cell of the addressing block.
     */
    public static byte[] render(TenderRequest request, List<SupplierResponse> responses,
            TenderScores scores, String language, LocalDate date) {
        // TEXTS has only the keys en, ja, de, es and ru, so the code TenderLang.of returns must be
        // one of these. Otherwise t is null and the first t.get call throws a
        // NullPointerException.
        String lang = TenderLang.of(language);
        Map<String, String> t = TEXTS.get(lang);
        // Scoring runs once here, so the results table, the averages table, the winner paragraph
        // and the notes all read the same Result and cannot disagree with each other.
        TenderScoring.Result result = TenderScoring.compute(request, responses, scores);
        // The currency code goes unchanged into the cost column header and the sentences, and it
        // is also passed to TenderLang.money for every amount.
        String cur = request.currency();
        // A blank reference or organization becomes an empty string so that f never inserts
        // "null". The title gets no such check, so request.title() must not be null.
        String ref = blank(request.reference()) ? "" : request.reference().trim();
        // The title is trimmed once here and then reused in the subject line and the opening
        // paragraph.
        String title = request.title().trim();
        String org = blank(request.organization()) ? "" : request.organization().trim();
        // years only fills the {y} placeholders in labels and sentences, and every cost figure
        // comes from TenderScoring. Changing this value changes the wording, not the computed
        // costs.
        int years = 3;

        // Every call on d appends content, so the order of the calls below is the order of the
        // sections in the memo.
        TenderDocx d = new TenderDocx(lang);
        d.title(t.get("title"));
        // Only Japanese memos get the stamp table. Its second row puts two line breaks in each
        // cell to leave space below each label. As with every table in this method whose first row
        // holds labels, the last argument is true.
        if ("ja".equals(lang)) {
            // 承認/審査/起案 stamp boxes.
            d.table(List.of(new String[]{"承認", "審査", "起案"}, new String[]{"\n\n", "\n\n", "\n\n"}),
                    new double[]{1, 1, 1}, true);
        }

        // Addressing block. Who from, who to, re.
        List<String[]> head = new ArrayList<>();
        // A missing approver leaves the cell empty instead of printing null; the sign-off table at
        // the end handles the approver the same way.
        head.add(new String[]{t.get("to"), blank(request.approver()) ? "" : request.approver()});
        // The preparer goes into the "from" cell; the sign-off table reuses the same value.
        head.add(new String[]{t.get("from"), blank(request.preparedBy()) ? "" : request.preparedBy()});
        // TenderLang.date formats the date for the memo's language.
        head.add(new String[]{t.get("date"), TenderLang.date(date, lang)});
        // For example, ref "RFP-7" and title "CRM" give "Award recommendation — RFP-7, CRM" in
        // English.
        head.add(new String[]{t.get("subject"), f(t.get("subjectLine"),
                "ref", ref, "title", title)});
        // A two-column label/value table, so the last argument is false. The width array has one
        // entry per cell of each row.
        d.table(head, new double[]{1.4, 5.3}, false);

        // 1. What we bought, who asked for it.
        d.heading(t.get("h1"));
        // The bought template uses all three values, so a blank organization or reference leaves a
        // gap in the sentence rather than a placeholder.
        d.para(f(t.get("bought"), "org", org, "title", title, "ref", ref));
        // The free-text summary is printed as its own paragraph only when it has non-blank text.
        if (!blank(request.summary())) d.para(request.summary().trim());

        // 2. Who took part and who was disqualified.
        d.heading(t.get("h2"));
        // Counts only the requirements flagged must, while total counts all of them. For example,
        // 8 requirements of which 5 are must gives "Must requirements: 5 of 8."
        long musts = request.requirements().stream().filter(TenderRequest.Requirement::must).count();
        // n counts every response received, including suppliers that are later disqualified.
        d.para(f(t.get("received"), "n", Integer.toString(responses.size())));
        d.para(f(t.get("musts"), "m", Long.toString(musts),
                "total", Integer.toString(request.requirements().size())));
        // One bullet per result row. A supplier with mustFailed 2 reads "Acme — does not meet 2
        // must requirement(s); not ranked"; a qualified one gets the meets-every-must line.
        List<String> who = new ArrayList<>();
        for (TenderScoring.Row r : result.rows()) {
            who.add(r.qualified() ? f(t.get("qualified"), "company", r.company())
                    : f(t.get("disqualified"), "company", r.company(), "k", Integer.toString(r.mustFailed())));
        }
        d.bullets(who);
        // The panel table, with its bold caption and Evaluator/Role header row, appears only when
        // the request lists evaluators.
        if (!request.evaluators().isEmpty()) {
            d.bold(t.get("panel"));
            List<String[]> panel = new ArrayList<>();
            panel.add(new String[]{t.get("evaluator"), t.get("role")});
            for (TenderRequest.Evaluator e : request.evaluators()) {
                // A blank role becomes an empty cell, while the name is printed as given.
                panel.add(new String[]{e.name(), blank(e.role()) ? "" : e.role()});
            }
            d.table(panel, new double[]{2.6, 4.1}, true);
        }

        // 3. The results table: ranked suppliers first, then the disqualified ones.
        d.heading(t.get("h3"));
        // The note explains the formulas TenderScoring uses, with {y} set to years in each place
        // it appears. It is text only and does no calculation.
        d.note(f(t.get("method"), "y", Integer.toString(years)));
        List<String[]> rows = new ArrayList<>();
        // Six header cells, matching the six cells of each supplier row below and the six widths
        // at the table call.
        rows.add(new String[]{t.get("rank"), t.get("supplier"), t.get("mustNotMet"),
                f(t.get("cost"), "y", Integer.toString(years), "cur", cur),
                t.get("weighted"), t.get("score")});
        // A copy is made so that appending the disqualified rows does not change result.ranked().
        // Ranked suppliers come first and disqualified ones last, and the averages table uses this
        // same order for its columns.
        List<TenderScoring.Row> order = new ArrayList<>(result.ranked());
        order.addAll(result.disqualified());
        for (TenderScoring.Row r : order) {
            // An unranked row shows a dash for rank and the translated not-ranked text in place of
            // a score out of 100. Cost and weighted score are shown for every row.
            rows.add(new String[]{
                    r.rank() == null ? "—" : r.rank().toString(),
                    r.company(),
                    Integer.toString(r.mustFailed()),
                    TenderLang.money(r.cost(), cur, lang),
                    TenderLang.number(r.weighted(), 2, lang),
                    r.score100() == null ? t.get("notRanked") : TenderLang.number(r.score100().doubleValue(), 1, lang)});
        }
        // The column widths are listed in the same order as the header cells above.
        d.table(rows, new double[]{0.8, 2.4, 1.2, 1.6, 1.2, 1.1}, true);

        // Average panel score per criterion and supplier, plus the price score row.
        List<TenderRequest.Criterion> panelCriteria = request.panelCriteria();
        // The averages table is skipped when there are no suppliers, or when there are neither
        // panel criteria nor a price criterion.
        if (!order.isEmpty() && (!panelCriteria.isEmpty() || request.priceCriterion() != null)) {
            d.bold(t.get("averages"));
            List<String[]> avg = new ArrayList<>();
            // Two label columns followed by one column per supplier, in the results-table order.
            String[] h = new String[2 + order.size()];
            h[0] = t.get("criterion");
            h[1] = t.get("weight");
            for (int i = 0; i < order.size(); i++) h[2 + i] = order.get(i).company();
            avg.add(h);
            // One row per panel criterion. Its position k must match the index into each row's
            // averages array, so that array needs at least as many entries as panelCriteria.
            for (int k = 0; k < panelCriteria.size(); k++) {
                String[] row = new String[2 + order.size()];
                row[0] = panelCriteria.get(k).name();
                // The weight is printed with no decimals followed by a percent sign, so a weight
                // of 30 shows as "30%".
                row[1] = TenderLang.number(panelCriteria.get(k).weight(), 0, lang) + "%";
                for (int i = 0; i < order.size(); i++) {
                    Double a = order.get(i).averages()[k];
                    // A null average, meaning the criterion has no score for that supplier, shows
                    // as a dash instead of a number.
                    row[2 + i] = a == null ? "—" : TenderLang.number(a.doubleValue(), 2, lang);
                }
                avg.add(row);
            }
            // The price criterion, if present, adds one last row after the panel criteria, filled
            // from each row's priceScore rather than from the averages.
            TenderRequest.Criterion price = request.priceCriterion();
            if (price != null) {
                String[] row = new String[2 + order.size()];
                // For a price criterion named "Price", the English label reads "Price, price
                // score".
                row[0] = f(t.get("priceRow"), "price", price.name());
                row[1] = TenderLang.number(price.weight(), 0, lang) + "%";
                for (int i = 0; i < order.size(); i++) {
                    Double p = order.get(i).priceScore();
                    row[2 + i] = p == null ? "—" : TenderLang.number(p.doubleValue(), 2, lang);
                }
                avg.add(row);
            }
            // Widths are built to the column count: 2.4 for the criterion name, 0.7 for the weight
            // and 1.0 for each supplier, so the array grows with the number of suppliers.
            double[] shares = new double[2 + order.size()];
            shares[0] = 2.4;
            shares[1] = 0.7;
            for (int i = 0; i < order.size(); i++) shares[2 + i] = 1.0;
            d.table(avg, shares, true);
        }

        // 4. Recommendation and rationale.
        d.heading(t.get("h4"));
        // Without a winner the section is a single sentence, and none of the cheaper-supplier, tie
        // or missing-score notes is written.
        if (result.winner() == null) {
            d.para(t.get("none"));
        } else {
            // The winner index is used for both result.rows() and responses, so the code relies on
            // both lists being in the same supplier order.
            TenderScoring.Row w = result.rows().get(result.winner());
            SupplierResponse ws = responses.get(result.winner());
            // A missing one-time or annual price is shown as zero money. The winner's score100 is
            // unboxed here, so a winning row must carry a score.
            d.para(f(t.get("recommend"), "win", w.company(), "y", Integer.toString(years),
                    "cost", TenderLang.money(w.cost(), cur, lang), "cur", cur,
                    "once", TenderLang.money(ws.priceOneTime() == null ? 0.0 : ws.priceOneTime().doubleValue(), cur, lang),
                    "annual", TenderLang.money(ws.priceAnnual() == null ? 0.0 : ws.priceAnnual().doubleValue(), cur, lang),
                    "score", TenderLang.number(w.score100(), 1, lang)));
            // Notes: a cheaper supplier than the winner, a tie, missing scores.
            List<String> notes = new ArrayList<>();
            // The cheapest-supplier note is added only when the cheapest row is a different
            // supplier from the winner, compared by row index.
            TenderScoring.Row low = result.cheapest();
            // If the cheapest supplier is qualified, its cost and score are quoted and its
            // score100 must be non-null. If it is disqualified, only its count of failed must
            // requirements is given.
            if (low != null && low.index() != w.index()) {
                notes.add(low.qualified()
                        ? f(t.get("lowest"), "low", low.company(), "y", Integer.toString(years),
                                "lowcost", TenderLang.money(low.cost(), cur, lang), "cur", cur,
                                "lowscore", TenderLang.number(low.score100().doubleValue(), 1, lang))
                        : f(t.get("lowestOut"), "low", low.company(), "y", Integer.toString(years),
                                "k", Integer.toString(low.mustFailed())));
            }
            // The tie note asks the reader to record a tie-break; the winner shown above is still
            // the single index Result reports.
            if (result.tie()) notes.add(t.get("tie"));
            // Flags the result as preliminary when any ranked supplier lacks a panel score; gaps
            // for disqualified suppliers do not count.
            if (missingScores(request, result, scores)) notes.add(t.get("missing"));
            // The notes become a bullet list only when at least one of the three applies.
            if (!notes.isEmpty()) d.bullets(notes);
        }

        // 5. Sign-off.
        d.heading(t.get("h5"));
        // Each row holds a role label, a name cell (empty if blank) and a signature/date label.
        // The table has no header row, so the last argument is false.
        List<String[]> sign = new ArrayList<>();
        sign.add(new String[]{t.get("preparedBy"),
                blank(request.preparedBy()) ? "" : request.preparedBy(), t.get("signature")});
        sign.add(new String[]{t.get("approvedBy"),
                blank(request.approver()) ? "" : request.approver(), t.get("signature")});
        d.table(sign, new double[]{1.6, 3.0, 2.1}, false);
        // Japanese memos end with the 以上 closing mark, placed by d.right after the sign-off table.
        if ("ja".equals(lang)) d.right("以上");

        // The bytes are taken only after the last section, so all content written above is
        // included.
        return d.bytes();
    }

    /** True when any (evaluator, criterion, ranked supplier) cell has no score. */
    private static boolean missingScores(TenderRequest request, TenderScoring.Result result,
            TenderScores scores) {
        // n is the number of panel criteria. The price criterion is left out because price scores
        // are derived, not entered by evaluators.
        int n = request.panelCriteria().size();
        // The number of evaluators comes from ComparisonWorkbook.evaluatorCount rather than from
        // the request's evaluator list, so the check covers the same score grid the workbook uses.
        int evaluators = ComparisonWorkbook.evaluatorCount(request);
        // A null scores argument is replaced by TenderScores.empty() so that get can be called on
        // every cell.
        TenderScores s = scores == null ? TenderScores.empty() : scores;
        // Only ranked rows are checked, and r.index() is the supplier coordinate of each cell.
        // With no ranked rows, zero evaluators or zero criteria, the loops never run and the
        // result is false.
        for (TenderScoring.Row r : result.ranked()) {
            for (int e = 0; e < evaluators; e++) {
                for (int k = 0; k < n; k++) {
                    // Returns at the first empty cell, so at most one gap is needed to mark the
                    // result preliminary.
                    if (s.get(e, k, r.index()) == null) return true;
                }
            }
        }
        return false;
    }

    /** Replaces each `{key}` in the template with its value from the key/value pairs; null values become empty. */
    static String f(String template, String... kv) {
        // Pairs are applied in order, each to the output of the one before. A value containing a
        // later placeholder such as "{title}" is therefore itself replaced by that later pair.
        String out = template;
        // The loop reads key kv[i] and value kv[i+1]. With an odd number of arguments, for example
        // three, it stops after the first pair and ignores the lone last key. Placeholders with no
        // pair stay as literal text, so f("{a}-{b}", "a", "1") gives "1-{b}".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            out = out.replace("{" + kv[i] + "}", kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return out;
    }

    /**
     * Treats null, empty and whitespace-only strings as blank. render uses it to turn optional
     * request fields into empty cells.
     */
    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    // ----- the words -------------------------------------------------------

    static final Map<String, Map<String, String>> TEXTS = Map.of(
            "en", Map.ofEntries(
                    Map.entry("title", "Vendor Selection Memo"),
                    Map.entry("to", "To"),
                    Map.entry("from", "From"),
                    Map.entry("date", "Date"),
                    Map.entry("subject", "Subject"),
                    Map.entry("subjectLine", "Award recommendation — {ref}, {title}"),
                    Map.entry("h1", "1. What we bought"),
                    Map.entry("bought", "{org} requested proposals for {title} ({ref})."),
                    Map.entry("h2", "2. Participants"),
                    Map.entry("received", "Proposals received: {n}."),
                    Map.entry("musts", "Must requirements: {m} of {total}."),
                    Map.entry("qualified", "{company} — meets every must requirement"),
                    Map.entry("disqualified", "{company} — does not meet {k} must requirement(s); not ranked"),
                    Map.entry("panel", "Evaluation panel"),
                    Map.entry("evaluator", "Evaluator"),
                    Map.entry("role", "Role"),
                    Map.entry("h3", "3. Results"),
                    Map.entry("method", "Weighted scores from the comparison workbook. Price score = "
                            + "lowest {y}-year cost ÷ supplier's {y}-year cost × 5. "
                            + "Score out of 100 = weighted score ÷ 5 × 100. "
                            + "A supplier that does not meet a must requirement is not ranked."),
                    Map.entry("rank", "Rank"),
                    Map.entry("supplier", "Supplier"),
                    Map.entry("mustNotMet", "Must not met"),
                    Map.entry("cost", "{y}-year cost, {cur}"),
                    Map.entry("weighted", "Weighted (of 5)"),
                    Map.entry("score", "Score (of 100)"),
                    Map.entry("notRanked", "not ranked"),
                    Map.entry("averages", "Average panel score by criterion (1–5)"),
                    Map.entry("criterion", "Criterion"),
                    Map.entry("weight", "Weight"),
                    Map.entry("priceRow", "{price}, price score"),
                    Map.entry("h4", "4. Recommendation and rationale"),
                    Map.entry("recommend", "We recommend awarding the contract to {win} for a {y}-year cost "
                            + "of {cost} {cur} ({once} one-time and {annual} a year). Score: {score} of 100."),
                    Map.entry("lowest", "{low} offered the lowest {y}-year cost, {lowcost} {cur}; its score "
                            + "was {lowscore} of 100."),
                    Map.entry("lowestOut", "{low} offered the lowest {y}-year cost but does not meet {k} must "
                            + "requirement(s)."),
                    Map.entry("tie", "Two or more suppliers share the highest score. Record a tie-break before approval."),
                    Map.entry("missing", "Some panel scores are missing, so the result is preliminary."),
                    Map.entry("none", "No supplier can be recommended yet: no qualified supplier has a score."),
                    Map.entry("h5", "5. Approval"),
                    Map.entry("preparedBy", "Prepared by"),
                    Map.entry("approvedBy", "Approved by"),
                    Map.entry("signature", "Signature / date")
            ),
            "ja", Map.ofEntries(
                    Map.entry("title", "稟議書"),
                    Map.entry("to", "宛先"),
                    Map.entry("from", "起案者"),
                    Map.entry("date", "起案日"),
                    Map.entry("subject", "件名"),
                    Map.entry("subjectLine", "{title}（{ref}）の発注先選定について"),
                    Map.entry("h1", "1. 目的"),
                    Map.entry("bought", "{org}は、「{title}」（{ref}）について相見積もりを実施しました。"),
                    Map.entry("h2", "2. 見積参加業者"),
                    Map.entry("received", "見積書受領数：{n}社"),
                    Map.entry("musts", "必須要件：全{total}項目中{m}項目"),
                    Map.entry("qualified", "{company}：必須要件をすべて満たす"),
                    Map.entry("disqualified", "{company}：必須要件{k}項目を満たさないため、順位の対象外"),
                    Map.entry("panel", "評価者"),
                    Map.entry("evaluator", "氏名"),
                    Map.entry("role", "役職"),
                    Map.entry("h3", "3. 評価結果（比較表）"),
                    Map.entry("method", "比較表の加重評価点です。価格点＝最低{y}年総額÷各社の{y}年総額×5、"
                            + "100点換算＝加重評価点÷5×100。必須要件を満たさない業者は順位の対象外です。"),
                    Map.entry("rank", "順位"),
                    Map.entry("supplier", "業者名"),
                    Map.entry("mustNotMet", "必須未達"),
                    Map.entry("cost", "{y}年総額（{cur}）"),
                    Map.entry("weighted", "加重評価点（5点満点）"),
                    Map.entry("score", "100点換算"),
                    Map.entry("notRanked", "対象外"),
                    Map.entry("averages", "評価項目別の平均点（1〜5）"),
                    Map.entry("criterion", "評価項目"),
                    Map.entry("weight", "配点"),
                    Map.entry("priceRow", "{price}（価格点）"),
                    Map.entry("h4", "4. 選定理由と結論"),
                    Map.entry("recommend", "以上の評価結果により、{win}を発注先として選定したく、ご承認をお願いいたします。"
                            + "{y}年総額は{cost} {cur}（初期費用{once}、年額{annual}）、評価点は100点中{score}点です。"),
                    Map.entry("lowest", "最低価格は{low}の{lowcost} {cur}でしたが、評価点は100点中{lowscore}点でした。"),
                    Map.entry("lowestOut", "最低価格は{low}でしたが、必須要件{k}項目を満たしていません。"),
                    Map.entry("tie", "最高点が同点の業者があります。ご承認の前に決定方法を記録してください。"),
                    Map.entry("missing", "一部の評価点が未入力のため、暫定の結果です。"),
                    Map.entry("none", "評価点のある適格業者がないため、現時点では選定できません。"),
                    Map.entry("h5", "5. 承認"),
                    Map.entry("preparedBy", "起案者"),
                    Map.entry("approvedBy", "承認者"),
                    Map.entry("signature", "署名・日付")
            ),
            "de", Map.ofEntries(
                    Map.entry("title", "Vergabevermerk"),
                    Map.entry("to", "An"),
                    Map.entry("from", "Von"),
                    Map.entry("date", "Datum"),
                    Map.entry("subject", "Betreff"),
                    Map.entry("subjectLine", "Vergabeempfehlung — {ref}, {title}"),
                    Map.entry("h1", "1. Gegenstand der Beschaffung"),
                    Map.entry("bought", "{org} hat Angebote für „{title}“ ({ref}) eingeholt."),
                    Map.entry("h2", "2. Bieter"),
                    Map.entry("received", "Eingegangene Angebote: {n}."),
                    Map.entry("musts", "Mindestanforderungen: {m} von {total} Anforderungen."),
                    Map.entry("qualified", "{company} — erfüllt alle Mindestanforderungen"),
                    Map.entry("disqualified", "{company} — erfüllt {k} Mindestanforderung(en) nicht; nicht gewertet"),
                    Map.entry("panel", "Bewertungsgremium"),
                    Map.entry("evaluator", "Mitglied"),
                    Map.entry("role", "Funktion"),
                    Map.entry("h3", "3. Wertung"),
                    Map.entry("method", "Gewichtete Punkte aus der Vergleichstabelle. "
                            + "Preispunkte = niedrigste {y}-Jahres-Kosten ÷ {y}-Jahres-Kosten des Bieters × 5. "
                            + "Punkte von 100 = gewichtete Punkte ÷ 5 × 100. "
                            + "Bieter, die eine Mindestanforderung nicht erfüllen, werden nicht gewertet."),
                    Map.entry("rank", "Rang"),
                    Map.entry("supplier", "Bieter"),
                    Map.entry("mustNotMet", "Mindestanf. nicht erfüllt"),
                    Map.entry("cost", "{y}-Jahres-Kosten, {cur}"),
                    Map.entry("weighted", "Gewichtet (von 5)"),
                    Map.entry("score", "Punkte (von 100)"),
                    Map.entry("notRanked", "nicht gewertet"),
                    Map.entry("averages", "Durchschnittliche Bewertung je Kriterium (1–5)"),
                    Map.entry("criterion", "Kriterium"),
                    Map.entry("weight", "Gewicht"),
                    Map.entry("priceRow", "{price}, Preispunkte"),
                    Map.entry("h4", "4. Vergabeempfehlung und Begründung"),
                    Map.entry("recommend", "Wir empfehlen, den Zuschlag an {win} zu erteilen: {y}-Jahres-Kosten "
                            + "{cost} {cur} ({once} einmalig, {annual} jährlich), {score} von 100 Punkten."),
                    Map.entry("lowest", "Das preisgünstigste Angebot ({lowcost} {cur} für {y} Jahre) kam von "
                            + "{low}; es erreichte {lowscore} von 100 Punkten."),
                    Map.entry("lowestOut", "Das preisgünstigste Angebot für {y} Jahre kam von {low}, erfüllt "
                            + "jedoch {k} Mindestanforderung(en) nicht."),
                    Map.entry("tie", "Mehrere Bieter haben die höchste Punktzahl. Vor der Freigabe ist festzuhalten, wie entschieden wurde."),
                    Map.entry("missing", "Einige Bewertungen fehlen; das Ergebnis ist vorläufig."),
                    Map.entry("none", "Noch keine Empfehlung möglich: Kein zugelassener Bieter ist bewertet."),
                    Map.entry("h5", "5. Freigabe"),
                    Map.entry("preparedBy", "Erstellt von"),
                    Map.entry("approvedBy", "Freigegeben von"),
                    Map.entry("signature", "Unterschrift / Datum")
            ),
            "es", Map.ofEntries(
                    Map.entry("title", "Cuadro comparativo y justificación de la selección"),
                    Map.entry("to", "Para"),
                    Map.entry("from", "De"),
                    Map.entry("date", "Fecha"),
                    Map.entry("subject", "Asunto"),
                    Map.entry("subjectLine", "Propuesta de adjudicación — {ref}, {title}"),
                    Map.entry("h1", "1. Objeto de la contratación"),
                    Map.entry("bought", "{org} solicitó propuestas para «{title}» ({ref})."),
                    Map.entry("h2", "2. Participantes"),
                    Map.entry("received", "Propuestas recibidas: {n}."),
                    Map.entry("musts", "Requisitos obligatorios: {m} de {total}."),
                    Map.entry("qualified", "{company}: cumple todos los requisitos obligatorios"),
                    Map.entry("disqualified", "{company}: no cumple {k} requisito(s) obligatorio(s); fuera de la clasificación"),
                    Map.entry("panel", "Comité evaluador"),
                    Map.entry("evaluator", "Evaluador"),
                    Map.entry("role", "Cargo"),
                    Map.entry("h3", "3. Cuadro comparativo"),
                    Map.entry("method", "Puntuaciones ponderadas del libro de evaluación. "
                            + "Puntuación de precio = menor costo a {y} años ÷ costo a {y} años del proveedor × 5. "
                            + "Puntuación sobre 100 = puntuación ponderada ÷ 5 × 100. "
                            + "El proveedor que no cumple un requisito obligatorio queda fuera de la clasificación."),
                    Map.entry("rank", "Puesto"),
                    Map.entry("supplier", "Proveedor"),
                    Map.entry("mustNotMet", "Obligatorios no cumplidos"),
                    Map.entry("cost", "Costo a {y} años, {cur}"),
                    Map.entry("weighted", "Ponderada (sobre 5)"),
                    Map.entry("score", "Puntuación (sobre 100)"),
                    Map.entry("notRanked", "fuera de clasificación"),
                    Map.entry("averages", "Puntuación media del comité por criterio (1–5)"),
                    Map.entry("criterion", "Criterio"),
                    Map.entry("weight", "Peso"),
                    Map.entry("priceRow", "{price}, puntuación de precio"),
                    Map.entry("h4", "4. Justificación de la selección"),
                    Map.entry("recommend", "Proponemos adjudicar el contrato a {win} por un costo a {y} años "
                            + "de {cost} {cur} ({once} único y {annual} anual), con {score} puntos sobre 100."),
                    Map.entry("lowest", "La oferta de menor costo a {y} años fue la de {low} ({lowcost} {cur}), "
                            + "con {lowscore} puntos sobre 100."),
                    Map.entry("lowestOut", "La oferta de menor costo a {y} años fue la de {low}, que no cumple "
                            + "{k} requisito(s) obligatorio(s)."),
                    Map.entry("tie", "Hay empate en la puntuación más alta. Registre el criterio de desempate antes de la aprobación."),
                    Map.entry("missing", "Faltan algunas puntuaciones del comité; el resultado es provisional."),
                    Map.entry("none", "Todavía no se puede proponer un proveedor: ninguno admitido tiene puntuación."),
                    Map.entry("h5", "5. Aprobación"),
                    Map.entry("preparedBy", "Elaborado por"),
                    Map.entry("approvedBy", "Aprobado por"),
                    Map.entry("signature", "Firma / fecha")
            ),
            "ru", Map.ofEntries(
                    Map.entry("title", "Обоснование выбора поставщика"),
                    Map.entry("to", "Кому"),
                    Map.entry("from", "От кого"),
                    Map.entry("date", "Дата"),
                    Map.entry("subject", "Тема"),
                    Map.entry("subjectLine", "Выбор поставщика — {ref}, {title}"),
                    Map.entry("h1", "1. Предмет закупки"),
                    Map.entry("bought", "Предмет закупки: «{title}» ({ref}). Заказчик: {org}."),
                    Map.entry("h2", "2. Участники"),
                    Map.entry("received", "Получено предложений: {n}."),
                    Map.entry("musts", "Обязательных требований: {m} из {total}."),
                    Map.entry("qualified", "{company} — выполняет все обязательные требования"),
                    Map.entry("disqualified", "{company} — не выполняет обязательных требований: {k}; вне рейтинга"),
                    Map.entry("panel", "Комиссия"),
                    Map.entry("evaluator", "Член комиссии"),
                    Map.entry("role", "Должность"),
                    Map.entry("h3", "3. Итоги оценки"),
                    Map.entry("method", "Взвешенные баллы из таблицы сравнения. "
                            + "Балл цены = наименьшая стоимость за {y} года ÷ стоимость поставщика за {y} года × 5. "
                            + "Балл из 100 = взвешенный балл ÷ 5 × 100. "
                            + "Поставщик, не выполняющий обязательное требование, в рейтинг не входит."),
                    Map.entry("rank", "Место"),
                    Map.entry("supplier", "Поставщик"),
                    Map.entry("mustNotMet", "Обязат. не выполнено"),
                    Map.entry("cost", "Стоимость за {y} года, {cur}"),
                    Map.entry("weighted", "Взвеш. (из 5)"),
                    Map.entry("score", "Балл (из 100)"),
                    Map.entry("notRanked", "вне рейтинга"),
                    Map.entry("averages", "Средний балл комиссии по критериям (1–5)"),
                    Map.entry("criterion", "Критерий"),
                    Map.entry("weight", "Вес"),
                    Map.entry("priceRow", "{price}, балл цены"),
                    Map.entry("h4", "4. Решение и обоснование"),
                    Map.entry("recommend", "Предлагаем выбрать {win}: стоимость за {y} года — {cost} {cur} "
                            + "(разово {once}, в год {annual}), {score} баллов из 100."),
                    Map.entry("lowest", "Наименьшую стоимость за {y} года ({lowcost} {cur}) предложил {low}; "
                            + "балл — {lowscore} из 100."),
                    Map.entry("lowestOut", "Наименьшую стоимость за {y} года предложил {low}, но не выполнил "
                            + "обязательных требований: {k}."),
                    Map.entry("tie", "Наивысший балл у нескольких поставщиков. До утверждения запишите, как выбран победитель."),
                    Map.entry("missing", "Не все баллы комиссии выставлены — итог предварительный."),
                    Map.entry("none", "Выбрать поставщика пока нельзя: нет допущенных поставщиков с баллами."),
                    Map.entry("h5", "5. Утверждение"),
                    Map.entry("preparedBy", "Подготовил"),
                    Map.entry("approvedBy", "Утвердил"),
                    Map.entry("signature", "Подпись / дата")
            )
    );

}
