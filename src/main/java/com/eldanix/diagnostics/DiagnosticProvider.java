/*
 * Contract for each diagnostics module: a module name and its checks.
 */
package com.eldanix.diagnostics;

import java.util.List;

public interface DiagnosticProvider {
	String module();

	List<DiagnosticCheck> checks();
}
