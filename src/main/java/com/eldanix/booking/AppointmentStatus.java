package com.eldanix.booking;

import java.util.Locale;

/**
 * Статус записи. В {@link Appointment#getStatus()} хранится строкой ({@link #name()}).
 */
public enum AppointmentStatus {
    /** Время удержано на время оформления, до {@code holdExpiresAt}. */
    HELD,
    /** Запись подтверждена. */
    CONFIRMED,
    /** Запись отменена; время свободно. */
    CANCELLED,
    /** Встреча состоялась. */
    DONE,
    /** Клиент не пришёл. */
    NO_SHOW;

    /** Разбирает хранимую строку (регистр и пробелы по краям не важны). */
    public static AppointmentStatus of(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }

    /** Запись ещё можно подтвердить, перенести или отменить. */
    public boolean isOpen() {
        return this == HELD || this == CONFIRMED;
    }

    /** Занимает ли запись время исполнителя: всё, кроме отменённых (как в запросах занятости). */
    public boolean holdsTime() {
        return this != CANCELLED;
    }
}
