/*
 * Runs the "realtime" diagnostics, which are seven independent checks of the WebSocket setup, and
 * returns them in a fixed order. Each check fetches optional collaborators through
 * ObjectProvider.getIfAvailable when it runs and reads Spring Environment properties. It then
 * folds what it finds into a DiagnosticCheck with a status, a severity, a message and an
 * insertion-ordered details map. Shared helpers parse numeric and URL properties and build those
 * maps. No state is kept between calls apart from the injected providers, so the checks can run in
 * any order and reflect the live beans each time.
 */
package com.eldanix.diagnostics;

import com.eldanix.collab.CollabHandshakeInterceptor;
import com.eldanix.collab.YjsCollabHandler;
import com.eldanix.config.SecurityConfig;
import com.eldanix.config.ServerSpaRouteSupport;
import com.eldanix.socket.GpuProxyHandler;
import com.eldanix.socket.OnlineUserService;
import com.eldanix.socket.PingHandler;

import io.micrometer.core.instrument.MeterRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean and built by constructor injection; every collaborator except the
 * Environment comes wrapped in an ObjectProvider.
 */
@Component
public class RealtimeDiagnosticsProvider implements DiagnosticProvider {

    /**
     * These endpoints are only echoed in the route check's details; nothing verifies that each one
     * is actually registered.
     */
    private static final List<String> WS_ENDPOINTS = List.of("/ws", "/ws/gpu", "/ws/collab/*");
    /**
     * Searched in this order by firstNonBlank, so the first key with a non-blank value wins and
     * later keys are ignored.
     */
    private static final List<String> WS_PUBLIC_URL_KEYS = List.of(
            "layers.ws.public-url",
            "layers.websocket.public-url",
            "WS_PUBLIC_URL"
    );
    /**
     * 300,000 ms is five minutes; the reconnect check also reports it as the expected Yjs
     * reconnect window, whatever the configured idle timeout is.
     */
    private static final long DEFAULT_IDLE_TIMEOUT_MS = 300_000L;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, used only when the binary buffer property is missing or
     * unparsable.
     */
    private static final int DEFAULT_BINARY_BUFFER_BYTES = 10 * 1024 * 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes, the text buffer fallback.
     */
    private static final int DEFAULT_TEXT_BUFFER_BYTES = 1024 * 1024;

    private final Environment environment;
    /**
     * Through a provider, a missing bean shows up as null at lookup time rather than as an
     * injection failure, so each check can report the absence itself.
     */
    private final ObjectProvider<PingHandler> pingHandlerProvider;
    private final ObjectProvider<OnlineUserService> onlineUserServiceProvider;
    private final ObjectProvider<GpuProxyHandler> gpuProxyHandlerProvider;
    private final ObjectProvider<YjsCollabHandler> yjsCollabHandlerProvider;
    private final ObjectProvider<CollabHandshakeInterceptor> collabHandshakeInterceptorProvider;
    private final ObjectProvider<MeterRegistry> meterRegistryProvider;

    public RealtimeDiagnosticsProvider(
            Environment environment,
            ObjectProvider<PingHandler> pingHandlerProvider,
            ObjectProvider<OnlineUserService> onlineUserServiceProvider,
            ObjectProvider<GpuProxyHandler> gpuProxyHandlerProvider,
            ObjectProvider<YjsCollabHandler> yjsCollabHandlerProvider,
            ObjectProvider<CollabHandshakeInterceptor> collabHandshakeInterceptorProvider,
            ObjectProvider<MeterRegistry> meterRegistryProvider
    ) {
        this.environment = environment;
        this.pingHandlerProvider = pingHandlerProvider;
        this.onlineUserServiceProvider = onlineUserServiceProvider;
        this.gpuProxyHandlerProvider = gpuProxyHandlerProvider;
        this.yjsCollabHandlerProvider = yjsCollabHandlerProvider;
        this.collabHandshakeInterceptorProvider = collabHandshakeInterceptorProvider;
        this.meterRegistryProvider = meterRegistryProvider;
    }

    @Override
    public String module() {
        return "realtime";
    }

    /**
     * Every call rebuilds all seven checks from scratch, and List.of gives callers an unmodifiable
     * list.
     */
    @Override
    public List<DiagnosticCheck> checks() {
        return List.of(
                routes(),
                authToken(),
                subscriptionSmoke(),
                reconnect(),
                mixedContent(),
                collabHandshake(),
                metrics()
        );
    }

    /**
     * Route status is OK only when all three hold: a PingHandler exists, "/ws" appears in either
     * public endpoint array, and the SPA forwarder does not claim "/ws". The GPU and collab
     * handlers are reported but never affect the status.
     */
    private DiagnosticCheck routes() {
        PingHandler pingHandler = pingHandlerProvider.getIfAvailable();
        GpuProxyHandler gpuProxyHandler = gpuProxyHandlerProvider.getIfAvailable();
        YjsCollabHandler yjsCollabHandler = yjsCollabHandlerProvider.getIfAvailable();
        String[] allowedOriginPatterns = allowedOriginPatterns();
        boolean wildcardOrigins = Arrays.asList(allowedOriginPatterns).contains("*");
        boolean wsPublic = contains(SecurityConfig.PUBLIC_ENDPOINTS, "/ws")
                || contains(SecurityConfig.LEGACY_PUBLIC_ENDPOINTS, "/ws");
        boolean wsBlockedFromSpa = !ServerSpaRouteSupport.shouldForward("/ws");

        DiagnosticStatus status = pingHandler != null && wsPublic && wsBlockedFromSpa
                ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        DiagnosticSeverity severity = status == DiagnosticStatus.OK
                ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR;
        String message = status == DiagnosticStatus.OK
                ? "Primary WebSocket route is registered"
                : "Primary WebSocket route is not fully available";
        // The wildcard downgrade applies only to an OK result, so a FAILED route check stays
        // FAILED even with wildcard origins.
        if (status == DiagnosticStatus.OK && wildcardOrigins) {
            status = DiagnosticStatus.WARN;
            severity = DiagnosticSeverity.WARN;
            message = "WebSocket routes are available, but allowed origin patterns are wildcard";
        }
        return DiagnosticCheck.of(
                "realtime.ws_routes",
                status,
                severity,
                message,
                details(
                        "endpoints", WS_ENDPOINTS,
                        "pingHandler", pingHandler != null,
                        "gpuProxyHandler", gpuProxyHandler != null,
                        "collabHandler", yjsCollabHandler != null,
                        "wsPublicEndpoint", wsPublic,
                        "wsBlockedFromSpaForward", wsBlockedFromSpa,
                        "allowedOriginPatterns", Arrays.asList(allowedOriginPatterns)
                )
        );
    }

    /**
     * Without a PingHandler the check fails right away, because every value it reports comes from
     * that handler.
     */
    private DiagnosticCheck authToken() {
        PingHandler pingHandler = pingHandlerProvider.getIfAvailable();
        if (pingHandler == null) {
            return DiagnosticCheck.of(
                    "realtime.ws_auth",
                    DiagnosticStatus.FAILED,
                    DiagnosticSeverity.ERROR,
                    "PingHandler is not available for /ws auth",
                    details("handlerAvailable", false)
            );
        }

        // Both limits must be strictly positive; for example, an auth timeout of 0 makes the check
        // FAILED even when the message limit is fine.
        boolean validShape = pingHandler.authTimeoutMs() > 0 && pingHandler.maxMessageBytes() > 0;
        return DiagnosticCheck.of(
                "realtime.ws_auth",
                validShape ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                validShape ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                validShape ? "WebSocket auth guard is configured" : "WebSocket auth guard configuration is invalid",
                details(
                        "handlerAvailable", true,
                        "authRequiredFirstMessage", true,
                        "authTimeoutMs", pingHandler.authTimeoutMs(),
                        "maxMessageBytes", pingHandler.maxMessageBytes(),
                        "pendingSessions", pingHandler.pendingSessionCount(),
                        "authenticatedSessions", pingHandler.authenticatedSessionCount()
                )
        );
    }

    /**
     * A missing OnlineUserService counts only as WARN, not FAILED. When the service is present the
     * result is always OK and the live counters are included.
     */
    private DiagnosticCheck subscriptionSmoke() {
        OnlineUserService onlineUserService = onlineUserServiceProvider.getIfAvailable();
        if (onlineUserService == null) {
            return DiagnosticCheck.of(
                    "realtime.subscription_smoke",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "OnlineUserService is not available for subscription counters",
                    details("serviceAvailable", false)
            );
        }
        return DiagnosticCheck.of(
                "realtime.subscription_smoke",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Subscription ACK contract and counters are available",
                details(
                        "serviceAvailable", true,
                        "ackTypes", List.of("subscribe_ack", "unsubscribe_ack", "list_subscribers_ack"),
                        "requiresAuthenticatedSession", true,
                        "onlineUsers", onlineUserService.onlineUserCount(),
                        "sessions", onlineUserService.totalSessionCount(),
                        "subscriptions", onlineUserService.subscriptionCount()
                )
        );
    }

    /**
     * The auth timeout comes from the live handler when one exists and otherwise from the
     * property, defaulting to 15,000 ms. Validity needs a positive auth timeout, a positive
     * cleanup interval and an idle timeout of at least 60,000 ms, so an idle timeout of 30,000
     * gives FAILED. The buffer sizes are reported only.
     */
    private DiagnosticCheck reconnect() {
        PingHandler pingHandler = pingHandlerProvider.getIfAvailable();
        long authTimeout = pingHandler != null
                ? pingHandler.authTimeoutMs()
                : longProp("layers.ws.auth-timeout-ms", 15_000L);
        // An unparsable value such as "5s" makes longProp fall back to 5,000 rather than failing
        // the check.
        long cleanupInterval = longProp("layers.ws.pending-cleanup-interval-ms", 5_000L);
        long idleTimeout = longProp("layers.ws.session-idle-timeout-ms", DEFAULT_IDLE_TIMEOUT_MS);
        int textBuffer = intProp("layers.ws.text-buffer-bytes", DEFAULT_TEXT_BUFFER_BYTES);
        int binaryBuffer = intProp("layers.ws.binary-buffer-bytes", DEFAULT_BINARY_BUFFER_BYTES);

        boolean valid = authTimeout > 0 && cleanupInterval > 0 && idleTimeout >= 60_000L;
        return DiagnosticCheck.of(
                "realtime.reconnect",
                valid ? DiagnosticStatus.OK : DiagnosticStatus.FAILED,
                valid ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                valid ? "Reconnect and stale-pending-session limits are configured"
                        : "Reconnect guard configuration is invalid",
                details(
                        "authTimeoutMs", authTimeout,
                        "pendingCleanupIntervalMs", cleanupInterval,
                        "sessionIdleTimeoutMs", idleTimeout,
                        "textBufferBytes", textBuffer,
                        "binaryBufferBytes", binaryBuffer,
                        "expectedYjsReconnectWindowMs", DEFAULT_IDLE_TIMEOUT_MS
                )
        );
    }

    /**
     * The check fails only when the app URL parses with scheme https and the WebSocket URL is
     * explicitly ws or http. A blank WebSocket URL is invalid and therefore passes. A bare host
     * like "ws.host" is given an https prefix, so it also passes.
     */
    private DiagnosticCheck mixedContent() {
        UrlState app = parseUrl(appPublicUrl());
        UrlState ws = parseUrl(firstNonBlank(WS_PUBLIC_URL_KEYS));
        boolean httpsApp = app.valid() && "https".equals(app.scheme());
        // An "http" scheme counts as insecure here because clients may derive ws from it; a wss or
        // https URL is accepted.
        boolean explicitInsecureWs = ws.valid() && ("ws".equals(ws.scheme()) || "http".equals(ws.scheme()));
        DiagnosticStatus status = httpsApp && explicitInsecureWs
                ? DiagnosticStatus.FAILED : DiagnosticStatus.OK;

        return DiagnosticCheck.of(
                "realtime.mixed_content",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK
                        ? "No insecure WebSocket URL is configured for HTTPS app context"
                        : "HTTPS app would use an insecure WebSocket URL",
                details(
                        "appUrlConfigured", app.valid(),
                        "appScheme", app.scheme(),
                        "wsPublicUrlConfigured", ws.valid(),
                        "wsScheme", ws.scheme(),
                        "expectedWsSchemesForHttps", List.of("wss", "https", "same-origin")
                )
        );
    }

    /**
     * No handler and no interceptor means the feature is off in this profile and reports DISABLED.
     * Exactly one of the two present is a wiring error and reports FAILED.
     */
    private DiagnosticCheck collabHandshake() {
        YjsCollabHandler yjsCollabHandler = yjsCollabHandlerProvider.getIfAvailable();
        CollabHandshakeInterceptor interceptor = collabHandshakeInterceptorProvider.getIfAvailable();
        if (yjsCollabHandler == null && interceptor == null) {
            return DiagnosticCheck.of(
                    "realtime.collab_handshake",
                    DiagnosticStatus.DISABLED,
                    DiagnosticSeverity.INFO,
                    "Yjs collaboration WebSocket handler is not active in this profile",
                    details("activeProfiles", Arrays.asList(environment.getActiveProfiles()))
            );
        }

        DiagnosticStatus status = yjsCollabHandler != null && interceptor != null
                ? DiagnosticStatus.OK : DiagnosticStatus.FAILED;
        return DiagnosticCheck.of(
                "realtime.collab_handshake",
                status,
                status == DiagnosticStatus.OK ? DiagnosticSeverity.INFO : DiagnosticSeverity.ERROR,
                status == DiagnosticStatus.OK
                        ? "Collab WebSocket handshake uses JWT and ACL validation"
                        : "Collab handler/interceptor wiring is incomplete",
                details(
                        "collabHandler", yjsCollabHandler != null,
                        "collabHandshakeInterceptor", interceptor != null,
                        "tokenSources", List.of("accessToken cookie", "token query parameter"),
                        "aclRequired", true,
                        "activeDocCount", yjsCollabHandler != null ? yjsCollabHandler.getActiveDocIds().size() : 0
                )
        );
    }

    /**
     * Without a MeterRegistry the result is WARN. With one it is always OK, even if none of the
     * expected layers_collab_ metrics are registered; compare the two lists in the details to spot
     * gaps.
     */
    private DiagnosticCheck metrics() {
        MeterRegistry meterRegistry = meterRegistryProvider.getIfAvailable();
        GpuProxyHandler gpuProxyHandler = gpuProxyHandlerProvider.getIfAvailable();
        if (meterRegistry == null) {
            return DiagnosticCheck.of(
                    "realtime.metrics",
                    DiagnosticStatus.WARN,
                    DiagnosticSeverity.WARN,
                    "MeterRegistry is not available for realtime metrics inspection",
                    details("meterRegistryAvailable", false)
            );
        }

        // Meters that share a name but differ in tags are collapsed by distinct(), and sorting
        // makes the filtered list stable across calls.
        List<String> meterNames = meterRegistry.getMeters().stream()
                .map(meter -> meter.getId().getName())
                .distinct()
                .sorted()
                .toList();
        return DiagnosticCheck.of(
                "realtime.metrics",
                DiagnosticStatus.OK,
                DiagnosticSeverity.INFO,
                "Realtime metric contracts are available",
                details(
                        "meterRegistryAvailable", true,
                        "expectedMetricNames", List.of(
                                "layers_collab_handshake_total",
                                "layers_collab_handshake_reject_total",
                                "layers_collab_ws_connection_total",
                                "layers_collab_ws_messages_total"
                        ),
                        "registeredRealtimeMetrics", meterNames.stream()
                                .filter(name -> name.startsWith("layers_collab_"))
                                .toList(),
                        "gpuProxyEnabled", gpuProxyHandler != null && gpuProxyHandler.gpuProxyEnabled(),
                        "gpuProxySecretConfigured", gpuProxyHandler != null && gpuProxyHandler.sharedSecretConfigured(),
                        "gpuProxySessions", gpuProxyHandler != null ? gpuProxyHandler.activeSessionCount() : 0,
                        "gpuProxyPendingRequests", gpuProxyHandler != null ? gpuProxyHandler.pendingRequestCount() : 0
                )
        );
    }

    /**
     * The property defaults to "*", and a blank value also becomes ["*"]. Otherwise it is split on
     * commas, trimmed, and blank entries are dropped, so "a, ,b" gives [a, b]. A value of only
     * commas gives an empty array, which the route check does not treat as wildcard.
     */
    private String[] allowedOriginPatterns() {
        String csv = environment.getProperty("layers.ws.allowed-origin-patterns", "*");
        if (csv == null || csv.isBlank()) return new String[]{"*"};
        return Arrays.stream(csv.split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .toArray(String[]::new);
    }

    /**
     * Keys are listed in priority order; the domain-only keys come last and usually hold a bare
     * host, which parseUrl then prefixes with https.
     */
    private String appPublicUrl() {
        return firstNonBlank(List.of(
                "app.public-url",
                "app.redirect-url",
                "layers.app.url",
                "LAYERS_APP_URL",
                "APP_REDIRECT_URL",
                "layers.app.domain",
                "LAYERS_APP_DOMAIN"
        ));
    }

    /**
     * The result is trimmed. When no key has a non-blank value it returns "", which parseUrl
     * treats as not configured.
     */
    private String firstNonBlank(List<String> keys) {
        for (String key : keys) {
            String value = environment.getProperty(key, "");
            if (!isBlank(value)) return value.trim();
        }
        return "";
    }

    private boolean contains(String[] values, String needle) {
        return Arrays.asList(values).contains(needle);
    }

    /**
     * A missing key yields the fallback as a string, which parses back to the same number.
     * Surrounding spaces are trimmed, and any non-numeric text also returns the fallback.
     */
    private long longProp(String key, long fallback) {
        try {
            return Long.parseLong(environment.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on overflow as well, so a value above
     * Integer.MAX_VALUE falls back to the default instead of wrapping.
     */
    private int intProp(String key, int fallback) {
        try {
            return Integer.parseInt(environment.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private UrlState parseUrl(String value) {
        if (isBlank(value)) return new UrlState(false, "", "", -1, "blank");
        String candidate = value.trim();
        // Prefixing with https makes bare hosts parse with a real host component; without it,
        // "app.host" would parse as a path and have no host.
        if (!candidate.contains("://")) {
            candidate = "https://" + candidate;
        }
        try {
            URI uri = new URI(candidate);
            String scheme = lower(uri.getScheme());
            String host = uri.getHost();
            // URI.getHost returns null when the authority is not a valid server name, for example
            // a hostname containing an underscore, so such a URL is marked invalid even though it
            // parsed.
            if (isBlank(scheme) || isBlank(host)) {
                return new UrlState(false, scheme, host, uri.getPort(), "missing scheme or host");
            }
            return new UrlState(true, scheme, host, uri.getPort(), "");
        } catch (URISyntaxException e) {
            return new UrlState(false, "", "", -1, e.getClass().getSimpleName());
        }
    }

    private String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    private boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Arguments are read as key/value pairs. Pairs with a null value are skipped, and an unpaired
     * trailing key is ignored because the loop needs i + 1 in range. For example, details("a", 1,
     * "b", null, "c") gives {a=1}. LinkedHashMap keeps the keys in argument order.
     */
    private Map<String, Object> details(Object... values) {
        Map<String, Object> details = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            Object value = values[i + 1];
            if (value != null) details.put(String.valueOf(values[i]), value);
        }
        return details;
    }

    /**
     * The port is -1 when the URL has no explicit port or could not be parsed, following
     * URI.getPort's convention.
     */
    private record UrlState(boolean valid, String scheme, String host, int port, String error) {
    }
}
