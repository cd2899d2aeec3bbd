/*
 * Redeems a one-time handoff code. It normalises the server URL, posts the code with device
 * details to the server's redeem endpoint and turns the answer into a Result. Expected failures
 * are returned as status ERROR with a message code, and a pending second factor as REQUIRES_2FA,
 * instead of being thrown. On success it stores the server token through AuthDataService and
 * notifies the sync orchestrator if that bean exists. It then returns a new local JWT built from
 * the saved user id.
 */
package com.eldanix.desktop.auth;

import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.sync.DesktopSyncOrchestrator;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.security.JwtTokenProvider;

import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Обменивает одноразовый handoff-код на сервере ({@code /v1/auth/handoff/redeem}), сохраняет полученный
 * серверный токен и выдаёт вызывающему только локальный JWT desktop.
 */
@Service
@Profile("desktop")
public class DesktopHandoffService {

    /**
     * token is set only on SUCCESS and holds the local JWT, never the server's access token;
     * serverUrl is null only for BAD_SERVER_URL.
     */
    public record Result(String status, String token, String serverUrl, String message) {}

    private final RestTemplate restTemplate;
    private final AuthDataService authData;
    private final DesktopServerUrlPolicyService urls;
    private final DeviceIdResolver deviceIds;
    /**
     * Resolved through ObjectProvider, so a missing orchestrator bean just skips the sync
     * notification.
     */
    private final ObjectProvider<DesktopSyncOrchestrator> sync;
    private final JwtTokenProvider jwt;
    private final LoggingService log;

    public DesktopHandoffService(RestTemplate restTemplate, AuthDataService authData,
                                 DesktopServerUrlPolicyService urls, DeviceIdResolver deviceIds,
                                 ObjectProvider<DesktopSyncOrchestrator> sync, JwtTokenProvider jwt,
                                 LoggingService log) {
        this.restTemplate = restTemplate;
        this.authData = authData;
        this.urls = urls;
        this.deviceIds = deviceIds;
        this.sync = sync;
        this.jwt = jwt;
        this.log = log;
    }

    public Result redeem(String serverUrl, String code, String twoFactorCode) {
        String server;
        try {
            // Only IllegalArgumentException is mapped to BAD_SERVER_URL; any other exception from
            // validation propagates.
            server = urls.validateAndNormalize(serverUrl);
        } catch (IllegalArgumentException bad) {
            return new Result("ERROR", null, null, "BAD_SERVER_URL");
        }
        if (code == null || code.isBlank()) return new Result("ERROR", null, server, "NO_CODE");

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code.trim());
        body.put("deviceId", deviceIds.resolveToString(null));
        body.put("platform", "desktop");
        body.put("deviceName", hostName());
        // The second factor is sent only when non-blank, so a first attempt without one omits the
        // key entirely.
        if (twoFactorCode != null && !twoFactorCode.isBlank()) body.put("twoFactorCode", twoFactorCode.trim());

        Map<?, ?> answer;
        try {
            // The answer is read as a raw Map, and the keys below are looked up by name.
            ResponseEntity<Map> res = restTemplate.postForEntity(server + "/v1/auth/handoff/redeem", body, Map.class);
            answer = res.getBody();
        } catch (HttpStatusCodeException rejected) {
            int s = rejected.getStatusCode().value();
            // 403 becomes ACCESS_CLOSED and 401 becomes CODE_INVALID; any other status, such as
            // 400 or 500, becomes SERVER_ERROR. The body check below can override any of these.
            String why = s == 403 ? "ACCESS_CLOSED" : s == 401 ? "CODE_INVALID" : "SERVER_ERROR";
            // По телу ответа отличаем неверный 2FA-код от прочих отказов.
            String text = rejected.getResponseBodyAsString();
            if (text != null && text.contains("HANDOFF_2FA_WRONG")) why = "TWO_FACTOR_WRONG";
            return new Result("ERROR", null, server, why);
        } catch (RuntimeException unreachable) { // ошибка соединения, таймаут, битый ответ
            log.logException(unreachable);
            return new Result("ERROR", null, server, "SERVER_UNREACHABLE");
        }

        // A successful status with no body ends here.
        if (answer == null) return new Result("ERROR", null, server, "EMPTY_ANSWER");
        // Only a real Boolean true matches; a string "true" does not, and the code goes on to look
        // for a token.
        if (Boolean.TRUE.equals(answer.get("requires2FA"))) {
            return new Result("REQUIRES_2FA", null, server, null); // сервер ждёт 2FA-код
        }

        Object access = answer.get("accessToken");
        // The pattern match also rejects a token that arrives as a non-string value, such as a
        // number.
        if (!(access instanceof String accessToken) || accessToken.isBlank()) {
            return new Result("ERROR", null, server, "NO_TOKEN");
        }
        try {
            // A runtime failure in saving, in the sync hook or in parsing the user id as a UUID
            // all end as SAVE_FAILED.
            AuthData saved = authData.saveServerTokenAuth(server, accessToken);
            DesktopSyncOrchestrator orchestrator = sync.getIfAvailable();
            // The sync notification runs before the local JWT is generated, so an exception from
            // it also skips the token.
            if (orchestrator != null) orchestrator.onLoginSuccess();
            String local = jwt.generateTokenFromUserId(UUID.fromString(saved.getUserId()));
            return new Result("SUCCESS", local, server, "OK");
        } catch (RuntimeException e) {
            log.logException(e);
            return new Result("ERROR", null, server, "SAVE_FAILED");
        }
    }

    private static String hostName() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            // Both a blank host name and a failed lookup fall back to the fixed label "Desktop".
            return (h == null || h.isBlank()) ? "Desktop" : h;
        } catch (Exception e) {
            return "Desktop";
        }
    }
}
