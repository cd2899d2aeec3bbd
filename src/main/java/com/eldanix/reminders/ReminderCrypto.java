package com.eldanix.reminders;

import com.eldanix.ai.assistant.AssistantSecretCrypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption scoped to the reminder id, SHA-256 token hashes, and HMAC hashes under
 * the configured hash secret or a key derived from the node key.
 */
public class ReminderCrypto {

  private static final SecureRandom RANDOM = new SecureRandom();

  private final AssistantSecretCrypto crypto;
  private final byte[] configuredSecret;
  private final Supplier<byte[]> nodeKey;

  /** Resolved lazily, so an unavailable node key only makes {@link #ready()} report false. */
  private volatile byte[] hashKey;

  public ReminderCrypto(AssistantSecretCrypto crypto, String hashSecret, Supplier<byte[]> nodeKey) {
    this.crypto = crypto;
    // The secret is trimmed; a null or blank secret means the key is derived from the node key.
    this.configuredSecret = hashSecret == null || hashSecret.isBlank()
        ? null : hashSecret.trim().getBytes(StandardCharsets.UTF_8);
    this.nodeKey = nodeKey;
  }

  public boolean ready() {
    try {
      // The node key is required even when a configured secret supplies the hash key.
      return hashKey() != null && nodeKey.get() != null;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private byte[] hashKey() {
    byte[] key = hashKey;
    if (key != null) {
      return key;
    }
    if (configuredSecret != null) {
      key = configuredSecret;
    } else {
      byte[] node = nodeKey.get();   // never memoized
      if (node == null) {
        return null;
      }
      // Changing this label or the node key changes every hash and unsubscribe token, and stored
      // email hashes stop matching.
      key = hmac(node, "public-reminder-email-hash".getBytes(StandardCharsets.UTF_8));
    }
    hashKey = key;
    return key;
  }

  public static String normalizeEmail(String email) {
    // null and "" normalise alike, so both hash the same.
    return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
  }

  /** {@code HMAC(hash key, normalized email)}, hex-encoded. */
  public String emailHash(String email) {
    return hex(hmac(hashKey(), normalizeEmail(email).getBytes(StandardCharsets.UTF_8)));
  }

  String chatHash(long chatId) {
    // The "tg:" prefix keeps chat hashes apart from email hashes under the same key.
    return hex(hmac(hashKey(), ("tg:" + chatId).getBytes(StandardCharsets.UTF_8)));
  }

  String encrypt(String reminderId, String value) {
    return crypto.encrypt(aad(reminderId), value);
  }

  String decrypt(String reminderId, String stored) {
    return crypto.decrypt(aad(reminderId), stored);
  }

  private static String aad(String reminderId) {
    // Ciphertext must be decrypted with the same reminder id it was encrypted under.
    return "public-reminder:" + reminderId;
  }

  /** Deterministic unsubscribe token derived from the reminder id. */
  String unsubscribeToken(String reminderId) {
    // The token can be recomputed from the id alone, so it needs no storage. It stays valid until
    // the hash key changes.
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(hmac(hashKey(), ("unsub:" + reminderId).getBytes(StandardCharsets.UTF_8)));
  }

  /** Encrypts under an explicit scope instead of the reminder id. */
  public String encryptScoped(String scope, String value) {
    return crypto.encrypt(scope, value);
  }

  public String decryptScoped(String scope, String stored) {
    return crypto.decrypt(scope, stored);
  }

  /** Deterministic per-purpose token under the hash key. */
  public String derivedToken(String purpose) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(hmac(hashKey(), purpose.getBytes(StandardCharsets.UTF_8)));
  }

  /** Raw HMAC under the hash key. */
  byte[] mac(String data) {
    return hmac(hashKey(), data.getBytes(StandardCharsets.UTF_8));
  }

  /** Random token: 32 random bytes, base64url. */
  public static String newToken() {
    // 32 bytes encode to 43 base64url characters without padding, which is the exact length
    // tokenHash accepts.
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /** SHA-256 storage hash of a presented token, or null when the format is wrong. */
  public static String tokenHash(String token) {
    if (token == null) {
      return null;
    }
    String t = token.trim();
    // Only the 43-character base64url form produced by newToken is accepted. Anything else yields
    // null instead of a hash.
    if (!t.matches("[A-Za-z0-9_-]{43}")) {
      return null;
    }
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(t.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] hmac(byte[] key, byte[] data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(data);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }
}
