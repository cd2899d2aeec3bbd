package com.eldanix.payments;

/**
 * Ошибка контура оплат с кодом {@link PaymentsErrorCode}; в ответ API уходит только код.
 */
public class PaymentsException extends RuntimeException {

    private final PaymentsErrorCode code;

    public PaymentsException(PaymentsErrorCode code) {
        this(code, code.name());
    }

    public PaymentsException(PaymentsErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public PaymentsErrorCode code() {
        return code;
    }
}
