package com.eldanix.mailhosting;

import org.springframework.http.HttpStatus;

/**
 * Коды отказов регистрации. Все 4xx — это «так нельзя», а не сбой узла, и
 * клиенту нужен тип, чтобы подсказать правильное действие, а не показать всем
 * одно и то же «что-то пошло не так».
 */
public enum MailHostingErrorCode {
    /**
     * A disabled feature answers 404, the same as a missing endpoint.
     */
    MAIL_HOSTING_DISABLED(HttpStatus.NOT_FOUND),

    NICK_REQUIRED(HttpStatus.BAD_REQUEST),
    NICK_BAD_CHARS(HttpStatus.BAD_REQUEST),
    NICK_TOO_SHORT(HttpStatus.BAD_REQUEST),
    NICK_TOO_LONG(HttpStatus.BAD_REQUEST),
    NICK_EDGE_SEPARATOR(HttpStatus.BAD_REQUEST),
    NICK_DOUBLE_SEPARATOR(HttpStatus.BAD_REQUEST),
    NICK_RESERVED(HttpStatus.BAD_REQUEST),
    /**
     * 409 rather than 400: the nick passed validation but is already held.
     */
    NICK_TAKEN(HttpStatus.CONFLICT),

    RECOVERY_EMAIL_REQUIRED(HttpStatus.BAD_REQUEST),
    RECOVERY_EMAIL_INVALID(HttpStatus.BAD_REQUEST),
    /** Запасная почта на том же домене, что и сам ящик. */
    RECOVERY_EMAIL_SAME_DOMAIN(HttpStatus.BAD_REQUEST),
    RECOVERY_EMAIL_DOMAIN_NOT_FOUND(HttpStatus.BAD_REQUEST),

    RECOVERY_PHONE_INVALID(HttpStatus.BAD_REQUEST),

    RECOVERY_CODE_INVALID(HttpStatus.BAD_REQUEST),
    RECOVERY_CODE_EXPIRED(HttpStatus.BAD_REQUEST),
    RECOVERY_CODE_TOO_OFTEN(HttpStatus.TOO_MANY_REQUESTS),

    CAPTCHA_REQUIRED(HttpStatus.BAD_REQUEST),
    CAPTCHA_INVALID(HttpStatus.BAD_REQUEST),

    REGISTRATION_RATE_LIMITED(HttpStatus.TOO_MANY_REQUESTS),

    /** Слишком много проверок ника или запасной почты с одного адреса. */
    CHECK_RATE_LIMITED(HttpStatus.TOO_MANY_REQUESTS),
    RECOVERY_EMAIL_TOO_OFTEN(HttpStatus.TOO_MANY_REQUESTS),
    /** Нужен верный текущий пароль. */
    PASSWORD_REQUIRED(HttpStatus.FORBIDDEN),

    MAILBOX_ALREADY_EXISTS(HttpStatus.CONFLICT),
    MAILBOX_NOT_FOUND(HttpStatus.NOT_FOUND),

    /** Не удалось создать ящик на почтовом сервере. */
    MAILBOX_PROVISIONING_FAILED(HttpStatus.BAD_GATEWAY);

    /**
     * Clients receive the constant's name as the error code, so renaming one changes the API. This
     * status becomes the HTTP status of the response.
     */
    private final HttpStatus status;

    MailHostingErrorCode(HttpStatus status) {
        this.status = status;
    }

    public HttpStatus status() {
        return status;
    }
}
