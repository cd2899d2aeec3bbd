/*
 * Input to the notifications dry run, where null or blank channel and title fields get defaults.
 */
package com.eldanix.diagnostics;

public record NotificationsDryRunRequest(String channel, String title, String recipient) {
}
