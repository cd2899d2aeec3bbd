/*
 * Check outcomes; DiagnosticsService ignores DISABLED when computing the overall status.
 */
package com.eldanix.diagnostics;

public enum DiagnosticStatus {
	OK,
	WARN,
	FAILED,
	DISABLED
}
