/*
 * Relays authenticated GET, POST, PUT, PATCH and DELETE requests under /api/billing to a payment
 * service base URL, keeping the /api/billing path and query string. proxy builds the target URI,
 * strips hop-by-hop and length headers from the request, sends the raw body bytes through a
 * RestTemplate, and returns the upstream status, filtered headers and body. Upstream error
 * statuses are passed back as they are, and connection failures become 502. The Spring constructor
 * creates a default RestTemplate, while the package-private one accepts any instance.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Proxy for billing calls.
 *
 * Forwards /api/billing/** calls to the configured payment service, dropping
 * hop-by-hop headers in both directions.
 */
@RestController
@RequestMapping("/api/billing")
@Hidden
public class BillingProxyController {

    /**
     * Matched against the incoming path and then appended again to the target, so the upstream
     * sees the same /api/billing path.
     */
    private static final String BILLING_PREFIX = "/api/billing";

    private final RestTemplate restTemplate;
    private final String payProxyBaseUrl;

    @Autowired
    public BillingProxyController(
            @Value("${pay.proxy.base-url:https://pay.example}") String payProxyBaseUrl
    ) {
        this(payProxyBaseUrl, new RestTemplate());
    }

    BillingProxyController(String payProxyBaseUrl, RestTemplate restTemplate) {
        // The base is normalized once here, so buildTargetUri can append the prefix without
        // producing a double slash.
        this.payProxyBaseUrl = normalizeBaseUrl(payProxyBaseUrl);
        this.restTemplate = restTemplate;
    }

    @RequestMapping(value = {"", "/", "/**"}, method = {
            RequestMethod.GET,
            RequestMethod.POST,
            RequestMethod.PUT,
            RequestMethod.PATCH,
            RequestMethod.DELETE
    })
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> proxy(
            HttpServletRequest request,
            @RequestHeader HttpHeaders incomingHeaders,
            @RequestBody(required = false) byte[] body
    ) {
        final HttpMethod method;
        try {
            // If the servlet method cannot be converted, the call is answered with 405 and is not
            // forwarded.
            method = HttpMethod.valueOf(request.getMethod());
        } catch (Exception ex) {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                    .body(new ApiErrorResponse(false, "Method not allowed", "ERR405"));
        }

        URI targetUri = buildTargetUri(request);
        HttpHeaders outgoingHeaders = filterRequestHeaders(incomingHeaders);
        // The body is null when the request has none, for example on most GETs, and is forwarded
        // as raw bytes.
        HttpEntity<byte[]> entity = new HttpEntity<>(body, outgoingHeaders);

        try {
            // Asking for byte[] keeps the upstream body unchanged whatever its content type.
            ResponseEntity<byte[]> downstream = restTemplate.exchange(targetUri, method, entity, byte[].class);
            return ResponseEntity
                    .status(downstream.getStatusCode())
                    .headers(filterResponseHeaders(downstream.getHeaders()))
                    .body(downstream.getBody());
        } catch (HttpStatusCodeException ex) {
            // RestTemplate's default error handler throws on 4xx and 5xx; relaying them here keeps
            // those statuses from turning into a local 500. Missing headers are replaced by an
            // empty set.
            HttpHeaders responseHeaders = ex.getResponseHeaders() != null ? ex.getResponseHeaders() : new HttpHeaders();
            return ResponseEntity
                    .status(ex.getStatusCode())
                    .headers(filterResponseHeaders(responseHeaders))
                    .body(ex.getResponseBodyAsByteArray());
        } catch (ResourceAccessException ex) {
            // ResourceAccessException covers I/O failures such as a refused connection or a
            // timeout.
            return ResponseEntity.status(HttpStatus.BAD_GATEWAY)
                    .body(new ApiErrorResponse(false, "Billing service is unavailable", "ERR_BILLING_UPSTREAM_UNAVAILABLE"));
        }
    }

    private URI buildTargetUri(HttpServletRequest request) {
        // A null request URI is treated as the bare prefix, which yields an empty suffix.
        String requestUri = request.getRequestURI() == null ? BILLING_PREFIX : request.getRequestURI();
        // For example, /api/billing/invoices/7 gives the suffix /invoices/7; a path outside the
        // prefix gives an empty suffix and targets the prefix alone.
        String suffix = requestUri.startsWith(BILLING_PREFIX)
                ? requestUri.substring(BILLING_PREFIX.length())
                : "";
        String base = payProxyBaseUrl + BILLING_PREFIX + suffix;
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(base);
        String query = request.getQueryString();
        if (query != null && !query.isBlank()) {
            builder.query(query);
        }
        // build(true) declares the path and query already encoded, so the incoming percent-escapes
        // are kept and not encoded a second time.
        return builder.build(true).toUri();
    }

    /**
     * Content-Length is dropped with the hop-by-hop headers so that the outgoing request gets a
     * length matching the body actually sent.
     */
    private static HttpHeaders filterRequestHeaders(HttpHeaders incoming) {
        HttpHeaders out = new HttpHeaders();
        incoming.forEach((name, values) -> {
            if (isHopByHop(name)) return;
            out.put(name, values);
        });
        return out;
    }

    /**
     * Applies the same rule as filterRequestHeaders to the upstream headers before they are
     * returned to the client.
     */
    private static HttpHeaders filterResponseHeaders(HttpHeaders incoming) {
        HttpHeaders out = new HttpHeaders();
        incoming.forEach((name, values) -> {
            if (isHopByHop(name)) return;
            out.put(name, values);
        });
        return out;
    }

    private static boolean isHopByHop(String header) {
        // A header with no name counts as hop-by-hop and is dropped.
        if (header == null) return true;
        // Lower-casing makes the match case-insensitive, so "Connection" and "CONNECTION" are both
        // removed.
        return switch (header.toLowerCase()) {
            case "host", "connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
                    "te", "trailer", "transfer-encoding", "upgrade", "content-length" -> true;
            default -> false;
        };
    }

    private static String normalizeBaseUrl(String baseUrl) {
        // A null or blank value falls back to the built-in default, and other values are trimmed.
        // Only one trailing "/" is removed, so a value ending in "//" keeps one slash.
        String base = baseUrl == null || baseUrl.isBlank() ? "https://pay.example" : baseUrl.trim();
        if (base.endsWith("/")) {
            return base.substring(0, base.length() - 1);
        }
        return base;
    }
}
