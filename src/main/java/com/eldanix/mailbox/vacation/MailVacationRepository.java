package com.eldanix.mailbox.vacation;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface MailVacationRepository extends JpaRepository<MailVacation, UUID> {

  Optional<MailVacation> findByAccountId(UUID accountId);

  /** Removes the account's vacation row. */
  @Transactional
  void deleteByAccountId(UUID accountId);
}
