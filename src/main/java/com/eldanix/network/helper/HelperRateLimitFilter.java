/*
 * Throttles POST requests to the mailbox and rendezvous paths, one token bucket per client
 * address. shouldLimit chooses which requests count, clientIp supplies the key, and the buckets
 * live in a bounded Caffeine cache shared by all requests. When a bucket is empty the filter chain
 * is not called; instead a JSON 429 body with a Retry-After header is written.
 */
package com.eldanix.network.helper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.util.ClientIpResolver;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.Refill;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Ограничение частоты обращений к helper-дверям по адресу клиента: при
 * превышении лимита отвечаем HTTP 429 с заголовком Retry-After.
 *
 * <p>Лимит распространяется только на POST-запросы к
 * {@code /v1/network/mailbox/...} и {@code /v1/network/rendezvous};
 * остальные запросы проходят без ограничения.</p>
 */
@Component
public class HelperRateLimitFilter extends OncePerRequestFilter {

	private static final String MAILBOX_PREFIX    = "/v1/network/mailbox/";
	private static final String RENDEZVOUS_PREFIX = "/v1/network/rendezvous";

	private final ObjectMapper objectMapper;
	private final int           tokensPerMinute;
	private final Cache<String, Bucket> buckets;

	public HelperRateLimitFilter(ObjectMapper objectMapper,
			@Value("${network.helper.ratePerMinute:60}") int tokensPerMinute) {
		this.objectMapper    = objectMapper;
		// A zero or negative setting becomes 1, so a bucket always has at least one token per
		// minute.
		this.tokensPerMinute = Math.max(1, tokensPerMinute);
		// At most 4,096 addresses are tracked. An entry idle for 5 minutes, or pushed out by the
		// size bound, is dropped, and that address gets a new, full bucket on its next request.
		this.buckets = Caffeine.newBuilder()
				.maximumSize(4_096)
				.expireAfterAccess(Duration.ofMinutes(5))
				.build();
	}

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse resp, FilterChain chain)
			throws ServletException, IOException {
		if (!shouldLimit(req)) {
			chain.doFilter(req, resp);
			return;
		}
		String key = "ip:" + clientIp(req);
		// The loader runs only when the key is absent, so concurrent requests from one address
		// share a single bucket.
		Bucket bucket = buckets.get(key, k -> newBucket());
		// Each limited request costs exactly one token.
		ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
		if (probe.isConsumed()) {
			chain.doFilter(req, resp);
			return;
		}
		// The division rounds up and the floor is 1. Example: 1.7 s to wait gives 2, and 0.2
		// s gives 1.
		long retryAfterSec = Math.max(1L, (probe.getNanosToWaitForRefill() + 999_999_999L) / 1_000_000_000L);
		resp.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
		resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
		resp.setCharacterEncoding("UTF-8");
		resp.setHeader(HttpHeaders.RETRY_AFTER, Long.toString(retryAfterSec));
		objectMapper.writeValue(resp.getWriter(), Map.of(
				"error",   "RATE_LIMITED",
				"message", "слишком много обращений к helper-двери с этого адреса (" + tokensPerMinute + " в минуту)",
				"retryAfterSeconds", retryAfterSec));
	}

	private static boolean shouldLimit(HttpServletRequest req) {
		if (!HttpMethod.POST.matches(req.getMethod())) {
			return false;
		}
		// The servlet path can be empty depending on the servlet mapping, so the full request URI
		// is used then. The URI includes any context path.
		String path = req.getServletPath();
		if (path == null || path.isBlank()) {
			path = req.getRequestURI();
		}
		if (path == null) {
			return false;
		}
		String normalized = normalize(path);
		return normalized.startsWith(MAILBOX_PREFIX) || normalized.startsWith(RENDEZVOUS_PREFIX);
	}

	private static String normalize(String path) {
		// Path parameters after the first ';' and trailing slashes are dropped, so
		// "/v1/network/mailbox/abc;x=1/" becomes "/v1/network/mailbox/abc". A bare
		// "/v1/network/mailbox/" normalises to "/v1/network/mailbox", which does not match
		// MAILBOX_PREFIX.
		int semicolon = path.indexOf(';');
		if (semicolon >= 0) {
			path = path.substring(0, semicolon);
		}
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static String clientIp(HttpServletRequest req) {
		return ClientIpResolver.resolve(req);
	}

	private Bucket newBucket() {
		// Capacity and refill are both tokensPerMinute, and an interval refill restores the whole
		// amount at once each minute. With 60, sixty quick requests pass and the 61st waits for
		// the minute boundary.
		Bandwidth limit = Bandwidth.classic(
				tokensPerMinute,
				Refill.intervally(tokensPerMinute, Duration.ofMinutes(1)));
		return Bucket.builder().addLimit(limit).build();
	}
}
