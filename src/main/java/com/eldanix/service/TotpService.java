package com.eldanix.service;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.eldanix.model.TotpAuth;
import com.eldanix.repository.TotpAuthRepository;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;

import org.apache.commons.codec.binary.Base32;
import org.springframework.stereotype.Service;

/**
 * Сервис TOTP 2FA: генерация/проверка кодов, выдача QR-кодов и управление записями {@link TotpAuth}.
 */
@Service
@RequiredArgsConstructor
public class TotpService {

    private final TotpAuthRepository totpAuthRepository;

    /**
     * Allowed clock drift in steps on each side. 1 with 30-second steps checks three codes: now
     * minus 30 s, now, and now plus 30 s.
     */
    static final int WINDOW_STEPS = 1;
    private static final Duration TIME_STEP = Duration.ofSeconds(30);
    private static final Pattern SIX_DIGITS = Pattern.compile("\\d{6}");

    // ── Управление секретом ────────────────────────────────────────────────────

    /** Сохраняет (или обновляет) секрет TOTP для элемента; у существующей записи сбрасывает счётчик неудачных попыток. */
    public TotpAuth setTotpSecret(UUID workspaceItemId, String base32Secret) {
        Optional<TotpAuth> opt = totpAuthRepository.findByWorkspaceItemId(workspaceItemId);
        TotpAuth entity;
        if (opt.isPresent()) {
            entity = opt.get();
            entity.setFailedAttempts(0);
        } else {
            entity = TotpAuth.builder().workspaceItemId(workspaceItemId).build();
        }
        entity.setSecret(base32Secret);
        return totpAuthRepository.save(entity);
    }

    /** Удаляет TOTP 2FA для элемента. */
    public void removeTotp(UUID workspaceItemId) {
        totpAuthRepository.findByWorkspaceItemId(workspaceItemId)
                .ifPresent(totpAuthRepository::delete);
    }

    /** Проверяет, настроен ли TOTP для данного элемента. */
    public boolean hasTotp(UUID workspaceItemId) {
        // A record whose secret is blank counts as not configured here.
        return totpAuthRepository.findByWorkspaceItemId(workspaceItemId)
                .map(TotpAuth::getSecret)
                .filter(s -> !s.isBlank())
                .isPresent();
    }

    // ── Проверка кода ──────────────────────────────────────────────────────────

    /**
     * Проверяет TOTP. Если TOTP не настроен — возвращает {@code true} (защита не требуется).
     * Если настроен — проверяет код (±{@value #WINDOW_STEPS} шага = ±30 с).
     */
    public boolean checkTotp(UUID workspaceItemId, String code) {
        Optional<TotpAuth> opt = totpAuthRepository.findByWorkspaceItemId(workspaceItemId);
        if (opt.isEmpty()) {
            return true; // TOTP не настроен — не требуем
        }
        // Only a missing record passes without a code. An existing record with a null or blank
        // secret fails in matches, so every code is rejected.
        return matches(opt.get().getSecret(), code, Instant.now());
    }

    /** Проверяет код по переданному секрету — без обращения к БД. */
    public boolean checkTotp(String base32Secret, String userInputCode) {
        return matches(base32Secret, userInputCode, Instant.now());
    }

    /**
     * Проверка произвольного TOTP-кода против Base32-секрета {@code base32Secret}.
     * Допускает ±{@link #WINDOW_STEPS} шаг дрейфа часов; код — ровно 6 цифр. Сравнение — в
     * постоянное время.
     */
    boolean matches(String base32Secret, String userInputCode, Instant now) {
        // The instant is a parameter, so a given secret, code and time always give the same
        // result.
        if (base32Secret == null || base32Secret.isBlank() || userInputCode == null) return false;
        // Surrounding whitespace is dropped. Anything other than exactly six ASCII digits, such as
        // "12 345" or a seven-digit code, is rejected before any hashing.
        String code = userInputCode.trim();
        if (!SIX_DIGITS.matcher(code).matches()) return false;

        byte[] secretBytes = new Base32().decode(base32Secret);
        // A secret that decodes to no bytes is refused here and never reaches SecretKeySpec.
        if (secretBytes.length == 0) return false;
        byte[] given = code.getBytes(StandardCharsets.US_ASCII);

        // Any failure from the generator or the key is reported as a non-matching code, not
        // thrown.
        try {
            TimeBasedOneTimePasswordGenerator totpGen =
                    new TimeBasedOneTimePasswordGenerator(TIME_STEP);
            Key key = new SecretKeySpec(secretBytes, totpGen.getAlgorithm());

            boolean ok = false;
            // Every window step is always computed, so the time taken does not depend on which
            // step matched.
            for (int i = -WINDOW_STEPS; i <= WINDOW_STEPS; i++) {
                Instant t = now.plus(TIME_STEP.multipliedBy(i));
                // %06d keeps leading zeros: 42 becomes "000042" and compares byte for byte with
                // the six-digit input.
                byte[] expected = String.format(Locale.ROOT, "%06d",
                                totpGen.generateOneTimePassword(key, t))
                        .getBytes(StandardCharsets.US_ASCII);
                ok |= MessageDigest.isEqual(expected, given); // сравнение в постоянное время, без раннего выхода из цикла
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    // ── QR-код ────────────────────────────────────────────────────────────────

    /**
     * Формирует URL для сканирования в Google/Microsoft Authenticator.
     * Формат: {@code otpauth://totp/<issuer>:<label>?secret=<base32>&issuer=<issuer>}
     */
    public String buildOtpAuthUrl(String base32Secret, String label, String issuer) {
        // URLEncoder writes spaces as "+", so they are turned into %20, e.g. "My App" becomes
        // "My%20App". A null issuer becomes an empty string. Issuer and label are encoded; the
        // secret is inserted as given.
        String safeIssuer = URLEncoder.encode(issuer == null ? "" : issuer, StandardCharsets.UTF_8)
                .replace("+", "%20");
        String safeLabel = URLEncoder.encode(String.valueOf(label), StandardCharsets.UTF_8)
                .replace("+", "%20");
        return "otpauth://totp/" + safeIssuer + ":" + safeLabel
                + "?secret=" + base32Secret
                + "&issuer=" + safeIssuer;
    }

    /**
     * Генерирует PNG QR-кода для переданного {@code otpauth://} URL.
     *
     * @return байты PNG-изображения 300×300 px
     */
    public byte[] generateQrPng(String otpAuthUrl) throws Exception {
        // Requested size is 300×300 pixels.
        BitMatrix matrix = new MultiFormatWriter()
                .encode(otpAuthUrl, BarcodeFormat.QR_CODE, 300, 300);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Errors from encoding or writing the image propagate to the caller.
            MatrixToImageWriter.writeToStream(matrix, "PNG", baos);
            return baos.toByteArray();
        }
    }

    /** Возвращает запись {@link TotpAuth} для элемента или пустой Optional. */
    public Optional<TotpAuth> findByWorkspaceItemId(UUID workspaceItemId) {
        return totpAuthRepository.findByWorkspaceItemId(workspaceItemId);
    }
}
