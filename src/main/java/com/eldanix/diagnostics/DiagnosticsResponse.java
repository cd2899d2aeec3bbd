/*
 * Combined diagnostics result: overall status, timestamp, correlation id, sorted checks, and
 * per-status counts.
 */
package com.eldanix.diagnostics;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public record DiagnosticsResponse(
		DiagnosticStatus status,
		Instant checkedAt,
		String correlationId,
		List<DiagnosticCheck> checks,
		Map<DiagnosticStatus, Long> summary) {}
