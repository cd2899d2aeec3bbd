package com.eldanix.desktop.instance;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.desktop.auth.AuthDataService;
import com.eldanix.desktop.auth.DesktopServerUrlPolicyService;
import com.eldanix.desktop.model.AuthData;
import com.eldanix.desktop.model.RemoteInstanceConfig;
import com.eldanix.desktop.model.RemoteInstanceConfigRepository;
import com.eldanix.log.LoggingService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps a local copy of each server's runtime config ({@code GET /v1/instance-config}) and lays it
 * over the desktop's own runtime config, so the desktop UI shows what its host server offers.
 * The desktop keeps its own instance mode and its LiveKit entry (calls go through the desktop).
 */
@Service
@Profile("desktop")
public class RemoteInstanceConfigService {

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private final RemoteInstanceConfigRepository repository;
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    private final DesktopServerUrlPolicyService serverUrlPolicy;
    // Looked up per call: AuthDataService itself depends on this service.
    private final ObjectProvider<AuthDataService> authDataServiceProvider;
    private final LoggingService loggingService;

    public RemoteInstanceConfigService(RemoteInstanceConfigRepository repository,
                                       RestTemplate restTemplate,
                                       ObjectMapper objectMapper,
                                       DesktopServerUrlPolicyService serverUrlPolicy,
                                       ObjectProvider<AuthDataService> authDataServiceProvider,
                                       LoggingService loggingService) {
        this.repository = repository;
        this.restTemplate = restTemplate;
        this.objectMapper = objectMapper;
        this.serverUrlPolicy = serverUrlPolicy;
        this.authDataServiceProvider = authDataServiceProvider;
        this.loggingService = loggingService;
    }

    /**
     * Fetches the server's runtime config and stores it. The token is sent when given. A bad URL or
     * a failed fetch keeps the stored copy and is only logged.
     */
    public void refreshFor(String serverUrl, String token) {
        String url;
        try {
            url = serverUrlPolicy.validateAndNormalize(serverUrl);
        } catch (IllegalArgumentException e) {
            loggingService.logInfo("[RemoteInstanceConfig] skip refresh, invalid serverUrl: " + e.getMessage());
            return;
        }
        try {
            HttpHeaders headers = new HttpHeaders();
            if (token != null && !token.isBlank()) {
                headers.setBearerAuth(token);
            }
            ResponseEntity<String> response = restTemplate.exchange(url + "/v1/instance-config",
                    HttpMethod.GET, new HttpEntity<Void>(headers), String.class);
            String body = response.getBody();
            if (!response.getStatusCode().is2xxSuccessful() || body == null || body.isBlank()) {
                loggingService.logInfo("[RemoteInstanceConfig] no config from " + url + " status=" + response.getStatusCode().value());
                return;
            }
            // Parsed only to reject anything that is not a JSON object.
            objectMapper.readValue(body, MAP_TYPE);
            RemoteInstanceConfig row = repository.findByServerUrl(url)
                    .orElseGet(() -> new RemoteInstanceConfig(url, null, null));
            row.setConfigJson(body);
            row.setUpdatedAt(System.currentTimeMillis());
            repository.save(row);
        } catch (Exception e) {
            loggingService.logInfo("[RemoteInstanceConfig] refresh failed for " + url + ": " + e.getMessage());
        }
    }

    /**
     * Lays the stored config of the given server (or, without one, of the active signed-in server)
     * over {@code config}. Does nothing when no copy is stored.
     */
    public void applyDesktopOverlay(Map<String, Object> config, String serverUrlHint) {
        if (config == null) {
            return;
        }
        String url = resolveServerUrl(serverUrlHint);
        if (url == null) {
            return;
        }
        RemoteInstanceConfig row = repository.findByServerUrl(url).orElse(null);
        if (row == null || row.getConfigJson() == null || row.getConfigJson().isBlank()) {
            return;
        }
        Map<String, Object> remote;
        try {
            remote = objectMapper.readValue(row.getConfigJson(), MAP_TYPE);
        } catch (Exception e) {
            loggingService.logInfo("[RemoteInstanceConfig] stored config unreadable for " + url + ": " + e.getMessage());
            return;
        }
        remote.remove("livekit");
        Object localInstance = config.get("instance");
        Object localMode = localInstance instanceof Map<?, ?> m ? m.get("mode") : null;
        merge(config, remote);
        if (localMode != null && config.get("instance") instanceof Map<?, ?> merged) {
            @SuppressWarnings("unchecked")
            Map<String, Object> instance = (Map<String, Object>) merged;
            instance.put("mode", localMode);
        }
    }

    private String resolveServerUrl(String serverUrlHint) {
        if (serverUrlHint != null && !serverUrlHint.isBlank()) {
            try {
                return serverUrlPolicy.validateAndNormalize(serverUrlHint);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        AuthDataService authDataService = authDataServiceProvider.getIfAvailable();
        if (authDataService == null) {
            return null;
        }
        return authDataService.getActiveAuthenticatedAuthData()
                .map(AuthData::getServerUrl)
                .map(u -> {
                    try {
                        return serverUrlPolicy.validateAndNormalize(u);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                })
                .orElse(null);
    }

    /** Deep merge: nested maps are merged key by key, any other remote value replaces the local one. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object existing = target.get(e.getKey());
            if (existing instanceof Map<?, ?> existingMap && e.getValue() instanceof Map<?, ?> sourceMap) {
                Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) existingMap);
                merge(copy, (Map<String, Object>) sourceMap);
                target.put(e.getKey(), copy);
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }
}
