package com.eldanix.payments;

/**
 * Коды ошибок оплаты, которые несёт {@link PaymentsException}; имя константы уходит клиенту.
 */
public enum PaymentsErrorCode {
    PAYMENTS_DISABLED,
    PAYMENTS_PLAN_INVALID,
    PAYMENTS_PLAN_NOT_CONFIGURED,
    PAYMENTS_CONTACT_REQUIRED,
    PAYMENTS_FORBIDDEN,
    PAYMENTS_ORDER_NOT_FOUND,
    PAYMENTS_PROVIDER_FAILED
}
