package com.eldanix.forms.webhook;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Подпись исходящих вебхуков формы: HMAC-SHA256 секретом хука по «{timestamp}.{body}»,
 * в заголовке X-Layers-Signature как «sha256=» и 64 hex-символа. Приёмник считает то же
 * по сырому телу и X-Layers-Timestamp и сравнивает за постоянное время.
 */
public final class FormWebhookSignature {

  private static final SecureRandom RANDOM = new SecureRandom();

  private FormWebhookSignature() {}

  /** Новый секрет: 32 случайных байта в hex (64 символа). */
  public static String newSecret() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }

  public static String sign(String secret, long timestamp, String body) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] digest = mac.doFinal((timestamp + "." + body).getBytes(StandardCharsets.UTF_8));
      return "sha256=" + HexFormat.of().formatHex(digest);
    } catch (Exception e) {
      throw new IllegalStateException("HMAC unavailable", e);
    }
  }
}
