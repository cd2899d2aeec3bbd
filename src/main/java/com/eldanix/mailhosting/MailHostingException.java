package com.eldanix.mailhosting;

/**
 * Отказ регистрации с точным кодом — клиент по нему решает, что показать
 * (например, что ник занят).
 */
public class MailHostingException extends RuntimeException {

    private final MailHostingErrorCode code;

    public MailHostingException(MailHostingErrorCode code) {
        // The message is the code's name, so logs and getMessage show the code itself.
        super(code.name());
        this.code = code;
    }

    public MailHostingException(MailHostingErrorCode code, Throwable cause) {
        super(code.name(), cause);
        this.code = code;
    }

    public MailHostingErrorCode code() {
        return code;
    }
}
