package com.eldanix.ai.assistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists the models a chat-completions endpoint offers, via its OpenAI-compatible GET {@code
 * /models}.
 *
 * <p>A failed listing never throws; it just yields an empty list. Results are served from a
 * short-lived in-memory cache keyed by endpoint + key hash.
 */
@Component
public class AiModelCatalog {

	/**
	 * Bounds both connecting and waiting for the response. A timeout ends up in the catch in fetch
	 * and yields an empty list.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	/** Substrings that mark a model as not-for-chat, so only chat models are listed. */
	private static final List<String> NOT_FOR_CHAT = List.of(
		"embedding", "whisper", "tts", "audio", "dall-e", "image", "moderation", "davinci",
		"babbage", "curie", "ada", "rerank", "guard"
	);

	/** How long a listing stays fresh before the next read re-hits the upstream. */
	static final long CACHE_MS = 60_000L;

	/** Cap on distinct (endpoint + key) entries. */
	static final int CACHE_SLOTS = 16;

	private final ObjectMapper mapper;
	private final HttpClient httpClient;

	private record Cached(List<String> models, long at) {}

	private final Map<String, Cached> cache = new ConcurrentHashMap<>();

	@Autowired
	public AiModelCatalog(ObjectMapper mapper) {
		this(mapper, HttpClient.newBuilder().connectTimeout(TIMEOUT).build());
	}

	AiModelCatalog(ObjectMapper mapper, HttpClient httpClient) {
		this.mapper = mapper;
		this.httpClient = httpClient;
	}

	/**
	 * The model ids the endpoint offers, filtered to chat models.
	 *
	 * @param chatUrl the configured {@code .../chat/completions} URL; {@code /models} is derived
	 *     from it
	 * @param apiKey bearer credential, or blank
	 * @return ids, possibly empty when the endpoint does not implement the listing — never
	 *     {@code null}, never throws
	 */
	public List<String> list(String chatUrl, String apiKey) {
		String key = cacheKey(chatUrl, apiKey);
		long now = System.currentTimeMillis();
		Cached hit = cache.get(key);
		// A failed fetch stores its empty list too, so an unreachable endpoint is retried at most
		// once per CACHE_MS for each key.
		if (hit != null && now - hit.at() < CACHE_MS) {
			return hit.models();
		}

		List<String> models = fetch(modelsUrl(chatUrl), apiKey);
		// Keep the cache bounded before storing the new entry.
		evictStale(now);
		cache.put(key, new Cached(models, now));
		return models;
	}

	/**
	 * Keeps the cache bounded: drops entries past the TTL, and if it is still full drops the
	 * oldest so a new key can always be stored.
	 */
	private void evictStale(long now) {
		cache.entrySet().removeIf(entry -> now - entry.getValue().at() >= CACHE_MS);
		// Evicts until the size is strictly below CACHE_SLOTS, so the put that follows leaves at
		// most CACHE_SLOTS entries.
		while (cache.size() >= CACHE_SLOTS) {
			cache.entrySet().stream()
				.min(java.util.Map.Entry.comparingByValue((left, right) -> Long.compare(left.at(), right.at())))
				.ifPresent(oldest -> cache.remove(oldest.getKey()));
		}
	}

	/**
	 * Keys the cache on the endpoint plus a one-way hash of the API key, so a secret is not held as
	 * a cache-map key, while a re-keyed endpoint still misses and fetches again.
	 */
	static String cacheKey(String chatUrl, String apiKey) {
		// A null URL and a blank one share a cache entry, and so do a null key and a blank one.
		String url = chatUrl == null ? "" : chatUrl.trim();
		String secret = apiKey == null ? "" : apiKey.trim();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(secret.getBytes(StandardCharsets.UTF_8));
			return url + "|" + HexFormat.of().formatHex(digest);
		}
		catch (Exception noSha) {
			return url + "|" + secret.length();
		}
	}

	private String modelsUrl(String chatUrl) {
		String base = chatUrl == null ? "" : chatUrl.trim();
		int cut = base.indexOf("/chat/completions");
		if (cut > 0) {
			base = base.substring(0, cut);
		}
		return base + "/models";
	}

	private List<String> fetch(String url, String apiKey) {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.timeout(TIMEOUT)
				.GET();
			if (apiKey != null && !apiKey.isBlank()) {
				request.header("Authorization", "Bearer " + apiKey.trim());
			}
			HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
			// Any status outside 200-299 counts as no listing.
			if (response.statusCode() / 100 != 2) {
				return List.of();
			}
			return parse(response.body());
		}
		catch (InterruptedException interrupted) {
			// Restores the interrupt flag, so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			return List.of();
		}
		catch (Exception unreachable) {
			// No network, no /models, a bad URL — all the same: there is nothing to list.
			return List.of();
		}
	}

	private boolean forChat(String id) {
		String name = id.toLowerCase();
		return NOT_FOR_CHAT.stream().noneMatch(name::contains);
	}

	/**
	 * Reads the OpenAI shape ({@code {"data":[{"id":..}]}}), falling back to a bare
	 * {@code {"models":[...]}} list.
	 */
	List<String> parse(String body) {
		if (body == null || body.isBlank()) {
			return List.of();
		}
		List<String> models = new ArrayList<>();
		try {
			JsonNode root = mapper.readTree(body);
			for (String field : new String[] { "data", "models" }) {
				JsonNode items = root.path(field);
				if (!items.isArray()) {
					continue;
				}
				for (JsonNode item : items) {
					// Takes "id" first, then falls back to "name". An item with neither is dropped
					// by the blank check.
					String id = item.path("id").asText(item.path("name").asText(""));
					if (!id.isBlank() && forChat(id)) {
						models.add(id.trim());
					}
				}
				// "data" wins as soon as it yields any chat model. "models" is read only when
				// "data" is missing or filters down to nothing.
				if (!models.isEmpty()) {
					break;
				}
			}
		}
		catch (Exception unparsable) {
			// Malformed JSON discards any ids already collected.
			return List.of();
		}
		// The list is immutable, so the one cached instance can be handed to every caller.
		return List.copyOf(models);
	}

}
