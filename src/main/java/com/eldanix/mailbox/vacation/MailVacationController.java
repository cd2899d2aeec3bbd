package com.eldanix.mailbox.vacation;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.service.MailboxAccountService;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/mailbox/accounts/{accountId}/vacation")
@Profile("server")
@PreAuthorize("isAuthenticated()")
public class MailVacationController {

  private final MailboxAccountService accountService;
  private final MailVacationRepository vacations;

  public MailVacationController(MailboxAccountService accountService, MailVacationRepository vacations) {
    this.accountService = accountService;
    this.vacations = vacations;
  }

  /** The account's vacation settings, or an empty object when never configured. */
  @GetMapping
  public ResponseEntity<?> get(@CurrentUser UserPrincipal user, @PathVariable UUID accountId) {
    accountService.require(user.getId(), accountId);
    return ResponseEntity.ok().cacheControl(CacheControl.noStore())
        .body(vacations.findByAccountId(accountId).map(Object.class::cast).orElse(Map.of()));
  }

  @PutMapping
  public ResponseEntity<MailVacation> save(
      @CurrentUser UserPrincipal user,
      @PathVariable UUID accountId,
      @RequestBody MailVacation body) {
    accountService.require(user.getId(), accountId);
    if (body == null) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    // An active vacation needs an end date and a text body.
    if (body.isEnabled()) {
      if (body.getEndsAt() == null) {
        throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
      }
      if (body.getBodyText() == null || body.getBodyText().isBlank()) {
        throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
      }
    }
    MailVacation row = vacations.findByAccountId(accountId).orElseGet(MailVacation::new);
    row.setUserId(user.getId());
    row.setAccountId(accountId);
    row.setEnabled(body.isEnabled());
    row.setSubject(body.getSubject());
    row.setBodyText(body.getBodyText());
    row.setBodyHtml(body.getBodyHtml());
    row.setStartsAt(body.getStartsAt());
    row.setEndsAt(body.getEndsAt());
    row.setKnownOnly(body.isKnownOnly());
    row.setUpdatedAt(new Date());
    return ResponseEntity.ok(vacations.save(row));
  }
}
