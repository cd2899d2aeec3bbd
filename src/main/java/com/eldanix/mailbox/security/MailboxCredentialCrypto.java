/*
 * Encrypts and decrypts a mailbox account's password with AES-GCM, producing Base64 ciphertext and
 * a random 12-byte IV that are kept as separate values. Both directions get the key from key().
 * That method prefers a key passed to the package-private constructor and otherwise asks
 * MailboxMasterKeySource on every call. Both directions also authenticate the same additional
 * data, built from the account's user id, account id and credential key version. Decryption
 * succeeds only with the same key and the same three account values that were used at encryption.
 * A tag mismatch or malformed Base64 is reported as MAILBOX_CREDENTIAL_UNREADABLE.
 */
package com.eldanix.mailbox.security;

import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.model.MailboxAccount;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Шифрует пароли внешних ящиков AES-GCM: в базу пишутся только
 * ciphertext + IV. Контекст (AAD) привязывает шифротекст к аккаунту и версии
 * ключа, чтобы столбцы нельзя было перепутать местами.
 */
@Service
public class MailboxCredentialCrypto {

  private static final int KEY_BYTES = 32; // AES-256
  /**
   * A 12-byte IV is the standard GCM nonce size. The 128-bit tag is appended by doFinal, so the
   * ciphertext is the UTF-8 length of the secret plus 16 bytes.
   */
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  /**
   * Ключ, заданный напрямую; если его нет, ключ берётся у {@link MailboxMasterKeySource}
   * при каждом обращении.
   */
  private final byte[] key;
  private final SecureRandom random = new SecureRandom();
  private final MailboxMasterKeySource keySource;

  @Autowired
  public MailboxCredentialCrypto(MailboxMasterKeySource keySource) {
    this.keySource = keySource;
    this.key = null;
  }

  /** Ключ задан напрямую, без общего источника. */
  MailboxCredentialCrypto(byte[] key) {
    // The array is cloned, so later changes to the caller's array do not alter the key. If both
    // this and keySource are null, requireKey throws MAILBOX_CREDENTIAL_KEY_NOT_CONFIGURED.
    this.key = key == null ? null : key.clone();
    this.keySource = null;
  }

  private byte[] key() {
    if (key != null) {
      return key;
    }
    // The source is asked on each call, so a key it resolves later becomes usable without
    // rebuilding this service.
    return keySource == null ? null : keySource.key();
  }

  /** Зашифрованный пароль: шифротекст, вектор и версия ключа. */
  public record Encrypted(String ciphertext, String iv, int keyVersion) {
  }

  public Encrypted encrypt(MailboxAccount account, String secret) {
    // The key check runs before the secret check, so a missing key is reported even for blank
    // input.
    requireKey();
    if (secret == null || secret.isBlank()) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID);
    }
    final byte[] iv = new byte[IV_BYTES];
    // Each call draws a fresh IV, because reusing an IV with the same key under GCM breaks its
    // confidentiality.
    random.nextBytes(iv);
    try {
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(), "AES"),
          new GCMParameterSpec(TAG_BITS, iv));
      // The AAD must be supplied before doFinal. It is not encrypted, but it is covered by the
      // tag.
      cipher.updateAAD(aad(account));
      final byte[] encrypted = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
      // The version field of the result is always 1 here.
      return new Encrypted(
          Base64.getEncoder().encodeToString(encrypted),
          Base64.getEncoder().encodeToString(iv),
          1);
    } catch (GeneralSecurityException crypto) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_CREDENTIAL_UNREADABLE, crypto);
    }
  }

  public String decrypt(MailboxAccount account) {
    requireKey();
    try {
      // Malformed Base64 throws IllegalArgumentException, which is caught below together with the
      // crypto errors.
      final byte[] iv = Base64.getDecoder().decode(account.getCredentialIv());
      final byte[] encrypted = Base64.getDecoder().decode(account.getCredentialCiphertext());
      final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(), "AES"),
          new GCMParameterSpec(TAG_BITS, iv));
      cipher.updateAAD(aad(account));
      // doFinal checks the tag and throws AEADBadTagException, a GeneralSecurityException, when
      // the key, IV, ciphertext or AAD differ from encryption.
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException crypto) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_CREDENTIAL_UNREADABLE, crypto);
    }
  }

  private void requireKey() {
    if (key() == null) {
      throw new MailboxException(MailboxErrorCode.MAILBOX_CREDENTIAL_KEY_NOT_CONFIGURED);
    }
  }

  /**
   * For example, user U, account A and key version 2 give "mailbox-account:U:A:2". A null version
   * is concatenated as the text "null".
   */
  private static byte[] aad(MailboxAccount account) {
    // Версия ключа входит в контекст: шифротекст не расшифруется под другой версией.
    final String context = "mailbox-account:" + account.getUserId() + ":"
        + account.getId() + ":" + account.getCredentialKeyVersion();
    return context.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] decodeKey(String base64) {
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
