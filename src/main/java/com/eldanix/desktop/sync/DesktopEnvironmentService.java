/*
 * Builds the environment report for the desktop client. It draws on startup configuration, the
 * active server URL, JVM or manifest version data and the event logger's timeline path. URLs are
 * normalised before reporting, and the environment name is inferred from the API URL when none is
 * configured.
 */
package com.eldanix.desktop.sync;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopEnvironmentService {

	private final DesktopSyncEventLogger eventLogger;
	private final String envName;
	private final String apiBaseUrl;
	private final String authBaseUrl;
	private final String wsBaseUrl;
	private final String localDbSchemaVersion;

	public DesktopEnvironmentService(DesktopSyncEventLogger eventLogger,
			@Value("${layers.desktop.env-name:}") String envName,
			@Value("${API_BASE_URL:${external.base-url:http://localhost:8080}}") String apiBaseUrl,
			@Value("${AUTH_BASE_URL:${external.base-url:http://localhost:8080}}") String authBaseUrl,
			@Value("${WS_BASE_URL:}") String wsBaseUrl,
			@Value("${layers.desktop.local-db-schema-version:unknown}") String localDbSchemaVersion) {
		this.eventLogger = eventLogger;
		this.envName = envName;
		this.apiBaseUrl = apiBaseUrl;
		this.authBaseUrl = authBaseUrl;
		this.wsBaseUrl = wsBaseUrl;
		this.localDbSchemaVersion = localDbSchemaVersion;
	}

	public DesktopEnvironmentDTO current(String activeServerUrl) {
		String effectiveApi = normalize(nonBlank(activeServerUrl) ? activeServerUrl : apiBaseUrl);
		String environment = nonBlank(envName) ? envName.trim() : inferEnvironment(effectiveApi);
		// Only an environment of exactly "production" gets production-validation; every other
		// value, including "unknown", is treated as local development.
		String testMode = "production".equals(environment) ? "production-validation" : "local-development";
		return new DesktopEnvironmentDTO(resolveDesktopVersion(), environment, effectiveApi, normalize(authBaseUrl),
				normalize(wsBaseUrl), "unknown",
				localDbSchemaVersion != null && !localDbSchemaVersion.isBlank() ? localDbSchemaVersion.trim()
						: "unknown",
				testMode, eventLogger.timelinePath().toString(), Instant.now());
	}

	/**
	 * The version comes from the layers.app.version system property, then the jar manifest's
	 * implementation version, then "unknown".
	 */
	private static String resolveDesktopVersion() {
		String fromProperty = System.getProperty("layers.app.version");
		if (nonBlank(fromProperty)) {
			return fromProperty.trim();
		}
		Package pkg = DesktopEnvironmentService.class.getPackage();
		String version = pkg != null ? pkg.getImplementationVersion() : null;
		return nonBlank(version) ? version.trim() : "unknown";
	}

	/**
	 * Checks run in order, so a URL holding both localhost and staging counts as local, and any
	 * remaining URL containing "dev" anywhere counts as dev.
	 */
	private static String inferEnvironment(String apiBaseUrl) {
		String value = apiBaseUrl == null ? "" : apiBaseUrl.toLowerCase();
		if (value.contains("app.vendor.example") || value.contains("api.vendor.example")) {
			return "production";
		}
		if (value.contains("localhost") || value.contains("127.0.0.1")) {
			return "local";
		}
		if (value.contains("staging")) {
			return "staging";
		}
		if (value.contains("dev")) {
			return "dev";
		}
		return "unknown";
	}

	private static boolean nonBlank(String value) {
		return value != null && !value.isBlank();
	}

	/**
	 * Null becomes an empty string, and repeated trailing slashes are all removed.
	 */
	private static String normalize(String value) {
		if (value == null)
			return "";
		String out = value.trim();
		while (out.endsWith("/")) {
			out = out.substring(0, out.length() - 1);
		}
		return out;
	}
}
