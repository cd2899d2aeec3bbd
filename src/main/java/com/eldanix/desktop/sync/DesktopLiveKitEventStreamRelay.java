/*
 * Relays a server-sent event stream from the active user's backend server to the local caller,
 * appending the local request path and query to the server URL. It authenticates with the stored
 * bearer token and retries once with a refreshed token after a 401. It then copies bytes through
 * unchanged until either side closes or the upstream stays silent past the idle timeout. Local
 * failures map to 503 when no auth service exists, 401 for missing credentials or a failed
 * refresh, and 502 for connection errors; any non-2xx upstream status is passed back as is.
 */
package com.eldanix.desktop.sync;

import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.device.ClientKind;
import com.eldanix.log.LoggingService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Profile("desktop")
@RestController
@RequestMapping("/v1/livekit")
public class DesktopLiveKitEventStreamRelay {

	static final int CONNECT_TIMEOUT_MS = 10_000;
	/**
	 * Used as the upstream read timeout, so 45 seconds without any bytes ends the relay.
	 */
	static final int UPSTREAM_IDLE_TIMEOUT_MS = 45_000;

	private static final String LAST_EVENT_ID = "Last-Event-ID";
	private static final String DEVICE_ID = "X-Device-Id";

	private final ObjectProvider<AuthDataService> authDataServiceProvider;
	private final LoggingService loggingService;
	private final int idleTimeoutMs;

	@Autowired
	public DesktopLiveKitEventStreamRelay(ObjectProvider<AuthDataService> authDataServiceProvider,
			LoggingService loggingService) {
		this(authDataServiceProvider, loggingService, UPSTREAM_IDLE_TIMEOUT_MS);
	}

	/**
	 * Takes the idle timeout directly; the public constructor passes UPSTREAM_IDLE_TIMEOUT_MS.
	 */
	DesktopLiveKitEventStreamRelay(ObjectProvider<AuthDataService> authDataServiceProvider,
			LoggingService loggingService, int idleTimeoutMs) {
		this.authDataServiceProvider = authDataServiceProvider;
		this.loggingService = loggingService;
		this.idleTimeoutMs = idleTimeoutMs;
	}

	@GetMapping({ "/events", "/sse/events" })
	public void stream(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The auth service bean is optional; without it the relay answers 503.
		AuthDataService authService = authDataServiceProvider.getIfAvailable();
		if (authService == null) {
			response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
			return;
		}

		Optional<AuthData> authOpt = authService.getActiveAuthenticatedAuthDataForCurrentUser();
		if (authOpt.isEmpty()) {
			response.setStatus(HttpStatus.UNAUTHORIZED.value());
			return;
		}

		AuthData auth = authOpt.get();
		String serverUrl = auth.getServerUrl();
		String token = auth.getToken();
		if (serverUrl == null || serverUrl.isBlank() || token == null || token.isBlank()) {
			response.setStatus(HttpStatus.UNAUTHORIZED.value());
			return;
		}

		String target = targetUrl(serverUrl, request);
		HttpURLConnection upstream;
		try {
			upstream = open(target, token, request);
			// getResponseCode waits for the upstream headers. Only one refresh is attempted, so a
			// second 401 falls through to the status pass-through below.
			if (upstream.getResponseCode() == HttpStatus.UNAUTHORIZED.value()) {
				upstream.disconnect();
				Optional<String> refreshed = refresh(authService, auth);
				if (refreshed.isEmpty()) {
					response.setStatus(HttpStatus.UNAUTHORIZED.value());
					return;
				}
				upstream = open(target, refreshed.get(), request);
			}
		} catch (IOException e) {
			loggingService.logException(e);
			response.setStatus(HttpStatus.BAD_GATEWAY.value());
			return;
		}

		// After a refresh, this reads the status of the reopened connection.
		int status = upstream.getResponseCode();
		if (status < 200 || status >= 300) {
			upstream.disconnect();
			response.setStatus(status);
			return;
		}

		// flushBuffer commits these headers before the first event, so the client sees the stream
		// open at once; X-Accel-Buffering: no asks proxies that honour it not to buffer.
		response.setStatus(HttpStatus.OK.value());
		response.setContentType(MediaType.TEXT_EVENT_STREAM_VALUE);
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.setHeader(HttpHeaders.CACHE_CONTROL, "no-cache");
		response.setHeader("X-Accel-Buffering", "no");
		response.flushBuffer();

		try (InputStream in = upstream.getInputStream()) {
			OutputStream out = response.getOutputStream();
			byte[] buf = new byte[8192];
			int read;
			// Each chunk is flushed as soon as it arrives, so events are not held back in the
			// servlet buffer.
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
				out.flush();
			}
		} catch (IOException e) {
			// Client or upstream closed the stream; nothing left to relay.
		} finally {
			// The connection is released however the copy loop ends.
			upstream.disconnect();
		}
	}

	private HttpURLConnection open(String target, String token, HttpServletRequest request) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) URI.create(target).toURL().openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		// The read timeout applies to each read, so it limits the silence between events rather
		// than the total stream length.
		conn.setReadTimeout(idleTimeoutMs);
		conn.setUseCaches(false);
		conn.setRequestProperty("Authorization", "Bearer " + token);
		conn.setRequestProperty("Accept", MediaType.TEXT_EVENT_STREAM_VALUE);
		// Last-Event-ID and X-Device-Id are forwarded only when non-blank, which lets the upstream
		// resume after the client's last event.
		copyHeader(request, conn, LAST_EVENT_ID);
		copyHeader(request, conn, DEVICE_ID);
		conn.setRequestProperty("X-Layers-Client", ClientKind.DESKTOP.getApiValue());
		conn.connect();
		return conn;
	}

	private Optional<String> refresh(AuthDataService authService, AuthData auth) {
		try {
			// An exception is logged and a blank token is ignored; both are reported as empty,
			// which the caller turns into 401.
			String token = authService.refreshToken(auth);
			return token != null && !token.isBlank() ? Optional.of(token) : Optional.empty();
		} catch (Exception e) {
			loggingService.logException(e);
			return Optional.empty();
		}
	}

	private static void copyHeader(HttpServletRequest request, HttpURLConnection conn, String name) {
		String value = request.getHeader(name);
		if (value != null && !value.isBlank()) {
			conn.setRequestProperty(name, value);
		}
	}

	private static String targetUrl(String serverUrl, HttpServletRequest request) {
		String base = serverUrl.trim();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		StringBuilder url = new StringBuilder(base).append(request.getRequestURI());
		String query = request.getQueryString();
		if (query != null && !query.isBlank()) {
			url.append('?').append(query);
		}
		return url.toString();
	}
}
