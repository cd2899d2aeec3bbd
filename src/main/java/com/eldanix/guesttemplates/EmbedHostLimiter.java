package com.eldanix.guesttemplates;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.dto.telemetry.TelemetryEventDTO;
import com.eldanix.service.ProductAnalyticsService;

import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.regex.Pattern;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * A fixed budget of embed requests per embedding <em>host</em> per {@link #WINDOW}; over budget
 * answers {@code 429} {@link #busy} {@value #CODE_BUSY}.
 *
 * <p>Refusals are recorded as {@link #EVENT_BUSY} telemetry rows, at most
 * {@link #BUSY_EVENTS_PER_HOST_WINDOW} per host and window. Layers' own hosts
 * ({@code *.layers.md}) and {@code localhost} are exempt.
 */
@Component
public class EmbedHostLimiter {

	/** The refusal's telemetry event type. */
	public static final String EVENT_BUSY = "embed_busy";
	/** The refusal's public code. */
	public static final String CODE_BUSY = "ERR_EMBED_BUSY";

	/**
	 * A fixed window, not a sliding one: a host can spend perHost just before a reset and perHost
	 * again just after it.
	 */
	static final Duration WINDOW = Duration.ofMinutes(10);
	/** Busy refusals per host / window that are materialised as analytics rows — bounded write
	 *  volume. */
	static final int BUSY_EVENTS_PER_HOST_WINDOW = 100;

	// Only a syntactically sane host is limited or reaches the analytics row.
	private static final Pattern HOST = Pattern.compile(
			"^[a-z0-9](?:[a-z0-9-]{0,62})(?:\\.[a-z0-9](?:[a-z0-9-]{0,62}))*$");

	private final int perHost;
	private final ObjectProvider<ProductAnalyticsService> analytics;
	private final Clock clock;
	private final Cache<String, Window> windows;

	@Autowired
	public EmbedHostLimiter(
			@Value("${layers.embed.limit.per-host-per-10min:300}") int perHost,
			ObjectProvider<ProductAnalyticsService> analytics) {
		this(perHost, analytics, Clock.systemUTC());
	}

	EmbedHostLimiter(int perHost, ObjectProvider<ProductAnalyticsService> analytics, Clock clock) {
		this.perHost = perHost;
		this.analytics = analytics;
		this.clock = clock;
		// maximumSize caps memory across hosts. Expiry at twice the window means an entry outlives
		// any window it tracks. Expiry counts from the entry's last lookup, and every acquire looks
		// it up, so a window opened late in an entry's life still runs its full length.
		windows = Caffeine.newBuilder()
				.maximumSize(50_000)
				.expireAfterAccess(WINDOW.multipliedBy(2))
				.build();
	}

	/** No analytics bean — the limiter alone. */
	public static EmbedHostLimiter withoutEvents(int perHost) {
		return new EmbedHostLimiter(perHost, null, Clock.systemUTC());
	}

	/** The embedding host normalised, or {@code null} when the value is absent or not a sane
	 *  hostname. Lowercased, trailing dot and a leading {@code www.} dropped — one budget and one
	 *  dashboard row per site. */
	public static String cleanHost(String raw) {
		if (raw == null) return null;
		String host = raw.trim().toLowerCase(Locale.ROOT);
		if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
		// 253 is the DNS name length limit. The pattern allows labels of 1 to 63 characters.
		if (host.isEmpty() || host.length() > 253 || !HOST.matcher(host).matches()) return null;
		if (host.startsWith("www.") && host.length() > 4) host = host.substring(4);
		return host;
	}

	/** Layers' own hosts, localhost and unusable hosts are never limited (and never written as
	 *  busy events). */
	static boolean exempt(String host) {
		return host == null || host.equals("layers.md") || host.endsWith(".layers.md")
				|| host.equals("localhost");
	}

	/** Try to take one unit for {@code rawHost}. Empty when allowed; otherwise the Retry-After in
	 *  seconds. {@code slug} and {@code from} only flavour the analytics row. */
	public OptionalLong acquire(String rawHost, String slug, String from) {
		String host = cleanHost(rawHost);
		// A budget of 0 or less switches limiting off entirely.
		if (exempt(host) || perHost <= 0) {
			return OptionalLong.empty();
		}
		long now = clock.millis();
		// A new Window starts at startMs 0, so the reset below fires on its first use and opens
		// the window at now.
		Window w = windows.get(host, k -> new Window());
		boolean record;
		long retryAfterMs;
		// Each host has its own lock, so different hosts never contend. recordBusy runs after the
		// block so an analytics write never holds the lock.
		synchronized (w) {
			if (now - w.startMs >= WINDOW.toMillis()) {
				w.startMs = now;
				w.count = 0;
				w.refused = 0;
			}
			if (w.count < perHost) {
				w.count++;
				return OptionalLong.empty();
			}
			w.refused++;
			// Refusals are still counted past the cap, so only the first 100 per window produce
			// events.
			record = w.refused <= BUSY_EVENTS_PER_HOST_WINDOW;
			retryAfterMs = w.startMs + WINDOW.toMillis() - now;
		}
		if (record) {
			recordBusy(host, slug, from);
		}
		// Rounds up to whole seconds, at least 1. For example, 1500 ms left gives 2 and 1 ms gives
		// 1.
		return OptionalLong.of(Math.max(1, (retryAfterMs + 999) / 1000));
	}

	/** The refusal: a uniform {@code 429} body plus a {@code Retry-After} hint. */
	public static ResponseEntity<Object> busy(long retryAfterSec) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("error", "Embed host is busy");
		body.put("code", CODE_BUSY);
		body.put("retryAfterSec", retryAfterSec);
		return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
				.header(HttpHeaders.RETRY_AFTER, Long.toString(retryAfterSec))
				.cacheControl(CacheControl.noStore())
				.body(body);
	}

	// Best effort: a failed analytics write never turns a refusal into a 500.
	private void recordBusy(String host, String slug, String from) {
		// Null here comes from withoutEvents.
		ProductAnalyticsService service = analytics == null ? null : analytics.getIfAvailable();
		if (service == null) return;
		try {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("slug", slug == null ? "" : slug);
			String cleanFrom = GuestTemplateAnalytics.cleanFrom(from);
			data.put("from", cleanFrom == null ? "" : cleanFrom);
			data.put("host", host);
			TelemetryEventDTO event = new TelemetryEventDTO();
			long now = clock.millis();
			event.setType(EVENT_BUSY);
			event.setTsMs(now);
			event.setReceivedAtMs(now);
			event.setServer(true);
			event.setData(data);
			service.recordTelemetryEvents(null, null, null, List.of(event));
		} catch (RuntimeException ignored) {
			// swallow — see above
		}
	}

	/**
	 * Guarded by its own monitor. All fields are read and written only inside synchronized (w).
	 */
	private static final class Window {
		long startMs;
		int count;
		int refused;
	}
}
