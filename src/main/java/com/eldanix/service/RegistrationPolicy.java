package com.eldanix.service;

import com.eldanix.directory.DirectoryProperties;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Решает, можно ли сейчас зарегистрировать локальный аккаунт. Режим задаётся настройкой
 * {@code layers.registration.mode} (по умолчанию {@code open}): пустое значение,
 * {@code open}/{@code on}/{@code true}/{@code yes} открывают регистрацию, {@code auto}
 * открывает её лишь когда справочник организации отсутствует или выключен, любое другое
 * значение закрывает.
 */
@Component
public class RegistrationPolicy {

    private final String mode;
    private final DirectoryProperties directory;

    public RegistrationPolicy(@Value("${layers.registration.mode:open}") String mode,
                              DirectoryProperties directory) {
        // Normalised once: " OPEN " counts as open, and a null value means open. A later change to
        // the property is not picked up by this instance.
        this.mode = mode == null ? "open" : mode.trim().toLowerCase(Locale.ROOT);
        this.directory = directory;
    }

    public boolean isOpen() {
        return switch (mode) {
            // Пустая строка (`layers.registration.mode=`) считается открытым режимом.
            case "", "open", "on", "true", "yes" -> true;
            // Открыто, только когда справочника нет или он выключен.
            case "auto" -> directory == null || !directory.isEnabled();
            // Any unrecognised value, such as "closed" or "off", closes registration.
            default -> false;
        };
    }

    /** Бросает {@link RegistrationClosedException}, когда регистрация закрыта. */
    public void assertOpen() {
        // Callers can match on the exception message "REGISTRATION_CLOSED".
        if (!isOpen()) throw new RegistrationClosedException();
    }

    public static class RegistrationClosedException extends RuntimeException {
        public RegistrationClosedException() {
            super("REGISTRATION_CLOSED");
        }
    }
}
