/*
 * Each constant pairs a stable machine code with the HTTP status of the response. The constant's
 * name is sent as the body's code, and status() sets the response status. Format errors map to
 * 400, clashes with other names to 409, rate limiting to 429, and absent names to 404.
 */
package com.eldanix.username;

import org.springframework.http.HttpStatus;

/** Стабильный машинный код ошибки юзернейма вместе с HTTP-статусом ответа. */
public enum UsernameErrorCode {
  USERNAME_TOO_SHORT(HttpStatus.BAD_REQUEST),
  USERNAME_TOO_LONG(HttpStatus.BAD_REQUEST),
  USERNAME_BAD_CHARS(HttpStatus.BAD_REQUEST),
  USERNAME_EDGE_UNDERSCORE(HttpStatus.BAD_REQUEST),
  USERNAME_DOUBLE_UNDERSCORE(HttpStatus.BAD_REQUEST),
  USERNAME_RESERVED(HttpStatus.CONFLICT),
  USERNAME_TAKEN(HttpStatus.CONFLICT),
  USERNAME_HELD(HttpStatus.CONFLICT),
  USERNAME_CONFUSABLE(HttpStatus.CONFLICT),
  USERNAME_RATE_LIMITED(HttpStatus.TOO_MANY_REQUESTS),
  USERNAME_NOT_SET(HttpStatus.NOT_FOUND),
  USERNAME_NOT_FOUND(HttpStatus.NOT_FOUND);

  private final HttpStatus status;

  UsernameErrorCode(HttpStatus status) {
    this.status = status;
  }

  /**
   * Read by UsernameController both for thrown exceptions and for the not-found reply of
   * byUsername.
   */
  public HttpStatus status() {
    return status;
  }
}
