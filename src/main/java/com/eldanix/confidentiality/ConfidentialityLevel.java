package com.eldanix.confidentiality;

import java.util.Locale;

/**
 * Конфиденциальность — это метка чувствительности, а не уровень доступа.
 *
 * <p>Уровень доступа («можно ли смотреть») задаётся через
 * {@link com.eldanix.model.AccessRight}. Метка же определяет, допустимы ли
 * публичная ссылка, внешняя обработка и запись.
 *
 * <p>Порядок уровней — от самого строгого к самому свободному.
 */
public enum ConfidentialityLevel {

    /** Строжайшая закрытость: ни публичной ссылки, ни внешней обработки, ни записи. */
    RED(0),

    /** Умолчание — всё, что не пометили явно. */
    AMBER(1),

    /** Допускает внешнюю обработку и запись, но не публичную ссылку. */
    GREEN(2),

    /** Открыто — можно давать публичную ссылку. */
    CLEAR(3);

    /** Больше — свободнее. Для сравнения уровней. */
    private final int openness;

    ConfidentialityLevel(int openness) {
        this.openness = openness;
    }

    /**
     * Умолчание — {@code AMBER}, а не {@code CLEAR}.
     */
    public static ConfidentialityLevel defaultLevel() {
        return AMBER;
    }

    /** Строже ли текущий уровень другого. */
    public boolean isStricterThan(ConfidentialityLevel other) {
        // A null argument gives false. For example, RED.isStricterThan(GREEN) is true, and
        // AMBER.isStricterThan(AMBER) is false.
        return other != null && this.openness < other.openness;
    }

    /** Разрешена ли публичная ссылка. Единственный случай — {@code CLEAR}. */
    public boolean allowsPublicLink() {
        return this == CLEAR;
    }

    /** Допустима ли обработка внешней нейросетью. {@code CLEAR} и {@code GREEN}. */
    public boolean allowsExternalProcessing() {
        // Only GREEN and CLEAR pass. A new level would need adding to this check explicitly.
        return this != RED && this != AMBER;
    }

    /**
     * Допустима ли запись. {@code RED} исключает запись целиком.
     */
    public boolean allowsRecording() {
        return this != RED;
    }

    /**
     * Разбор значения. Пустое или незнакомое значение даёт уровень по умолчанию.
     */
    public static ConfidentialityLevel parse(String value) {
        if (value == null || value.isBlank()) {
            return defaultLevel();
        }
        try {
            // Trims the value and uppercases it with Locale.ROOT, so " green " parses to GREEN
            // whatever the JVM's default locale.
            return ConfidentialityLevel.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return defaultLevel();
        }
    }

    /**
     * То же, но для записи: здесь тихое умалчивание недопустимо — пользователь
     * должен увидеть, что такого уровня нет.
     */
    public static ConfidentialityLevel require(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Уровень не указан");
        }
        try {
            return ConfidentialityLevel.valueOf(value.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            // The message keeps the raw value as sent. The controller returns it to the client in
            // the 400 body.
            throw new IllegalArgumentException("Неизвестный уровень: " + value);
        }
    }
}
