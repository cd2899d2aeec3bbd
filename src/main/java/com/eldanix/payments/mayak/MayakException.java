package com.eldanix.payments.mayak;

/**
 * Платёжка Маяк недоступна, не настроена или ответила отказом; текст годится для журнала и заказа.
 */
public class MayakException extends RuntimeException {

    public MayakException(String message) {
        super(message);
    }

    public MayakException(String message, Throwable cause) {
        super(message, cause);
    }
}
