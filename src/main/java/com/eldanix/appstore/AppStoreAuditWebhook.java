package com.eldanix.appstore;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Optional webhook delivery for App Store audit entries.
 *
 * <p>Every audit entry the {@link AppStoreAuditLog} writes is also POSTed as
 * JSON to the configured audit webhook URL when the feature is enabled. Failures
 * are logged but never surface to the caller — local JSONL is the source of
 * truth.
 *
 * <p>Signed with HMAC-SHA256 over the raw body using the configured secret.
 * The signature is sent in {@code X-Layers-Signature} so receivers can
 * verify payload integrity.
 */
@Component
public class AppStoreAuditWebhook {

    private static final Logger log = LoggerFactory.getLogger(AppStoreAuditWebhook.class);

    private final AppStoreProperties props;
    private final Executor executor;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    @Autowired
    public AppStoreAuditWebhook(AppStoreProperties props,
                                @Qualifier("appStoreExecutor") Executor executor,
                                ObjectMapper objectMapper) {
        this(props, executor, objectMapper, defaultHttpClient());
    }

    /** Allows supplying a custom HttpClient. */
    AppStoreAuditWebhook(AppStoreProperties props,
                          Executor executor,
                          ObjectMapper objectMapper,
                          HttpClient httpClient) {
        this.props = props;
        this.executor = executor;
        this.objectMapper = objectMapper;
        this.httpClient = httpClient;
    }

    /** Fire-and-forget POST, dropped silently when disabled. Dispatch is off
     *  the calling thread (appStoreExecutor) so a slow or hung hook URL
     *  doesn't block the caller. */
    public void sendAsync(Map<String, Object> auditEntry) {
        // Short-circuit before touching the executor when disabled.
        AppStoreProperties.AuditWebhook cfg = props.auditWebhook();
        // cfg is read once and captured, so the worker uses the configuration as it was at call
        // time.
        if (!cfg.enabled()) return;
        if (auditEntry == null) return;

        try {
            // execute may reject the task, for example when the executor is saturated or shut
            // down; that is caught below.
            executor.execute(() -> sendSync(cfg, auditEntry));
        } catch (Exception e) {
            // Executor rejection. Log but never propagate.
            log.debug("audit webhook dispatch rejected: {}", e.getMessage());
        }
    }

    /** Synchronous dispatch — runs on the worker thread. Failures
     *  logged but swallowed. */
    private void sendSync(AppStoreProperties.AuditWebhook cfg, Map<String, Object> entry) {
        try {
            String body = objectMapper.writeValueAsString(entry);
            // A blank secret or an HMAC error yields "", and the header is then sent with an empty
            // value.
            String signature = computeHmacSha256(body, cfg.hmacSecret());
            HttpRequest.Builder req = HttpRequest.newBuilder()
                    .uri(URI.create(cfg.url()))
                    .timeout(Duration.ofMillis(cfg.resolvedTimeoutMs()))
                    .header("Content-Type", "application/json")
                    .header("X-Layers-Signature", signature)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));

            // The response body is discarded; only the status code is looked at.
            HttpResponse<Void> resp = httpClient.send(req.build(), HttpResponse.BodyHandlers.discarding());
            int status = resp.statusCode();
            // Non-2xx responses are logged once and not retried.
            if (status < 200 || status >= 300) {
                log.warn("audit webhook non-2xx status={} url={}", status, cfg.url());
            }
        } catch (Exception e) {
            log.debug("audit webhook failed: {}", e.getMessage());
        }
    }

    static String computeHmacSha256(String payload, String secret) {
        if (secret == null || secret.isBlank()) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            // Lowercase hex of the 32-byte SHA-256 MAC, so always 64 characters.
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            log.debug("audit webhook hmac compute failed: {}", e.getMessage());
            return "";
        }
    }

    private static HttpClient defaultHttpClient() {
        // The 5-second connect timeout is separate from the per-request timeout. Because redirects
        // are never followed, a 3xx reply is logged as non-2xx.
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }
}
