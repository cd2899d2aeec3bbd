/*
 * Stores browser push subscriptions per user and sends chat notifications to them. Rows are found
 * by a SHA-256 hex hash of the endpoint, so subscribing again with the same endpoint updates one
 * row instead of adding one. Removal is a soft disable that sets disabledAt, and sending reads
 * only rows where it is null. Everything depends on configured(), which needs the enabled flag and
 * both VAPID keys. sendChat runs on the "webPushExecutor" pool and disables rows that are expired,
 * fail the endpoint allow-list, or get 404 or 410 from the push service.
 */
package com.eldanix.webpush;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Security;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import nl.martijndwars.webpush.Notification;
import nl.martijndwars.webpush.PushService;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
public class WebPushService {

    private final WebPushSubscriptionRepository repository;
    private final ObjectMapper objectMapper;

    /**
     * The enabled flag defaults to false and both keys default to empty, so push stays off until
     * all three are set.
     */
    @Value("${web.push.enabled:false}")
    private boolean enabled;
    @Value("${web.push.vapid-public-key:}")
    private String publicKey;
    @Value("${web.push.vapid-private-key:}")
    private String privateKey;
    @Value("${web.push.subject:mailto:support@push-sender.example}")
    private String subject;

    static {
        // Registers the BouncyCastle provider once per JVM under the name "BC"; the null check
        // avoids adding it twice.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * An entry with a leading dot matches any subdomain ending with it. An entry without a dot
     * must equal the host exactly.
     */
    private static final List<String> PUSH_SERVICE_HOSTS = List.of(
            "fcm.googleapis.com",
            ".push.services.mozilla.com",
            "web.push.apple.com",
            ".push.apple.com",
            ".notify.windows.com"
    );

    public WebPushService(WebPushSubscriptionRepository repository, ObjectMapper objectMapper) {
        this.repository = repository;
        this.objectMapper = objectMapper;
    }

    /**
     * Reports the full configured() check, not just the property flag.
     */
    public boolean enabled() {
        return configured();
    }

    static boolean allowedEndpoint(String value) {
        if (value == null || value.isBlank()) return false;
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
            if (uri.getUserInfo() != null) return false;
            // getPort() is -1 when the URL names no port.
            if (uri.getPort() != -1 && uri.getPort() != 443) return false;
            String host = uri.getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            for (String allowed : PUSH_SERVICE_HOSTS) {
                if (allowed.startsWith(".") ? host.endsWith(allowed) : host.equals(allowed)) return true;
            }
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    public Map<String, Object> publicConfig() {
        boolean active = configured();
        // When inactive the key is sent as an empty string, so clients never get a key while push
        // is off.
        return Map.of("enabled", active, "publicKey", active ? publicKey : "");
    }

    @Transactional
    public void subscribe(UUID userId, WebPushController.SubscriptionRequest request) {
        // Checked before the endpoint, so a disabled server answers 409 even for a bad endpoint.
        if (!configured()) throw new ResponseStatusException(HttpStatus.CONFLICT, "WEB_PUSH_DISABLED");
        if (!allowedEndpoint(request.endpoint())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "WEB_PUSH_ENDPOINT_INVALID");
        }
        // The hash covers the exact endpoint string, so endpoints that differ only in whitespace
        // or case are stored as separate rows.
        String hash = endpointHash(request.endpoint());
        // An existing row is reused and reassigned to the calling user, so re-subscribing from
        // another account moves the endpoint.
        WebPushSubscription row = repository.findByEndpointHash(hash).orElseGet(WebPushSubscription::new);
        Date now = new Date();
        row.setUserId(userId);
        row.setEndpoint(request.endpoint());
        row.setEndpointHash(hash);
        row.setP256dh(request.keys().p256dh());
        row.setAuthSecret(request.keys().auth());
        row.setWorkspaceRef(safeWorkspaceRef(request.workspaceRef()));
        row.setExpiresAt(request.expirationTime());
        // Clearing disabledAt turns a previously unsubscribed or auto-disabled row back on.
        row.setDisabledAt(null);
        // createdAt keeps the first subscription time; only updatedAt changes on later calls.
        if (row.getCreatedAt() == null) row.setCreatedAt(now);
        row.setUpdatedAt(now);
        repository.save(row);
    }

    @Transactional
    public void unsubscribe(UUID userId, String endpoint) {
        repository.findByEndpointHash(endpointHash(endpoint))
                .filter(row -> userId.equals(row.getUserId()))
                .ifPresent(row -> {
                    row.setDisabledAt(new Date());
                    row.setUpdatedAt(new Date());
                    repository.save(row);
                });
    }

    @Async("webPushExecutor")
    public void sendChat(UUID recipientId, UUID roomId, String roomType, String title, String body) {
        // Being @Async, callers return at once; with push off or a missing id, nothing is read or
        // sent.
        if (!configured() || recipientId == null || roomId == null) return;
        List<WebPushSubscription> subscriptions = repository.findByUserIdAndDisabledAtIsNull(recipientId);
        for (WebPushSubscription row : subscriptions) {
            // Expired rows are disabled without a send attempt.
            if (row.getExpiresAt() != null && row.getExpiresAt().toInstant().isBefore(Instant.now())) {
                disable(row);
                continue;
            }
            if (!allowedEndpoint(row.getEndpoint())) {
                disable(row);
                continue;
            }
            try {
                // LinkedHashMap keeps the JSON keys in insertion order.
                Map<String, Object> payload = new LinkedHashMap<>();
                // A null or blank title falls back to a fixed default title.
                payload.put("title", title == null || title.isBlank() ? "Layers" : title);
                payload.put("body", body == null ? "" : body);
                payload.put("tag", roomId.toString());
                payload.put("url", chatUrl(row.getWorkspaceRef(), roomType, roomId));
                // A PushService is built for each subscription, using the VAPID key pair and
                // subject from configuration.
                PushService pushService = new PushService(publicKey, privateKey, subject);
                Notification notification = new Notification(row.getEndpoint(), row.getP256dh(), row.getAuthSecret(),
                        objectMapper.writeValueAsBytes(payload));
                // Only 404 and 410 disable the row. Any other status leaves it active, and
                // exceptions fall into the catch below.
                int status = pushService.send(notification).getStatusLine().getStatusCode();
                if (status == 404 || status == 410) disable(row);
            } catch (Exception e) {
                // One failing subscription must not stop the rest.
            }
        }
    }

    private boolean configured() {
        return enabled && !publicKey.isBlank() && !privateKey.isBlank();
    }

    private void disable(WebPushSubscription row) {
        row.setDisabledAt(new Date());
        row.setUpdatedAt(new Date());
        repository.save(row);
    }

    /**
     * Produces 64 lowercase hex characters. A missing SHA-256 algorithm becomes an
     * IllegalStateException, and a null endpoint throws a NullPointerException.
     */
    static String endpointHash(String endpoint) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(endpoint.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * "team_a-1" is kept; "team/a" or an empty string becomes null, so the stored value is always
     * safe to put in a URL path.
     */
    private static String safeWorkspaceRef(String value) {
        if (value == null) return null;
        return value.matches("[A-Za-z0-9_-]{1,128}") ? value : null;
    }

    /**
     * Example: workspaceRef "ws1", roomType "dm" and room id R give "/ws1/connect/dm/R". With a
     * null ref and any other type the result is "/connect/group/R".
     */
    private static String chatUrl(String workspaceRef, String roomType, UUID roomId) {
        String workspace = workspaceRef == null ? "" : "/" + workspaceRef;
        String kind = "DM".equalsIgnoreCase(roomType) ? "dm" : "group";
        return workspace + "/connect/" + kind + "/" + roomId;
    }
}
