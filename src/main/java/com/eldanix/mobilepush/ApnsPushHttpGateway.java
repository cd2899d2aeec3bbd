/*
 * Sends one native push through APNs over HTTP/2, authenticating with a client certificate loaded
 * from a PKCS#12 file. send first checks configuration and the token, lazily builds the TLS
 * client, builds the aps dictionary plus the custom data, chooses the sandbox or production URL
 * from the message environment, posts the request and maps the HTTP status to a NativePushResult
 * kind. A key file that cannot be opened gives a permanent APNS_CONFIG_UNREADABLE result; any
 * other exception during building or sending gives a temporary result. The client is cached in a
 * volatile field, so the key file is read only once per instance and later changes to it are not
 * picked up.
 */
package com.eldanix.mobilepush;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;

import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ApnsPushHttpGateway implements ApnsPushGateway {
    private static final Logger log = LoggerFactory.getLogger(ApnsPushHttpGateway.class);

    private final ObjectMapper objectMapper;
    private final LoggingService loggingService;
    /**
     * Null until the first successful build; it is volatile so the unlocked read in apnsClient
     * sees a fully built client.
     */
    private volatile HttpClient apnsClient;

    @Value("${mobile.push.apns.enabled:false}")
    private boolean enabled;

    @Value("${mobile.push.apns.bundle-id:md.layers.mobile}")
    private String bundleId;

    @Value("${mobile.push.apns.p12-file:}")
    private String p12File;

    @Value("${mobile.push.apns.p12-password:}")
    private String p12Password;

    @Value("${mobile.push.apns.production-url:https://api.push.apple.com}")
    private String productionUrl;

    @Value("${mobile.push.apns.sandbox-url:https://api.sandbox.push.apple.com}")
    private String sandboxUrl;

    public ApnsPushHttpGateway(ObjectMapper objectMapper, LoggingService loggingService) {
        this.objectMapper = objectMapper;
        this.loggingService = loggingService;
    }

    @Override
    public NativePushResult send(NativePushMessage message) {
        // The order matters: disabled and missing certificate are skips, while an empty token is a
        // permanent failure for this one message.
        if (!enabled) {
            return NativePushResult.skipped("APNS_DISABLED", "APNs push is disabled");
        }
        if (blank(p12File)) {
            return NativePushResult.skipped("APNS_CONFIG_MISSING", "APNs certificate is not configured");
        }
        if (message == null || blank(message.token())) {
            return NativePushResult.permanent("APNS_BAD_REQUEST", "APNs token is empty");
        }
        HttpClient client;
        try {
            client = apnsClient();
        } catch (Exception e) {
            // A corrupted or unreadable .p12 is a permanent credential problem:
            // retrying cannot fix it.
            String problem = credentialProblem();
            // Prefers the detailed report from credentialProblem, which opens the file again; if
            // that finds nothing, the message is built from the exception's class name instead.
            if (problem == null) {
                problem = PushKeyFiles.problem("APNs", p12File, e.getClass().getSimpleName());
            }
            log.error("mobile push: {}", problem);
            return NativePushResult.permanent(STATUS_CONFIG_UNREADABLE, problem);
        }
        try {
            Map<String, Object> aps = new LinkedHashMap<>();
            // VoIP and quiet pushes carry only content-available, with no alert, sound or image
            // flag.
            if (message.voip() || ExpoPushHttpGateway.quietPush(message.data())) {
                aps.put("content-available", 1);
            } else {
                aps.put("alert", Map.of(
                        "title", value(message.notificationTitle()),
                        "body", value(message.notificationBody())
                ));
                aps.put("sound", "default");
                // Call-related data on a visible alert also sets content-available, so the same
                // notification both shows and wakes the app.
                if (isCallPayload(message.data())) {
                    aps.put("content-available", 1);
                }
                // notificationImageUrl accepts only http or https avatars, so any other avatar
                // value leaves mutable-content unset.
                if (!blank(notificationImageUrl(message.data()))) {
                    // An avatar URL is present: mark the notification as mutable.
                    aps.put("mutable-content", 1);
                }
            }
            // The category is never sent for VoIP pushes, even when one is set.
            if (!message.voip() && !blank(message.categoryId())) {
                aps.put("category", message.categoryId());
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("aps", aps);
            // Data keys sit at the top level next to aps; because putAll runs after, a data key
            // named "aps" would replace the dictionary built above.
            if (message.data() != null) body.putAll(message.data());
            // Only "development", in any letter case, selects the sandbox; a null or any other
            // environment goes to production.
            String baseUrl = "development".equalsIgnoreCase(message.environment()) ? sandboxUrl : productionUrl;
            String topic = apnsTopic(message);
            // A name-based UUID of the idempotency key, so resending with the same key reuses the
            // same apns-id; a null key is treated as an empty one.
            String apnsId = UUID
                    .nameUUIDFromBytes(value(message.idempotencyKey()).getBytes(StandardCharsets.UTF_8))
                    .toString();
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/3/device/" + message.token().trim()))
                    .version(HttpClient.Version.HTTP_2)
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .header("apns-topic", topic)
                    .header("apns-push-type", message.voip() ? "voip" : (ExpoPushHttpGateway.quietPush(message.data()) ? "background" : "alert"))
                    .header("apns-priority", ExpoPushHttpGateway.quietPush(message.data()) ? "5" : (message.voip() || message.highPriority()) ? "10" : "5")
                    .header("apns-id", apnsId)
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            // Parsed before the status checks so that every error result can carry the APNs
            // reason; the fallback text is "APNs HTTP <status>".
            String reason = apnsReason(response.body());
            if (status >= 200 && status < 300) {
                return NativePushResult.ok(apnsId, message.voip() ? "APNS_VOIP_OK" : "APNS_OK");
            }
            if (status == 410) {
                return NativePushResult.deviceNotRegistered("APNS_DEVICE_NOT_REGISTERED",
                        reason != null ? reason : "APNs HTTP 410");
            }
            // A 400 counts as an unregistered device only for BadDeviceToken, Unregistered or
            // DeviceTokenNotForTopic; every other 400 is permanent.
            if (status == 400) {
                if (isDeviceNotRegistered(reason)) {
                    return NativePushResult.deviceNotRegistered("APNS_DEVICE_NOT_REGISTERED", reason);
                }
                return NativePushResult.permanent("APNS_ERROR",
                        reason != null ? reason : "APNs HTTP " + status);
            }
            // Only 429 and 5xx responses are temporary; any other non-2xx status, such as 403,
            // falls through to a permanent error.
            if (status == 429 || status >= 500) {
                return NativePushResult.temporary("APNS_TEMP_ERROR",
                        reason != null ? reason : "APNs HTTP " + status);
            }
            return NativePushResult.permanent("APNS_ERROR",
                    reason != null ? reason : "APNs HTTP " + status);
        } catch (Exception e) {
            loggingService.logException(e);
            return NativePushResult.temporary("APNS_UNAVAILABLE", "APNs send failed");
        }
    }

    @Override
    public String credentialProblem() {
        // Returns null when push is off or no file is configured, which matches the skip branches
        // at the top of send.
        if (!enabled || blank(p12File)) {
            return null;
        }
        return PushKeyFiles.unreadablePkcs12("APNs", p12File, p12Password);
    }

    /**
     * Double-checked locking: the fast path reads the volatile field without locking, and the
     * locked path checks it again so that two threads cannot both load the key store.
     */
    private HttpClient apnsClient() throws Exception {
        HttpClient client = apnsClient;
        if (client != null) {
            return client;
        }
        synchronized (this) {
            if (apnsClient != null) {
                return apnsClient;
            }
            // A null password becomes an empty array; the same password both opens the store and
            // unlocks the key.
            char[] password = p12Password != null ? p12Password.toCharArray() : new char[0];
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(p12File)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory
                    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers make the context use the platform's default trust store for the
            // server certificate.
            sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
            apnsClient = HttpClient.newBuilder()
                    .sslContext(sslContext)
                    .version(HttpClient.Version.HTTP_2)
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();
            return apnsClient;
        }
    }

    /**
     * Uses the message appId when it is non-blank, otherwise bundleId; VoIP adds ".voip" only when
     * the topic does not already end with it, so "a.b" becomes "a.b.voip".
     */
    private String apnsTopic(NativePushMessage message) {
        String topic = !blank(message.appId()) ? message.appId().trim() : bundleId;
        if (!message.voip()) {
            return topic;
        }
        return topic.endsWith(".voip") ? topic : topic + ".voip";
    }

    /**
     * Returns the JSON "reason" field, or null when it is missing or blank; a body that is not
     * JSON is returned as is, cut to 120 characters.
     */
    private String apnsReason(String body) {
        if (blank(body)) return null;
        try {
            JsonNode node = objectMapper.readTree(body);
            String reason = node.path("reason").asText(null);
            return blank(reason) ? null : reason;
        } catch (Exception ignored) {
            return body.length() > 120 ? body.substring(0, 120) : body;
        }
    }

    private static boolean isDeviceNotRegistered(String reason) {
        if (blank(reason)) {
            return false;
        }
        return "BadDeviceToken".equals(reason)
                || "Unregistered".equals(reason)
                || "DeviceTokenNotForTopic".equals(reason);
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

    /**
     * Package-visible so that other classes in this package can recognise the
     * unreadable-credential status.
     */
    static final String STATUS_CONFIG_UNREADABLE = "APNS_CONFIG_UNREADABLE";

    /**
     * True only when data has a String "type" equal to one of the four call event names.
     */
    private static boolean isCallPayload(Map<String, Object> data) {
        if (data == null) {
            return false;
        }
        Object type = data.get("type");
        if (type instanceof String rawType) {
            return "incoming_call".equals(rawType)
                    || "missed_call".equals(rawType)
                    || "call_cancelled".equals(rawType)
                    || "call_ended".equals(rawType);
        }
        return false;
    }

    private static String notificationImageUrl(Map<String, Object> data) {
        if (data == null) {
            return null;
        }
        Object avatar = data.get("avatar");
        if (avatar instanceof String value) {
            String trimmed = value.trim();
            if (trimmed.isEmpty()) {
                return null;
            }
            return (trimmed.startsWith("https://") || trimmed.startsWith("http://")) ? trimmed : null;
        }
        return null;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
