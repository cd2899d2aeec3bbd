package com.eldanix.sendlink.tender;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON bodies in and out of Tender. Free-text fields are cleaned and
 * length-capped, numbers and dates parsed, and currencies that are not three
 * letters dropped.
 */
final class TenderJson {

    /**
     * These are the default caps for short and long free text. Tighter limits are passed inline,
     * such as 16 for lang and 320 for email.
     */
    static final int TEXT = 200;
    static final int LONG_TEXT = 4000;

    private TenderJson() {
    }

    // ── request ──

    static TenderRequest request(Map<?, ?> m) {
        List<TenderRequest.Criterion> criteria = new ArrayList<>();
        for (Map<?, ?> c : maps(m.get("criteria"))) {
            // The price and must flags accept a JSON true or the exact text "true". "True", "1"
            // and anything else read as false.
            criteria.add(new TenderRequest.Criterion(
                    text(c.get("name"), TEXT),
                    text(c.get("description"), LONG_TEXT),
                    // -1 when no weight is given.
                    number(c.get("weight")) == null ? -1 : number(c.get("weight")).doubleValue(),
                    Boolean.TRUE.equals(c.get("price")) || "true".equals(String.valueOf(c.get("price")))));
        }
        List<TenderRequest.Requirement> reqs = new ArrayList<>();
        for (Map<?, ?> r : maps(m.get("requirements"))) {
            reqs.add(new TenderRequest.Requirement(
                    text(r.get("id"), 16),
                    text(r.get("text"), LONG_TEXT),
                    Boolean.TRUE.equals(r.get("must")) || "true".equals(String.valueOf(r.get("must")))));
        }
        List<TenderRequest.Evaluator> evaluators = new ArrayList<>();
        for (Map<?, ?> e : maps(m.get("evaluators"))) {
            String name = text(e.get("name"), TEXT);
            // An evaluator without a usable name is dropped. Criteria and requirements are kept
            // even when their text is empty.
            if (name == null) continue;
            evaluators.add(new TenderRequest.Evaluator(name, text(e.get("role"), TEXT)));
        }
        // The value is cut to three characters before the letter check, so "EURO" becomes "EUR"
        // and passes, while "U$D" and "US" become null.
        String currency = text(m.get("currency"), 3);
        if (currency != null && !currency.matches("[A-Za-z]{3}")) currency = null;
        return new TenderRequest(
                text(m.get("title"), TEXT),
                text(m.get("reference"), 80),
                text(m.get("organization"), TEXT),
                text(m.get("preparedBy"), TEXT),
                text(m.get("approver"), TEXT),
                text(m.get("summary"), LONG_TEXT),
                currency,
                criteria, reqs, evaluators);
    }

    static Map<String, Object> requestMap(TenderRequest r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", r.title());
        m.put("reference", r.reference());
        m.put("organization", r.organization());
        m.put("preparedBy", r.preparedBy());
        m.put("approver", r.approver());
        m.put("summary", r.summary());
        m.put("currency", r.currency());
        // The years value is always 3 and is not taken from the request.
        m.put("years", 3);
        List<Map<String, Object>> criteria = new ArrayList<>();
        for (TenderRequest.Criterion c : r.criteria()) {
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("name", c.name());
            x.put("description", c.description());
            x.put("weight", c.weight());
            x.put("price", c.price());
            criteria.add(x);
        }
        m.put("criteria", criteria);
        List<Map<String, Object>> reqs = new ArrayList<>();
        for (int i = 0; i < r.requirements().size(); i++) {
            TenderRequest.Requirement q = r.requirements().get(i);
            Map<String, Object> x = new LinkedHashMap<>();
            // The id comes from requirementId(i), not from the stored q.id().
            x.put("id", r.requirementId(i));
            x.put("text", q.text());
            x.put("must", q.must());
            reqs.add(x);
        }
        m.put("requirements", reqs);
        List<Map<String, Object>> ev = new ArrayList<>();
        for (TenderRequest.Evaluator e : r.evaluators()) {
            Map<String, Object> x = new LinkedHashMap<>();
            x.put("name", e.name());
            x.put("role", e.role());
            ev.add(x);
        }
        m.put("evaluators", ev);
        return m;
    }

    // ── response ──

    static SupplierResponse response(Map<?, ?> m) {
        List<SupplierResponse.Answer> answers = new ArrayList<>();
        for (Map<?, ?> a : maps(m.get("answers"))) {
            answers.add(new SupplierResponse.Answer(
                    SupplierResponse.Compliance.parse(text(a.get("answer"), 32)),
                    text(a.get("comment"), LONG_TEXT)));
        }
        List<String> attachments = new ArrayList<>();
        if (m.get("attachments") instanceof List<?> l) {
            for (Object o : l) {
                String s = text(o, TEXT);
                // At most 20 names are kept, and later ones are dropped silently. Semicolons
                // become commas, so no stored name contains ';'.
                if (s != null && attachments.size() < 20) {
                    attachments.add(s.replace(";", ","));
                }
            }
        }
        BigDecimal once = number(m.get("priceOneTime"));
        BigDecimal annual = number(m.get("priceAnnual"));
        return new SupplierResponse(
                text(m.get("company"), TEXT),
                text(m.get("contactName"), TEXT),
                text(m.get("contactEmail"), 320),
                text(m.get("contactPhone"), 64),
                once,
                annual,
                date(m.get("startDate")),
                integer(m.get("transitionWeeks")),
                answers,
                text(m.get("references"), LONG_TEXT),
                attachments,
                integer(m.get("validityDays")),
                text(m.get("signatory"), TEXT),
                // The supplier's confirmation box.
                Boolean.TRUE.equals(m.get("confirm"))
                        || "true".equals(String.valueOf(m.get("confirm"))));
    }

    static Map<String, Object> responseMap(SupplierResponse r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("company", r.company());
        m.put("contactName", r.contactName());
        m.put("contactEmail", r.contactEmail());
        m.put("contactPhone", r.contactPhone());
        // toPlainString avoids exponent form, so 1E+3 is written as "1000".
        m.put("priceOneTime", r.priceOneTime() == null ? null : r.priceOneTime().toPlainString());
        m.put("priceAnnual", r.priceAnnual() == null ? null : r.priceAnnual().toPlainString());
        m.put("startDate", r.startDate() == null ? null : r.startDate().toString());
        m.put("transitionWeeks", r.transitionWeeks());
        List<Map<String, Object>> answers = new ArrayList<>();
        for (SupplierResponse.Answer a : r.answers()) {
            Map<String, Object> x = new LinkedHashMap<>();
            // Null answers, or answers without a compliance value, are written as null instead of
            // failing.
            x.put("answer", a == null || a.compliance() == null ? null : a.compliance().code);
            x.put("comment", a == null ? null : a.comment());
            answers.add(x);
        }
        m.put("answers", answers);
        m.put("references", r.references());
        m.put("attachments", r.attachments());
        m.put("validityDays", r.validityDays());
        m.put("signatory", r.signatory());
        m.put("confirm", r.confirmed());
        return m;
    }

    /**
     * Input that is not a list gives an empty list, and elements that are not objects are skipped,
     * so callers can loop without checks.
     */
    static List<Map<?, ?>> maps(Object raw) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (raw instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }

    /** A string or number as text, with control characters (except newline and
     *  tab) removed, whitespace at the ends stripped, and cut to {@code max};
     *  null when nothing is left. */
    static String text(Object v, int max) {
        if (v == null) return null;
        // Booleans, maps and lists give null.
        String s = v instanceof String str ? str : (v instanceof Number ? v.toString() : null);
        if (s == null) return null;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // CR and other control characters are dropped, so "a\r\nb" becomes "a\nb".
            if (c == '\n' || c == '\t' || (c >= 0x20 && c != 0x7F)) b.append(c);
        }
        String t = b.toString().strip();
        if (t.isEmpty()) return null;
        // The cut happens after strip, so the result can end in a space. For example, "ab cd" with
        // max 3 gives "ab ".
        return t.length() > max ? t.substring(0, max) : t;
    }

    /**
     * A money or count figure. Strings may use spaces (including no-break
     * spaces) as separators and a comma as the decimal point; anything that is
     * not a plain decimal of bounded length is rejected.
     */
    static BigDecimal number(Object v) {
        // Numeric JSON values skip the digit and length limits that apply to strings.
        if (v instanceof Number n) return new BigDecimal(n.toString());
        if (v instanceof String s) {
            // "1 234,50" becomes "1234.50". "1,234.50" becomes "1.234.50", which fails the pattern
            // and gives null.
            String t = s.replace('\u00A0', ' ').replace(" ", "").replace(",", ".").strip();
            // A string may have up to 15 integer digits and 4 decimals, with an optional leading
            // minus. "+5", ".5" and "5." are rejected.
            if (!t.matches("-?\\d{1,15}(\\.\\d{1,4})?")) return null;
            return new BigDecimal(t);
        }
        return null;
    }

    static Integer integer(Object v) {
        BigDecimal d = number(v);
        // A magnitude above 100000 gives null. Fractions are truncated toward zero, so "2,9" gives
        // 2 and "-2,9" gives -2.
        return d == null || d.abs().compareTo(java.math.BigDecimal.valueOf(100000)) > 0 ? null : d.intValue();
    }

    static LocalDate date(Object v) {
        if (v instanceof String s) {
            try {
                // Only ISO yyyy-MM-dd is accepted. Any other format, or a value that is not a
                // string, gives null.
                return LocalDate.parse(s.strip());
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
