package com.eldanix.mailbox.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Источник общего ключа шифрования паролей ящиков.
 *
 * <p>Приоритет: настройка {@code mailbox.credentials.master-key-base64} →
 * запись в {@code mailbox_master_key} → генерация самим узлом и её сохранение.
 */
@Service
public class MailboxMasterKeySource {
  private static final Logger log = LoggerFactory.getLogger(MailboxMasterKeySource.class);

  private static final int KEY_BYTES = 32; // AES-256

  private final String configured;
  private final MailboxMasterKeyRepository repository;
  private final SecureRandom random = new SecureRandom();

  /** Найденный ключ; наружу отдаются только его копии. */
  private volatile byte[] cached;

  public MailboxMasterKeySource(
      @Value("${mailbox.credentials.master-key-base64:}") String configured,
      MailboxMasterKeyRepository repository) {
    this.configured = configured;
    this.repository = repository;
  }

  /**
   * This is a lock-free fast path: volatile makes a published key visible to all threads. Callers
   * get copies, so they cannot change the cached bytes. A null result is not cached, so the next
   * call tries again.
   */
  public byte[] key() {
    byte[] local = cached;
    if (local != null) {
      return local.clone();
    }
    // The property overrides the database. A value that is not base64 of exactly 32 bytes is
    // ignored, and the stored key is used instead.
    final byte[] fromProperty = decode(configured);
    if (fromProperty != null) {
      cached = fromProperty;
      return fromProperty.clone();
    }
    final byte[] stored = resolveStored();
    if (stored != null) {
      cached = stored;
      return stored.clone();
    }
    return null;
  }

  /**
   * Берёт самый старый ключ из базы; если ключей нет — генерирует и сохраняет новый.
   * Негодный сохранённый ключ даёт {@code null}.
   */
  @Transactional
  synchronized byte[] resolveStored() {
    // synchronized only serialises callers within one JVM, so separate nodes starting on an empty
    // table can each insert a key. For that reason several rows are accepted and the oldest one
    // wins.
    final List<MailboxMasterKey> existing = repository.findAllByOrderByCreatedAtAsc();
    if (!existing.isEmpty()) {
      if (existing.size() > 1) {
        log.warn("mailbox: найдено {} ключей шифрования, беру самый старый", existing.size());
      }
      final byte[] stored = decode(existing.get(0).getKeyBase64());
      if (stored != null) {
        return stored;
      }
      // A bad stored key is not replaced, because a new key could not decrypt credentials saved
      // under the old one.
      log.error("mailbox: сохранённый ключ шифрования негоден — ящики не прочитать без вмешательства");
      return null;
    }
    final byte[] fresh = new byte[KEY_BYTES];
    random.nextBytes(fresh);
    final MailboxMasterKey row = new MailboxMasterKey();
    row.setId(UUID.randomUUID());
    row.setKeyBase64(Base64.getEncoder().encodeToString(fresh));
    row.setCreatedAt(new Date());
    repository.save(row);
    log.info("mailbox: узел завёл собственный ключ шифрования реквизитов");
    // Another node may have inserted its key at the same time; the oldest row wins for everyone.
    final List<MailboxMasterKey> after = repository.findAllByOrderByCreatedAtAsc();
    if (after.isEmpty()) {
      return fresh;
    }
    return decode(after.get(0).getKeyBase64());
  }

  /**
   * Only base64 of exactly 32 bytes (44 characters with padding) is accepted. Anything else counts
   * as absent.
   */
  private static byte[] decode(String base64) {
    if (base64 == null || base64.isBlank()) {
      return null;
    }
    try {
      final byte[] raw = Base64.getDecoder().decode(base64.trim());
      return raw.length == KEY_BYTES ? raw : null;
    } catch (IllegalArgumentException malformed) {
      return null;
    }
  }
}
