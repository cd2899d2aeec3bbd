/*
 * Severity attached to each check, ranging from informational up to error.
 */
package com.eldanix.diagnostics;

public enum DiagnosticSeverity {
	INFO,
	WARN,
	ERROR
}
