/*
 * Immutable result of one check. Its of() factory passes details through
 * DiagnosticRedactor.redact, sets redacted to true, and stamps the current time.
 */
package com.eldanix.diagnostics;

import java.time.Instant;
import java.util.Map;

public record DiagnosticCheck(
		String id,
		DiagnosticStatus status,
		DiagnosticSeverity severity,
		String message,
		Map<String, Object> details,
		boolean redacted,
		Instant checkedAt) {

	public static DiagnosticCheck of(String id, DiagnosticStatus status, DiagnosticSeverity severity, String message, Map<String, Object> details) {
		return new DiagnosticCheck(id, status, severity, message, DiagnosticRedactor.redact(details), true, Instant.now());
	}
}
