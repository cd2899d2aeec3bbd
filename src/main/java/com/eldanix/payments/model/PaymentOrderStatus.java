package com.eldanix.payments.model;

/**
 * Жизненный цикл заказа: {@code NEW} — сохранён, в Маяк ещё не принят; {@code CREATED} — принят,
 * ждёт оплаты; {@code PAID} — оплачен, план включён; {@code EXPIRED} — закрыт без подтверждения.
 */
public enum PaymentOrderStatus {
    NEW,
    CREATED,
    PAID,
    EXPIRED
}
