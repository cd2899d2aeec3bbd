/*
 * Dry-run result holding a success flag, its capture time and the resulting check.
 */
package com.eldanix.diagnostics;

import java.time.Instant;

public record NotificationsDryRunResponse(boolean ok, Instant checkedAt, DiagnosticCheck check) {
}
