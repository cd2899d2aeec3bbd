/*
 * Validates, encrypts, connection-tests and saves mail accounts per user, and looks them up scoped
 * to their owner. Both test and create build an unsaved draft from a connection request, encrypt
 * the credential and call verify; only create then saves the draft. Update copies the stored row
 * into a detached candidate, applies the patch to it and verifies it. Only after that succeeds
 * does it copy the fields back onto the stored entity, mark it ACTIVE and clear its last error.
 * Each validation failure is thrown as a MailboxException carrying an error code.
 */
package com.eldanix.mailbox.service;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxRequests;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.connector.MailboxConnectorRegistry;
import com.eldanix.mailbox.connector.MailboxSmtpProbe;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAccountStatus;
import com.eldanix.mailbox.model.MailboxProvider;
import com.eldanix.mailbox.repository.MailboxAccountRepository;
import com.eldanix.mailbox.security.MailboxCredentialCrypto;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Mailbox account lifecycle. */
@Service
@Profile("server")
public class MailboxAccountService {

  private final MailboxAccountRepository accounts;
  private final MailboxCredentialCrypto crypto;
  /**
   * Looked up by provider in verify to get the connector that runs the account's connection test.
   */
  private final MailboxConnectorRegistry connectors;
  /**
   * Extra check that runs only for IMAP_SMTP accounts.
   */
  private final MailboxSmtpProbe smtp;

  public MailboxAccountService(MailboxAccountRepository accounts, MailboxCredentialCrypto crypto,
      MailboxConnectorRegistry connectors, MailboxSmtpProbe smtp) {
    this.accounts = accounts; this.crypto = crypto; this.connectors = connectors; this.smtp = smtp;
  }

  /**
   * Runs the same validation, encryption and remote test as create without saving anything; a
   * failure propagates as an exception, so a returned result always reports success.
   */
  public MailboxResponses.ConnectionTest test(UUID userId, MailboxRequests.Connection request) {
    var draft = draft(userId, request);
    // The encrypted result is not kept; the call only has to succeed.
    crypto.encrypt(draft, request.credential());
    verify(draft, request.credential());
    return new MailboxResponses.ConnectionTest(true, null);
  }

  public MailboxAccount create(UUID userId, MailboxRequests.Connection request) {
    var account = draft(userId, request);
    // The credential is encrypted onto the draft before verify, so the connection test and the
    // save use the same object.
    var encrypted = crypto.encrypt(account, request.credential());
    account.setCredentialCiphertext(encrypted.ciphertext());
    account.setCredentialIv(encrypted.iv());
    account.setCredentialKeyVersion(encrypted.keyVersion());
    verify(account, request.credential());
    // Flushing at once makes a constraint violation throw inside this try rather than at a later
    // commit, so it can be mapped to MAILBOX_ACCOUNT_CONFLICT.
    try { return accounts.saveAndFlush(account); }
    catch (DataIntegrityViolationException duplicate) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_CONFLICT, duplicate);
    }
  }

  @Transactional
  public MailboxAccount update(UUID userId, UUID accountId, MailboxRequests.Update request) {
    if (request == null) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    var stored = require(userId, accountId);
    if (request.email() != null && !email(request.email()).equals(stored.getEmail())) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_EMAIL_IMMUTABLE);
    }
    // Changes go onto a copy, so a validation or connection failure throws before the managed
    // entity is touched and nothing partial gets flushed.
    var candidate = snapshot(stored);
    apply(candidate, request);
    var credential = credential(stored, request);
    // Re-encrypts only for a new credential; otherwise the candidate keeps the ciphertext, IV and
    // key version copied by snapshot.
    if (changesCredential(request)) {
      var encrypted = crypto.encrypt(candidate, credential);
      candidate.setCredentialCiphertext(encrypted.ciphertext());
      candidate.setCredentialIv(encrypted.iv());
      candidate.setCredentialKeyVersion(encrypted.keyVersion());
    }
    verify(candidate, credential);
    // Id, userId, email, provider, authType, createdAt and lastSyncAt are not copied back, so
    // update never changes them.
    stored.setDisplayName(candidate.getDisplayName());
    stored.setUsername(candidate.getUsername());
    stored.setImapHost(candidate.getImapHost());
    stored.setImapPort(candidate.getImapPort());
    stored.setImapTlsMode(candidate.getImapTlsMode());
    stored.setSmtpHost(candidate.getSmtpHost());
    stored.setSmtpPort(candidate.getSmtpPort());
    stored.setSmtpTlsMode(candidate.getSmtpTlsMode());
    stored.setEwsUrl(candidate.getEwsUrl());
    stored.setSentFolderName(candidate.getSentFolderName());
    stored.setCredentialCiphertext(candidate.getCredentialCiphertext());
    stored.setCredentialIv(candidate.getCredentialIv());
    stored.setCredentialKeyVersion(candidate.getCredentialKeyVersion());
    // Without a new credential, the credential method refuses a DISCONNECTED account, so such an
    // account can be reactivated here only by supplying one.
    stored.setStatus(MailboxAccountStatus.ACTIVE);
    stored.setLastErrorCode(null);
    stored.setUpdatedAt(new Date());
    return accounts.saveAndFlush(stored);
  }

  @Transactional(readOnly = true)
  public List<MailboxAccount> list(UUID userId) {
    return accounts.findByUserIdOrderByCreatedAtAsc(userId);
  }

  /**
   * Unlike require, this lookup is not restricted to an owner.
   */
  @Transactional(readOnly = true)
  public Optional<MailboxAccount> find(UUID accountId) { return accounts.findById(accountId); }

  /**
   * Matches on both id and owner, so an id that belongs to another user gives the same NOT_FOUND
   * as one that does not exist.
   */
  public MailboxAccount require(UUID userId, UUID accountId) {
    return accounts.findByIdAndUserId(accountId, userId)
        .orElseThrow(() -> new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_NOT_FOUND));
  }

  @Transactional(readOnly = true)
  public MailboxAccount requireConnected(UUID userId, UUID accountId) {
    var account = require(userId, accountId); requireConnected(account); return account;
  }

  /**
   * Only DISCONNECTED blocks; every other status passes.
   */
  public static void requireConnected(MailboxAccount account) {
    if (account.getStatus() == MailboxAccountStatus.DISCONNECTED) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_ACCOUNT_DISCONNECTED);
    }
  }

  /**
   * Each test throws on failure; IMAP_SMTP accounts must pass both the connector test and the SMTP
   * probe, and other providers only the connector test.
   */
  private void verify(MailboxAccount account, String credential) {
    connectors.require(account.getProvider()).test(account, credential);
    if (account.getProvider() == MailboxProvider.IMAP_SMTP) smtp.test(account, credential);
  }

  /**
   * Returns the plaintext credential to verify with: the new one from the request, or the stored
   * one decrypted. Falling back to the stored one needs a non-blank ciphertext and a status other
   * than DISCONNECTED, otherwise MAILBOX_CREDENTIAL_REQUIRED.
   */
  private String credential(MailboxAccount stored, MailboxRequests.Update request) {
    if (changesCredential(request)) return request.credential();
    if (stored.getCredentialCiphertext() == null || stored.getCredentialCiphertext().isBlank()
        || stored.getStatus() == MailboxAccountStatus.DISCONNECTED) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_CREDENTIAL_REQUIRED);
    }
    return crypto.decrypt(stored);
  }
  /**
   * A whitespace-only credential counts as not given, so the stored one is kept.
   */
  private static boolean changesCredential(MailboxRequests.Update request) {
    return request.credential() != null && !request.credential().isBlank();
  }

  /**
   * Detached copy built from the stored account's values, so apply can change it without touching
   * the managed entity.
   */
  private static MailboxAccount snapshot(MailboxAccount stored) {
    return MailboxAccount.builder().id(stored.getId()).userId(stored.getUserId()).email(stored.getEmail())
        .displayName(stored.getDisplayName()).provider(stored.getProvider()).authType(stored.getAuthType())
        .username(stored.getUsername()).imapHost(stored.getImapHost()).imapPort(stored.getImapPort())
        .imapTlsMode(stored.getImapTlsMode()).smtpHost(stored.getSmtpHost()).smtpPort(stored.getSmtpPort())
        .smtpTlsMode(stored.getSmtpTlsMode()).ewsUrl(stored.getEwsUrl()).sentFolderName(stored.getSentFolderName())
        .credentialCiphertext(stored.getCredentialCiphertext()).credentialIv(stored.getCredentialIv())
        .credentialKeyVersion(stored.getCredentialKeyVersion()).status(stored.getStatus())
        .lastSyncAt(stored.getLastSyncAt()).lastErrorCode(stored.getLastErrorCode())
        .createdAt(stored.getCreatedAt()).updatedAt(stored.getUpdatedAt()).build();
  }

  /**
   * Patch rules: a null field leaves the value as it is. Fields belonging to the other provider's
   * transport are rejected before anything is applied, and sentFolderName is accepted only for
   * IMAP_SMTP.
   */
  private static void apply(MailboxAccount candidate, MailboxRequests.Update request) {
    if (candidate.getProvider() == MailboxProvider.IMAP_SMTP && request.ewsUrl() != null) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    if (candidate.getProvider() == MailboxProvider.EWS
        && (request.imapHost() != null || request.imapPort() != null || request.imapTlsMode() != null
        || request.smtpHost() != null || request.smtpPort() != null || request.smtpTlsMode() != null)) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    // Display name and sent folder can be cleared by sending a blank value; the other text fields
    // reject blanks through required.
    if (request.displayName() != null) {
      var value = trim(request.displayName(), 255);
      candidate.setDisplayName(value == null || value.isBlank() ? null : value);
    }
    if (request.username() != null) candidate.setUsername(required(request.username(), 320));
    if (request.imapHost() != null) candidate.setImapHost(requiredHost(request.imapHost()));
    if (request.imapPort() != null) candidate.setImapPort(requiredPort(request.imapPort()));
    if (request.imapTlsMode() != null) candidate.setImapTlsMode(request.imapTlsMode());
    if (request.smtpHost() != null) candidate.setSmtpHost(requiredHost(request.smtpHost()));
    if (request.smtpPort() != null) candidate.setSmtpPort(requiredPort(request.smtpPort()));
    if (request.smtpTlsMode() != null) candidate.setSmtpTlsMode(request.smtpTlsMode());
    // The full value is checked as an https URL, then its trimmed form is stored.
    if (request.ewsUrl() != null) { requiredHttps(request.ewsUrl()); candidate.setEwsUrl(trim(request.ewsUrl(), 1000)); }
    if (request.sentFolderName() != null) {
      if (candidate.getProvider() != MailboxProvider.IMAP_SMTP) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
      var value = trim(request.sentFolderName(), 255);
      candidate.setSentFolderName(value == null || value.isBlank() ? null : value);
    }
  }

  /**
   * Builds an unsaved ACTIVE account with a fresh random id. IMAP_SMTP needs both hosts, both
   * ports and both TLS modes, and any other provider needs an https EWS URL. Fields of the other
   * transport pass only trim's length and line-break checks and are stored as given.
   */
  private static MailboxAccount draft(UUID userId, MailboxRequests.Connection request) {
    if (request == null || userId == null || request.provider() == null || request.authType() == null) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    var email = email(request.email());
    var username = required(request.username(), 320);
    if (request.credential() == null || request.credential().isBlank()) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    if (request.provider() == MailboxProvider.IMAP_SMTP) {
      requiredHost(request.imapHost()); requiredPort(request.imapPort());
      requiredHost(request.smtpHost()); requiredPort(request.smtpPort());
      if (request.imapTlsMode() == null || request.smtpTlsMode() == null) {
        throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
      }
    } else requiredHttps(request.ewsUrl());
    // Using one Date makes createdAt and updatedAt equal on a new account.
    var now = new Date();
    // The key version of 1 set here is replaced by create with the version returned from
    // encryption.
    return MailboxAccount.builder().id(UUID.randomUUID()).userId(userId).email(email)
        .displayName(trim(request.displayName(), 255)).provider(request.provider()).authType(request.authType())
        .username(username).imapHost(trim(request.imapHost(), 255)).imapPort(request.imapPort())
        .imapTlsMode(request.imapTlsMode()).smtpHost(trim(request.smtpHost(), 255)).smtpPort(request.smtpPort())
        .smtpTlsMode(request.smtpTlsMode()).ewsUrl(trim(request.ewsUrl(), 1000)).credentialKeyVersion(1)
        .status(MailboxAccountStatus.ACTIVE).createdAt(now).updatedAt(now).build();
  }

  private static String email(String v) {
    String value = required(v, 320).toLowerCase(Locale.ROOT);
    if (!value.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    return value;
  }
  private static String required(String v, int max) {
    var value = trim(v, max);
    if (value == null || value.isBlank()) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    return value;
  }
  private static String requiredHost(String v) {
    var value = required(v, 255);
    if (value.contains("://") || value.contains("/") || value.contains("\\")) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    return value;
  }
  private static void requiredHttps(String value) {
    try {
      var uri = URI.create(required(value, 1000));
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
        throw new RuntimeException();
      }
    } catch (RuntimeException invalid) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, invalid);
    }
  }
  /**
   * Ports 1 to 65535 inclusive; null and 0 fail.
   */
  private static int requiredPort(Integer v) {
    if (v == null || v < 1 || v > 65535) throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    return v;
  }
  /**
   * Null passes through unchanged. The length limit applies to the trimmed value, and a CR or LF
   * anywhere rejects it, so stored values stay single-line.
   */
  private static String trim(String value, int max) {
    if (value == null) return null;
    var result = value.trim();
    if (result.length() > max || result.indexOf('\r') >= 0 || result.indexOf('\n') >= 0) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    return result;
  }
}
