package com.eldanix.mobilepush;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * FCM HTTP v1: signs a service-account JWT, trades it for an OAuth access token at the account's
 * token_uri, and posts one message per send to {@code mobile.push.fcm.send-url}.
 */
@Service
public class FcmPushHttpGateway implements FcmPushGateway {

    private final ObjectMapper objectMapper;
    private final LoggingService loggingService;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    @Value("${mobile.push.fcm.enabled:false}")
    private boolean enabled;
    @Value("${mobile.push.fcm.service-account-file:}")
    private String serviceAccountFile;
    @Value("${mobile.push.fcm.service-account-json:}")
    private String serviceAccountJson;
    @Value("${mobile.push.fcm.project-id:}")
    private String projectId;
    @Value("${mobile.push.fcm.send-url:https://fcm.googleapis.com/v1/projects/{projectId}/messages:send}")
    private String sendUrl;

    private String accessToken;
    private Instant accessTokenExpiresAt = Instant.EPOCH;

    public FcmPushHttpGateway(ObjectMapper objectMapper, LoggingService loggingService) {
        this.objectMapper = objectMapper;
        this.loggingService = loggingService;
    }

    @Override
    public NativePushResult send(NativePushMessage message) {
        if (!enabled) return NativePushResult.skipped("FCM_DISABLED", "FCM push is disabled");
        if (blank(serviceAccountFile) && blank(serviceAccountJson)) {
            return NativePushResult.skipped("FCM_CONFIG_MISSING", "FCM service account is not configured");
        }
        if (message == null || blank(message.token())) {
            return NativePushResult.permanent("FCM_BAD_REQUEST", "FCM token is empty");
        }
        JsonNode account = null;
        String token;
        try {
            account = serviceAccount();
            token = accessToken(account);
        } catch (Exception e) {
            // The key was read; only the token request itself throws IOException (network, timeout, 429, 5xx).
            if (account != null && e instanceof IOException) {
                loggingService.logException(e);
                return NativePushResult.temporary("FCM_UNAVAILABLE", "FCM token request failed");
            }
            String problem = credentialProblem();
            return NativePushResult.permanent("FCM_CONFIG_UNREADABLE",
                    problem != null ? problem : PushKeyFiles.problem("FCM", serviceAccountFile, e.getClass().getSimpleName()));
        }
        try {
            boolean quiet = ExpoPushHttpGateway.quietPush(message.data());
            Map<String, Object> android = new LinkedHashMap<>();
            android.put("priority", message.highPriority() && !quiet ? "HIGH" : "NORMAL");
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("token", message.token().trim());
            msg.put("data", message.stringData());
            if (!quiet) {
                msg.put("notification", Map.of("title", value(message.notificationTitle()),
                        "body", value(message.notificationBody())));
                if (!blank(message.channelId())) android.put("notification", Map.of("channel_id", message.channelId()));
            }
            msg.put("android", android);
            String project = !blank(projectId) ? projectId.trim() : account.path("project_id").asText("");
            HttpRequest request = HttpRequest.newBuilder(URI.create(sendUrl.replace("{projectId}", project)))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + token)
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(Map.of("message", msg))))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            int status = response.statusCode();
            JsonNode body = readTree(response.body());
            if (status >= 200 && status < 300) {
                return NativePushResult.ok(body.path("name").asText(null), "FCM_OK");
            }
            String errorCode = fcmErrorCode(body);
            String error = errorCode != null ? errorCode : "FCM HTTP " + status;
            if ("UNREGISTERED".equals(errorCode) || status == 404) {
                return NativePushResult.deviceNotRegistered("FCM_DEVICE_NOT_REGISTERED", error);
            }
            if (status == 401) {
                synchronized (this) {
                    accessToken = null;
                }
                return NativePushResult.temporary("FCM_TEMP_ERROR", error);
            }
            if (status == 429 || status >= 500) return NativePushResult.temporary("FCM_TEMP_ERROR", error);
            return NativePushResult.permanent("FCM_ERROR", error);
        } catch (Exception e) {
            loggingService.logException(e);
            return NativePushResult.temporary("FCM_UNAVAILABLE", "FCM send failed");
        }
    }

    @Override
    public String credentialProblem() {
        if (!enabled) return null;
        if (!blank(serviceAccountJson)) {
            try {
                serviceAccount();
                return null;
            } catch (Exception e) {
                return "ключ FCM не читается: service-account-json (" + e.getClass().getSimpleName() + ")";
            }
        }
        if (blank(serviceAccountFile)) return null;
        return PushKeyFiles.unreadable("FCM", serviceAccountFile);
    }

    private JsonNode serviceAccount() throws Exception {
        String json = !blank(serviceAccountJson) ? serviceAccountJson
                : Files.readString(Path.of(serviceAccountFile.trim()));
        JsonNode node = objectMapper.readTree(json);
        if (blank(node.path("client_email").asText(null)) || blank(node.path("private_key").asText(null))) {
            throw new IllegalStateException("service account lacks client_email or private_key");
        }
        return node;
    }

    /** Cached OAuth token, renewed a minute before it expires. */
    private synchronized String accessToken(JsonNode account) throws Exception {
        if (accessToken != null && Instant.now().isBefore(accessTokenExpiresAt.minusSeconds(60))) {
            return accessToken;
        }
        String tokenUri = account.path("token_uri").asText("https://oauth2.googleapis.com/token");
        Instant now = Instant.now();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder()
                .issuer(account.path("client_email").asText())
                .audience(tokenUri)
                .claim("scope", "https://www.googleapis.com/auth/firebase.messaging")
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now.plusSeconds(3600)))
                .build());
        jwt.sign(new RSASSASigner(privateKey(account.path("private_key").asText())));
        String form = "grant_type=" + URLEncoder.encode("urn:ietf:params:oauth:grant-type:jwt-bearer", StandardCharsets.UTF_8)
                + "&assertion=" + URLEncoder.encode(jwt.serialize(), StandardCharsets.UTF_8);
        HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(tokenUri))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        JsonNode body = readTree(response.body());
        if (response.statusCode() == 429 || response.statusCode() >= 500) {
            throw new IOException("FCM token exchange returned HTTP " + response.statusCode());
        }
        if (response.statusCode() / 100 != 2 || blank(body.path("access_token").asText(null))) {
            throw new IllegalStateException("FCM token exchange returned HTTP " + response.statusCode());
        }
        accessToken = body.path("access_token").asText();
        accessTokenExpiresAt = now.plusSeconds(body.path("expires_in").asLong(3600));
        return accessToken;
    }

    private static PrivateKey privateKey(String pem) throws Exception {
        String base64 = pem.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "")
                .replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private JsonNode readTree(String body) {
        try {
            return objectMapper.readTree(body == null || body.isBlank() ? "{}" : body);
        } catch (Exception e) {
            return objectMapper.createObjectNode();
        }
    }

    /** The FCM error code from error.details[].errorCode, else error.status. */
    private static String fcmErrorCode(JsonNode body) {
        for (JsonNode detail : body.path("error").path("details")) {
            String code = detail.path("errorCode").asText(null);
            if (!blank(code)) return code;
        }
        String status = body.path("error").path("status").asText(null);
        return blank(status) ? null : status;
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
