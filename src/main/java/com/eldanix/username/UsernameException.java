package com.eldanix.username;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ошибка операции с юзернеймом: машинный код, сообщение и детали для ответа. */
public class UsernameException extends RuntimeException {

  private final UsernameErrorCode code;

  /**
   * The map keeps insertion order for the response, and transient excludes it from Java
   * serialization of the exception.
   */
  private final transient Map<String, Object> details = new LinkedHashMap<>();

  public UsernameException(UsernameErrorCode code, String message) {
    super(message);
    this.code = code;
  }

  /** Добавить деталь к ответу; {@code null}-ключ или значение пропускаются. */
  public UsernameException with(String key, Object value) {
    // Dropping nulls means a null retry value never produces a "null" Retry-After header.
    if (key != null && value != null) {
      details.put(key, value);
    }
    return this;
  }

  public UsernameErrorCode code() {
    return code;
  }

  public Map<String, Object> details() {
    return details;
  }
}
