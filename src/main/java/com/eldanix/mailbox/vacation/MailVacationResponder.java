package com.eldanix.mailbox.vacation;

import com.eldanix.mailbox.MailboxPassMemo;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.service.MailboxSendService;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Answers one incoming mail for one account if vacation rules allow it. The reply goes through
 * the same send path as a manual mail.
 */
@Service
@Profile("server")
@Slf4j
public class MailVacationResponder {

  private final MailVacationRepository vacations;
  private final MailVacationSentRepository sent;
  private final MailboxSendService sendService;

  public MailVacationResponder(
      MailVacationRepository vacations,
      MailVacationSentRepository sent,
      MailboxSendService sendService) {
    this.vacations = vacations;
    this.sent = sent;
    this.sendService = sendService;
  }

  /**
   * Decide and, when allowed, answer. See {@link MailVacationPolicy.Verdict}.
   *
   * @param senderEmail raw From address
   * @param incomingSubject used to build "Re: ..." when the vacation has no own subject
   * @param known the sender is known
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public MailVacationPolicy.Verdict answer(
      UUID userId,
      UUID accountId,
      String ownEmail,
      String senderEmail,
      String incomingSubject,
      Map<String, String> headers,
      boolean known) {
    // The settings row is loaded once per pass.
    MailVacation vacation =
        MailboxPassMemo.memo(
            List.of("mail-vacation", accountId),
            () -> vacations.findByAccountId(accountId).orElse(null));
    Date now = new Date();
    String recipient = senderEmail == null ? null : senderEmail.trim().toLowerCase(Locale.ROOT);
    Date lastAnsweredAt =
        recipient == null
            ? null
            : sent
                .findByAccountIdAndToEmailIgnoreCase(accountId, recipient)
                .map(MailVacationSent::getSentAt)
                .orElse(null);
    MailVacationPolicy.Verdict verdict =
        MailVacationPolicy.decide(
            vacation, now, senderEmail, ownEmail, headers, lastAnsweredAt, known);
    if (verdict != MailVacationPolicy.Verdict.SEND) {
      return verdict;
    }
    // The sender is remembered only after the reply was handed to the send path.
    sendService.send(userId, accountId, reply(vacation, recipient, incomingSubject));
    remember(accountId, recipient, now);
    return verdict;
  }

  private MailboxRequests.Send reply(
      MailVacation vacation, String recipient, String incomingSubject) {
    return new MailboxRequests.Send(
        List.of(recipient),
        List.of(),
        List.of(),
        subjectOf(vacation, incomingSubject),
        vacation.getBodyText(),
        vacation.getBodyHtml(),
        List.of(),
        null,
        null,
        null,
        null,
        null,
        List.of(),
        List.of());
  }

  private static String subjectOf(MailVacation vacation, String incomingSubject) {
    String own = vacation.getSubject();
    if (own != null && !own.isBlank()) {
      return own;
    }
    if (incomingSubject == null || incomingSubject.isBlank()) {
      return "Re:";
    }
    return incomingSubject.toLowerCase(Locale.ROOT).startsWith("re:")
        ? incomingSubject
        : "Re: " + incomingSubject;
  }

  private void remember(UUID accountId, String recipient, Date now) {
    MailVacationSent row =
        sent.findByAccountIdAndToEmailIgnoreCase(accountId, recipient)
            .orElseGet(MailVacationSent::new);
    row.setAccountId(accountId);
    row.setToEmail(recipient);
    row.setSentAt(now);
    sent.save(row);
  }
}
