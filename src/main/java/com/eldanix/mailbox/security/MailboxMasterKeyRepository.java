package com.eldanix.mailbox.security;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Ordering by creation time makes every node pick the same first row.
 */
public interface MailboxMasterKeyRepository extends JpaRepository<MailboxMasterKey, UUID> {

  /** Все ключи, от самого старого к самому новому. */
  List<MailboxMasterKey> findAllByOrderByCreatedAtAsc();
}
