/*
 * Runtime domain error that carries a ProfileErrorCode plus a detail map, which callers fill after
 * construction by chaining with() calls, as the gateway does when adding the host.
 */
package com.eldanix.profile;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Доменная ошибка модуля профиля. Несёт {@link ProfileErrorCode} и
 * дополнительные детали.
 */
public class ProfileException extends RuntimeException {

    private final ProfileErrorCode code;
    /**
     * Transient, so the details are left out if the exception is serialized; LinkedHashMap keeps
     * keys in insertion order.
     */
    private final transient Map<String, Object> details = new LinkedHashMap<>();

    public ProfileException(ProfileErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ProfileException(ProfileErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** Builder-style добавление контекста; {@code null}-ключи и значения пропускаются. */
    public ProfileException with(String key, Object value) {
        // A repeated key overwrites the earlier value.
        if (key != null && value != null) details.put(key, value);
        return this;
    }

    public ProfileErrorCode code() {
        return code;
    }

    /**
     * Returns the live map, so changes made through it change this exception.
     */
    public Map<String, Object> details() {
        return details;
    }

    public static ProfileException of(ProfileErrorCode code, String message) {
        return new ProfileException(code, message);
    }
}
