/*
 * Proxies stock photo and GIF searches to Unsplash and Giphy so that the access keys from
 * ExternalConfig are attached on the server rather than by clients. Each handler first checks that
 * its service is configured and answers 503 if not. It then builds the upstream URI from the
 * configured base URL and the request parameters and performs a GET through the shared
 * RestTemplate. The upstream body is returned verbatim as JSON. Upstream client errors are relayed
 * with their status and body, and connection failures become 502.
 */
package com.eldanix.controller;

import com.eldanix.config.ExternalConfig;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Server-side proxy for third-party media APIs.
 *
 * Routes photo search / GIF search through the backend, which attaches the
 * configured Unsplash access key and Giphy API key.
 */
@RestController
@RequestMapping("/v1/media")
@RequiredArgsConstructor
@Slf4j
public class MediaProxyController {

    /**
     * Read on every request for the configured flags and keys.
     */
    private final ExternalConfig externalConfig;
    /**
     * Created directly rather than injected; a single instance serves all requests to both
     * services.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * The defaults apply when the property is unset, so a different host can be configured without
     * code changes.
     */
    @org.springframework.beans.factory.annotation.Value("${unsplash.base-url:https://api.unsplash.com}")
    private String unsplashBaseUrl;
    @org.springframework.beans.factory.annotation.Value("${giphy.base-url:https://api.giphy.com/v1}")
    private String giphyBaseUrl;

    /**
     * Stock photo search. Proxies Unsplash `/search/photos` when `query` is
     * non-blank, otherwise `/photos`.
     */
    @GetMapping({ "/unsplash/photos", "/unsplash/search/photos" })
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> unsplashPhotos(
            @RequestParam(required = false) String query,
            @RequestParam(value = "page", defaultValue = "1") int page,
            @RequestParam(value = "per_page", defaultValue = "24") int perPage,
            @RequestParam(value = "order_by", defaultValue = "popular") String orderBy,
            @RequestParam(value = "orientation", required = false) String orientation) {
        // Checked before anything else, so no upstream call is made without a key.
        if (!externalConfig.isUnsplashConfigured()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("error", "Unsplash is not configured"));
        }

        String baseUrl = unsplashBaseUrl;
        HttpHeaders headers = new HttpHeaders();
        // The access key is sent as "Client-ID <key>" in the Authorization header, and
        // Accept-Version pins the v1 API.
        headers.set(HttpHeaders.AUTHORIZATION, "Client-ID " + externalConfig.getUnsplashAccessKey());
        headers.set("Accept-Version", "v1");

        UriComponentsBuilder builder;
        // hasText treats null, empty and whitespace-only text as absent, so query "  " falls
        // through to the plain /photos listing.
        if (StringUtils.hasText(query)) {
            builder = UriComponentsBuilder.fromUriString(baseUrl + "/search/photos")
                    .queryParam("query", query);
        } else {
            builder = UriComponentsBuilder.fromUriString(baseUrl + "/photos");
        }
        // page, per_page and order_by are always sent, defaulting to 1, 24 and "popular". They are
        // passed on without range checks.
        builder.queryParam("page", page)
                .queryParam("per_page", perPage)
                .queryParam("order_by", orderBy);
        // orientation is added only when it has text, so a blank value is not forwarded.
        if (StringUtils.hasText(orientation)) {
            builder.queryParam("orientation", orientation);
        }

        try {
            // build().encode() percent-encodes the parameters, so a query of "red car" goes
            // upstream as red%20car.
            ResponseEntity<String> response = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    String.class);
            // The body is passed through as a raw string without parsing. The status is always 200
            // on success, whatever 2xx code the upstream returned.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(response.getBody());
        } catch (HttpClientErrorException e) {
            log.warn("Unsplash API error: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
            return ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString());
        } catch (ResourceAccessException e) {
            log.error("Unsplash API unreachable", e);
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body(Map.of("error", "Unsplash API is unreachable"));
        }
    }

    /**
     * GIF search/trending proxy. Chooses `/search` when `q` is non-blank,
     * otherwise `/trending`.
     */
    @GetMapping({ "/giphy/gifs", "/giphy/gifs/search", "/giphy/gifs/trending" })
    @PreAuthorize("permitAll()")
    public ResponseEntity<?> giphyGifs(
            @RequestParam(required = false) String q,
            @RequestParam(value = "offset", defaultValue = "0") int offset,
            @RequestParam(value = "limit", defaultValue = "24") int limit) {
        if (!externalConfig.isGiphyConfigured()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("error", "Giphy is not configured"));
        }

        String baseUrl = giphyBaseUrl;
        UriComponentsBuilder builder;
        // As with photos, a null or blank q selects the trending list instead of a search.
        if (StringUtils.hasText(q)) {
            builder = UriComponentsBuilder.fromUriString(baseUrl + "/gifs/search")
                    .queryParam("q", q);
        } else {
            builder = UriComponentsBuilder.fromUriString(baseUrl + "/gifs/trending");
        }
        // offset and limit default to 0 and 24. The key travels as the api_key query parameter,
        // which is why the request below carries no auth headers.
        builder.queryParam("offset", offset)
                .queryParam("limit", limit)
                .queryParam("api_key", externalConfig.getGiphyApiKey());

        try {
            ResponseEntity<String> response = restTemplate.exchange(
                    builder.build().encode().toUri(),
                    HttpMethod.GET,
                    new HttpEntity<>(new HttpHeaders()),
                    String.class);
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(response.getBody());
        } catch (HttpClientErrorException e) {
            log.warn("Giphy API error: {} {}", e.getStatusCode(), e.getResponseBodyAsString());
            return ResponseEntity.status(e.getStatusCode()).body(e.getResponseBodyAsString());
        } catch (ResourceAccessException e) {
            log.error("Giphy API unreachable", e);
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body(Map.of("error", "Giphy API is unreachable"));
        }
    }
}
