package com.eldanix.booking;

/**
 * Канал напоминания о записи.
 */
public interface ReminderChannel {

    /** Канал ({@link ReminderLog#IN_APP} / SMS / EMAIL). */
    String name();

    /** Может ли достучаться до клиента через этот канал. */
    boolean canReach(Customer client);

    /** Поставить напоминание в очередь отправки. */
    void enqueue(Appointment appointment, Customer client, String pageTitle, long dayBefore);
}
