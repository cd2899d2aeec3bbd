package com.eldanix.sendlink.tender;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Ответ поставщика на запрос предложений.
 *
 * <p>{@link #priceAnnual} — цена за один год; {@link #cost} даёт полную стоимость за три года.
 */
public record SupplierResponse(
    String company,
    String contactName,
    String contactEmail,
    String contactPhone,
    BigDecimal priceOneTime,
    BigDecimal priceAnnual,
    LocalDate startDate,
    Integer transitionWeeks,
    List<Answer> answers,
    String references,
    List<String> attachments,
    Integer validityDays,
    String signatory,
    boolean confirmed) {

  public SupplierResponse {
    // Null lists become empty and the others are copied into unmodifiable lists, so later code can
    // index them without null checks.
    answers = answers == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(answers));
    attachments = attachments == null ? List.of() : List.copyOf(attachments);
  }

  /** Соответствие по требованиям и пояснение. */
  public record Answer(Compliance compliance, String comment) {}

  /** Соответствие по требованиям: надпись в таблице и код. */
  public enum Compliance {
    MEETS("Meets", "meets"),
    PARTIAL("Partially meets", "partially"),
    DOES_NOT("Does not meet", "does_not");

    /** Надпись в таблице. */
    public final String sheet;
    /** Короткий код. */
    public final String code;

    Compliance(String sheet, String code) {
      this.sheet = sheet;
      this.code = code;
    }

    /** По любой из форм или по нескольким синонимам; иначе null. */
    public static Compliance parse(String value) {
      if (value == null) return null;
      String v = value.trim();
      for (Compliance c : values()) {
        // Case-insensitive after trim, against the label, the code or the constant name, e.g.
        // "Partially meets", "partially" or "PARTIAL".
        if (c.sheet.equalsIgnoreCase(v) || c.code.equalsIgnoreCase(v) || c.name().equalsIgnoreCase(v)) {
          return c;
        }
      }
      // Synonyms are tried only after the exact forms. Unknown text gives null, which problems
      // reports as an unanswered requirement.
      return switch (v.toLowerCase(Locale.ROOT)) {
        case "partial", "partially_meets" -> PARTIAL;
        case "does not", "does_not_meet", "no" -> DOES_NOT;
        default -> null;
      };
    }
  }

  /** Соответствие требованию, идущему по счёту с 0; null, если ответа нет. */
  public Compliance answer(int requirement) {
    // An index past the end of answers gives null, so fewer answers than requirements means
    // unanswered rather than an exception.
    return requirement < answers.size() && answers.get(requirement) != null
        ? answers.get(requirement).compliance()
        : null;
  }

  /** Полная стоимость: разовая плюс годовая, умноженная на три года. */
  public double cost() {
    // A missing price counts as 0. Example: one-time 1000 and annual 200 give 1000 + 3 × 200 =
    // 1600.
    double once = priceOneTime == null ? 0 : priceOneTime.doubleValue();
    double annual = priceAnnual == null ? 0 : priceAnnual.doubleValue();
    return once + 3.0 * annual;
  }

  /** Число обязательных требований, на которые ответили «не выполняет». */
  public int mustFailed(TenderRequest request) {
    int n = 0;
    for (int i = 0; i < request.requirements().size(); i++) {
      // Only must-requirements answered DOES_NOT count. Partial or missing answers do not.
      if (request.requirements().get(i).must() && answer(i) == Compliance.DOES_NOT) n++;
    }
    return n;
  }

  /**
   * Что в этом ответе ещё нельзя отправить: ключи незаполненных или неверных полей.
   */
  public List<String> problems(TenderRequest request) {
    List<String> out = new ArrayList<>();
    if (blank(company)) out.add("company");
    if (blank(contactName)) out.add("contact_name");
    if (blank(contactEmail) || !EMAIL.matcher(contactEmail.trim()).matches()) out.add("contact_email");
    // Zero is accepted here, and only negative prices are reported.
    if (priceOneTime == null || priceOneTime.signum() < 0) out.add("price_one_time");
    if (priceAnnual == null || priceAnnual.signum() < 0) out.add("price_annual");
    if (startDate == null) out.add("start_date");
    if (transitionWeeks == null || transitionWeeks < 0) out.add("transition_weeks");

    // Без полного соответствия пояснение обязательно.
    for (int i = 0; i < request.requirements().size(); i++) {
      Compliance c = answer(i);
      // Keys count from 1: requirement index 0 gives "r1_answer" or "r1_comment".
      String id = "r" + (i + 1);
      if (c == null) out.add(id + "_answer");
      else if (c != Compliance.MEETS && blank(answers.get(i).comment())) out.add(id + "_comment");
    }

    if (blank(references)) out.add("references");
    // Must be positive, whereas transition weeks may be 0.
    if (validityDays == null || validityDays <= 0) out.add("validity_days");
    if (blank(signatory)) out.add("signatory");
    if (!confirmed) out.add("confirm");
    return out;
  }

  static boolean blank(String s) {
    return s == null || s.isBlank();
  }

  private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
}
