/*
 * Gathers checks from every DiagnosticProvider bean in ObjectProvider.orderedStream order and
 * merges them into one DiagnosticsResponse. snapshot() runs each provider through safeChecks,
 * sorts the combined list by id, then derives the overall status and the per-status counts from
 * that same list.
 */
package com.eldanix.diagnostics;

import com.eldanix.payload.response.ApiErrorContract;

import java.time.Instant;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsService {

	private final ObjectProvider<DiagnosticProvider> providers;

	public DiagnosticsService(ObjectProvider<DiagnosticProvider> providers) {
		this.providers = providers;
	}

	public DiagnosticsResponse snapshot() {
		// Sorting by id makes the output independent of provider order; checks with equal ids keep
		// their stream order because the sort is stable.
		List<DiagnosticCheck> checks = providers.orderedStream()
				.flatMap(provider -> safeChecks(provider).stream())
				.sorted(Comparator.comparing(DiagnosticCheck::id))
				.toList();
		return new DiagnosticsResponse(overallStatus(checks), Instant.now(), ApiErrorContract.currentCorrelationId(), checks, summary(checks));
	}

	private List<DiagnosticCheck> safeChecks(DiagnosticProvider provider) {
		try {
			return provider.checks();
		} catch (Exception e) {
			// A throwing provider is replaced by a single FAILED check named after its module, so
			// the other providers still report.
			return List.of(DiagnosticCheck.of("diagnostics.provider." + provider.module(), DiagnosticStatus.FAILED, DiagnosticSeverity.ERROR,
					"Diagnostic provider failed: " + e.getClass().getSimpleName(), Map.of("module", provider.module())));
		}
	}

	private DiagnosticStatus overallStatus(List<DiagnosticCheck> checks) {
		// FAILED outranks WARN; a list holding only OK or DISABLED checks, or no checks at all, is
		// reported as OK.
		if (checks.stream().anyMatch(c -> c.status() == DiagnosticStatus.FAILED)) return DiagnosticStatus.FAILED;
		if (checks.stream().anyMatch(c -> c.status() == DiagnosticStatus.WARN)) return DiagnosticStatus.WARN;
		return DiagnosticStatus.OK;
	}

	private Map<DiagnosticStatus, Long> summary(List<DiagnosticCheck> checks) {
		Map<DiagnosticStatus, Long> summary = new EnumMap<>(DiagnosticStatus.class);
		// Every status gets an entry, including zero counts, so the summary always has four keys.
		for (DiagnosticStatus status : DiagnosticStatus.values()) {
			long count = checks.stream().filter(c -> c.status() == status).count();
			summary.put(status, count);
		}
		return summary;
	}
}
