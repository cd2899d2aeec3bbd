package com.eldanix.profile;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Идемпотентность мутирующих запросов своего профиля.
 *
 * <p>Повтор с тем же ключом и тем же телом возвращает прежний ответ вместо повторного
 * изменения, повтор с тем же ключом, но другим телом — ошибка
 * #ProfileErrorCode#IDEMPOTENCY_KEY_CONFLICT.
 *
 * <p>Записи живут в {@code profile_idempotency} и удаляются плановым sweep по {@code created_at}
 * (см. #sweep). Фингерпринт считается по {@code operation + "|" + сериализованное тело запроса}.
 */
@Service
public class ProfileIdempotencyService {

    private static final Logger log = LoggerFactory.getLogger(ProfileIdempotencyService.class);
    /** Окно хранения записей. */
    private static final int RETENTION_HOURS = 48;

    private final ProfileIdempotencyRepository repository;
    private final ObjectMapper objectMapper;

    public ProfileIdempotencyService(ProfileIdempotencyRepository repository,
                                     ObjectMapper objectMapper) {
        this.repository = repository;
        this.objectMapper = objectMapper;
    }

    /** Прежний ответ для повтора: HTTP-статус и сохранённое тело в JSON. */
    public record Replay(int status, String json) {}

    /**
     * Ищет сохранённый ответ для повтора или {@code empty}, если запрос новый.
     *
     * <p>При совпадении ключа с другим телом запроса бросает
     * #ProfileErrorCode#IDEMPOTENCY_KEY_CONFLICT.
     *
     * @param userId     владелец профиля (ключи идемпотентности — per user)
     * @param idemKey    ключ идемпотентности; {@code null}/пусто → проверка пропущена
     * @param operation  стабильное имя операции (входит в фингерпринт)
     * @param requestBody тело запроса для фингерпринта
     */
    public Optional<Replay> lookup(UUID userId, String idemKey, String operation, Object requestBody) {
        // A blank key turns idempotency off. remember skips the same keys, so no record ever
        // exists for them.
        if (idemKey == null || idemKey.isBlank()) {
            return Optional.empty();
        }
        // The key is trimmed the same way as in remember, so " abc" and "abc" name one key.
        Optional<ProfileIdempotencyRecord> found =
                repository.findFirstByUserIdAndIdemKey(userId, idemKey.trim());
        if (found.isEmpty()) {
            return Optional.empty();
        }
        ProfileIdempotencyRecord record = found.get();
        // The operation is part of the hash. The same key with the same body under another
        // operation also conflicts.
        String fingerprint = fingerprint(operation, requestBody);
        if (!record.getRequestFingerprint().equals(fingerprint)) {
            throw new ProfileException(ProfileErrorCode.IDEMPOTENCY_KEY_CONFLICT,
                            "ключ идемпотентности уже использован с другим телом запроса")
                    .with("operation", record.getOperation());
        }
        return Optional.of(new Replay(record.getResponseStatus(), record.getResponseJson()));
    }

    /**
     * Сохраняет результат мутации под ключом идемпотентности (если ключ передан).
     *
     * <p>Ошибка вставки записи не пробрасывается, а только пишется в warn-лог.
     *
     * @param userId      владелец профиля
     * @param idemKey     ключ идемпотентности; {@code null}/пусто → ничего не делает
     * @param operation   стабильное имя операции
     * @param requestBody тело запроса для фингерпринта
     * @param status      HTTP-статус ответа
     * @param response    объект ответа (сериализуется в JSON)
     */
    public void remember(UUID userId, String idemKey, String operation, Object requestBody,
                         int status, Object response) {
        if (idemKey == null || idemKey.isBlank()) {
            return;
        }
        final String json;
        try {
            // If the response can't be serialized, nothing is stored. A retry then runs the
            // mutation again instead of replaying.
            json = objectMapper.writeValueAsString(response);
        } catch (Exception e) {
            log.warn("[profile] ответ под ключом {} не сериализуется: {}", idemKey, e.toString());
            return;
        }
        try {
            // createdAt is set at save time, and the 48-hour retention counts from here.
            repository.save(ProfileIdempotencyRecord.builder()
                    .userId(userId)
                    .idemKey(idemKey.trim())
                    .operation(operation)
                    .requestFingerprint(fingerprint(operation, requestBody))
                    .responseStatus(status)
                    .responseJson(json)
                    .createdAt(Instant.now())
                    .build());
        } catch (RuntimeException e) {
            // Запись не сохранена (например, сбой БД) — повтор выполнит мутацию заново.
            log.warn("[profile] ответ под ключом {} не сохранён: {}", idemKey, e.toString());
        }
    }

    /** Восстанавливает тело сохранённого ответа в Map; при пустом или битом JSON — пустая Map. */
    public Map<String, Object> parse(String json) {
        if (json == null || json.isBlank()) return Map.of();
        try {
            // A raw Map gives Jackson's default types: nested objects come back as maps and arrays
            // as lists.
            return objectMapper.readValue(json, Map.class);
        } catch (Exception e) {
            return Map.of();
        }
    }

    /** Фингерпринт запроса: SHA-256 от «операция + JSON тела». */
    private String fingerprint(String operation, Object requestBody) {
        String canonical;
        try {
            // The hash depends on the ObjectMapper output. A change in field order or mapper
            // settings alters fingerprints, and retries of earlier requests then conflict.
            canonical = operation + "|" + objectMapper.writeValueAsString(requestBody);
        } catch (Exception e) {
            // This fallback keeps hashing possible when the body can't be serialized. Matching
            // then relies on toString.
            canonical = operation + "|" + String.valueOf(requestBody);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Lowercase hex is always 64 characters, which matches the request_fingerprint column
            // length.
            return HexFormat.of().formatHex(digest.digest(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 недоступен", e);
        }
    }

    /**
     * Плановая уборка просроченных ключей (раз в час, первый запуск через 10 минут после старта).
     *
     * <p>Удаляются записи, созданные более 48 ч назад. Ошибки БД только логируются.
     */
    @Scheduled(fixedDelay = 60 * 60_000L, initialDelay = 10 * 60_000L)
    public void sweep() {
        try {
            // The comparison is strict less-than. At 12:00 the threshold is 12:00 two days
            // earlier, and a row created exactly then survives until the next run.
            Instant threshold = Instant.now().minus(RETENTION_HOURS, ChronoUnit.HOURS);
            int removed = repository.deleteOlderThan(threshold);
            if (removed > 0) {
                log.debug("[profile] удалено просроченных ключей идемпотентности: {}", removed);
            }
        } catch (RuntimeException e) {
            // A failure is only logged. The next attempt comes an hour after this run finishes.
            log.warn("[profile] уборка ключей идемпотентности не удалась: {}", e.toString());
        }
    }
}
