package com.eldanix.mailbox.vacation;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface MailVacationSentRepository extends JpaRepository<MailVacationSent, UUID> {

  Optional<MailVacationSent> findByAccountIdAndToEmailIgnoreCase(UUID accountId, String toEmail);

  /** Removes the account's auto-reply memory. */
  @Transactional
  void deleteByAccountId(UUID accountId);
}
