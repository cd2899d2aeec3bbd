package com.eldanix.mailbox.vacation;

import com.eldanix.mailbox.automation.MailAutomatedMail;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Whether a single incoming mail should get an auto-reply, given the vacation settings and the
 *  anti-loop rules. */
public final class MailVacationPolicy {

  /** A sender gets at most one reply within this span. */
  private static final long DAY_MS = 24L * 60 * 60 * 1000;

  private MailVacationPolicy() {}

  /** Why a mail did or did not get an answer. */
  public enum Verdict {
    /** Answered. */
    SEND,
    /** Vacation off, or outside the window. */
    OFF,
    /** The sender looks automated, or there is no sender. */
    AUTOMATED,
    /** Bulk or list mail. */
    BULK,
    /** The account's own address; never answer yourself. */
    SELF,
    /** Already answered that sender in the last 24 hours. */
    ALREADY_TODAY,
    /** Known-only mode and the sender is not known. */
    STRANGER
  }

  /**
   * @param senderEmail raw From address
   * @param ownEmail    the account's own address
   * @param headers     message headers
   * @param lastAnsweredAt the previous auto-reply to this exact sender, or null
   * @param known       true when the sender is known
   */
  public static Verdict decide(
      MailVacation vacation,
      Date now,
      String senderEmail,
      String ownEmail,
      Map<String, String> headers,
      Date lastAnsweredAt,
      boolean known) {
    if (vacation == null || !vacation.isEnabled()) {
      return Verdict.OFF;
    }
    if (vacation.getEndsAt() == null || now.after(vacation.getEndsAt())) {
      return Verdict.OFF;
    }
    if (vacation.getStartsAt() != null && now.before(vacation.getStartsAt())) {
      return Verdict.OFF;
    }
    if (senderEmail == null || senderEmail.isBlank()) {
      return Verdict.AUTOMATED;
    }
    String sender = senderEmail.trim().toLowerCase(Locale.ROOT);
    if (ownEmail != null && sender.equalsIgnoreCase(ownEmail.trim())) {
      return Verdict.SELF;
    }
    Map<String, String> h = headers == null ? Map.of() : headers;
    if (MailAutomatedMail.automated(sender, h)) {
      return Verdict.AUTOMATED;
    }
    if (MailAutomatedMail.bulk(h)) {
      return Verdict.BULK;
    }
    if (lastAnsweredAt != null && now.getTime() - lastAnsweredAt.getTime() < DAY_MS) {
      return Verdict.ALREADY_TODAY;
    }
    if (vacation.isKnownOnly() && !known) {
      return Verdict.STRANGER;
    }
    return Verdict.SEND;
  }

  private static String value(Map<String, String> headers, String name) {
    String v = headers.get(name);
    if (v == null) {
      return null;
    }
    v = v.trim().toLowerCase(Locale.ROOT);
    return v.isEmpty() ? null : v;
  }
}
