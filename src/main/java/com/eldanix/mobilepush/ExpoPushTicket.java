/*
 * Per-message send result; ok() compares status to "ok" ignoring case.
 */
package com.eldanix.mobilepush;

public record ExpoPushTicket(
        String status,
        String id,
        String message,
        String error
) {
    public boolean ok() {
        return "ok".equalsIgnoreCase(status);
    }
}
