/*
 * Tells the remote server which workspace and item this desktop device is focused on, or clears
 * that focus, by sending POST or DELETE to /v1/sync/focus with the device id as a query parameter.
 * Both calls return without doing anything unless the server URL is non-blank and the auth stored
 * for the normalized URL is authenticated with a non-blank token. Any failure of the HTTP call is
 * reduced to an info log, so callers never get an exception from it.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.SyncFocusRequestDTO;
import com.eldanix.log.LoggingService;

import java.util.Objects;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Profile("desktop")
@Service
public class DesktopRemoteFocusClient {

	private final AuthDataService authDataService;
	private final DeviceIdResolver deviceIdResolver;
	private final LoggingService loggingService;
	private final RestTemplate restTemplate;

	public DesktopRemoteFocusClient(
			AuthDataService authDataService,
			DeviceIdResolver deviceIdResolver,
			LoggingService loggingService
	) {
		this.authDataService = authDataService;
		this.deviceIdResolver = deviceIdResolver;
		this.loggingService = loggingService;
		// Each call is bounded by the 5-second connect and read timeouts set in
		// createRequestFactory.
		this.restTemplate = new RestTemplate(createRequestFactory());
	}

	public void pushFocus(String serverUrl, UUID workspaceId, UUID itemId) {
		if (serverUrl == null || serverUrl.isBlank()) {
			return;
		}
		String base = normalizeServerUrl(serverUrl);
		AuthData auth = authDataService.getAuthData(base).orElse(null);
		if (auth == null || !auth.isAuthenticated() || auth.getToken() == null || auth.getToken().isBlank()) {
			return;
		}

		UUID deviceId = deviceIdResolver.resolve(null);
		String url = UriComponentsBuilder.fromUriString(base)
				.path("/v1/sync/focus")
				.queryParam("deviceId", deviceId.toString())
				.build()
				.toUriString();

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(auth.getToken());
		headers.setContentType(MediaType.APPLICATION_JSON);
		// The workspace and item ids are passed into the body as given.
		SyncFocusRequestDTO body = new SyncFocusRequestDTO(workspaceId, itemId);

		HttpEntity<SyncFocusRequestDTO> req = new HttpEntity<>(body, headers);
		try {
			restTemplate.exchange(url, HttpMethod.POST, req, Void.class);
		} catch (Exception e) {
			loggingService.logInfo("[DesktopRemoteFocusClient] pushFocus failed: " + base + " err=" + e.getMessage());
		}
	}

	public void clearFocus(String serverUrl) {
		if (serverUrl == null || serverUrl.isBlank()) {
			return;
		}
		String base = normalizeServerUrl(serverUrl);
		AuthData auth = authDataService.getAuthData(base).orElse(null);
		if (auth == null || !auth.isAuthenticated() || auth.getToken() == null || auth.getToken().isBlank()) {
			return;
		}

		UUID deviceId = deviceIdResolver.resolve(null);
		String url = UriComponentsBuilder.fromUriString(base)
				.path("/v1/sync/focus")
				.queryParam("deviceId", deviceId.toString())
				.build()
				.toUriString();

		HttpHeaders headers = new HttpHeaders();
		headers.setBearerAuth(auth.getToken());
		// The DELETE carries only the bearer header, with no body or content type.
		HttpEntity<Void> req = new HttpEntity<>(headers);
		try {
			restTemplate.exchange(url, HttpMethod.DELETE, req, Void.class);
		} catch (Exception e) {
			loggingService.logInfo("[DesktopRemoteFocusClient] clearFocus failed: " + base + " err=" + e.getMessage());
		}
	}

	private static SimpleClientHttpRequestFactory createRequestFactory() {
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setConnectTimeout(5000);
		factory.setReadTimeout(5000);
		return factory;
	}

	/**
	 * Fails fast on null, then trims and strips all trailing slashes, matching how the lookup key
	 * and request base are formed.
	 */
	private static String normalizeServerUrl(String serverUrl) {
		String s = Objects.requireNonNull(serverUrl, "serverUrl").trim();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}
}
