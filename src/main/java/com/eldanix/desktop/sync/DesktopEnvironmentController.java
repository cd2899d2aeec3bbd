/*
 * Serves desktop environment details and per-server connectivity state under /desktop/environment.
 * Each request goes straight to its service, and the result is wrapped in a 200 response.
 */
package com.eldanix.desktop.sync;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("desktop")
@RequestMapping("/desktop/environment")
public class DesktopEnvironmentController {

	private final DesktopEnvironmentService environmentService;
	private final DesktopConnectivityStateService connectivityStateService;

	public DesktopEnvironmentController(DesktopEnvironmentService environmentService,
			DesktopConnectivityStateService connectivityStateService) {
		this.environmentService = environmentService;
		this.connectivityStateService = connectivityStateService;
	}

	@GetMapping
	public ResponseEntity<DesktopEnvironmentDTO> environment(
			@RequestParam(value = "serverUrl", required = false) String serverUrl) {
		// serverUrl is optional here; when it is absent, the service falls back to its configured
		// API base URL.
		return ResponseEntity.ok(environmentService.current(serverUrl));
	}

	@GetMapping("/connectivity")
	public ResponseEntity<DesktopConnectivityStateDTO> connectivity(@RequestParam("serverUrl") String serverUrl) {
		return ResponseEntity.ok(connectivityStateService.getState(serverUrl));
	}
}
