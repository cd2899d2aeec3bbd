/*
 * Erases an account's personal data and anonymizes its user row in one transaction, marking the
 * row purged so later calls return at once.
 */
package com.eldanix.accountretention;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("server")
public class AccountRetentionPurgeExecutor {
  private final UserRepository users;
  private final AccountPersonalDataEraser eraser;

  public AccountRetentionPurgeExecutor(UserRepository users, AccountPersonalDataEraser eraser) {
    this.users = users;
    this.eraser = eraser;
  }

  @Transactional
  public AccountPersonalDataEraser.Erased purge(UUID userId, Instant now) {
    // An unknown user id throws NoSuchElementException from orElseThrow.
    User u = users.findById(userId).orElseThrow();
    // A user already purged is left untouched and reported with all-zero counts, so repeated calls
    // change nothing.
    if (u.getPurgedAt() != null) {
      return new AccountPersonalDataEraser.Erased(0,0,0,0,0);
    }
    AccountPersonalDataEraser.Erased done = eraser.erase(userId);
    anonymize(u);
    u.setPurgedAt(Date.from(now));
    users.save(u);
    return done;
  }

  private static void anonymize(User u) {
    u.setName("Удалённый пользователь");
    u.setDisplayName("Удалённый пользователь");
    u.setFirstName(null);
    u.setLastName(null); u.setNickname(null); u.setUsername(null); u.setMood(null);
    u.setProfilePictureUrl(null); u.setPrimaryMediaId(null); u.setPassword(null);
    u.setTotpSecret(null); u.setTwoFactorEnabled(false); u.setMetaData(null);
    // The address is built from the user id, so each anonymized row still has a distinct email.
    u.setEmail("deleted+" + u.getId() + "@invalid.layers");
  }
}
