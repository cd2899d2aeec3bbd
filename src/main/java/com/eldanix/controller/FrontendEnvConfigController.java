/*
 * Gives the front end its runtime settings in two forms: a JavaScript file at /envConfig.js and
 * JSON at /v1/instance-config. FrontendEnvConfigService builds both from an optional serverUrl,
 * and both are marked no-store so clients fetch them again on every load. Before answering, the
 * JSON endpoint asks the remote instance config service to refresh for that URL. It does so only
 * under the desktop profile, and only when that bean exists.
 */
package com.eldanix.controller;

import com.eldanix.config.FrontendEnvConfigService;
import com.eldanix.config.ProfileChecker;
import com.eldanix.desktop.instance.RemoteInstanceConfigService;

import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FrontendEnvConfigController {

    private final FrontendEnvConfigService frontendEnvConfigService;
    private final ProfileChecker profileChecker;
    /**
     * Looked up lazily through ObjectProvider and used only through ifAvailable, so the controller
     * still works when no such bean is defined.
     */
    private final ObjectProvider<RemoteInstanceConfigService> remoteInstanceConfigServiceProvider;

    public FrontendEnvConfigController(
            FrontendEnvConfigService frontendEnvConfigService,
            ProfileChecker profileChecker,
            ObjectProvider<RemoteInstanceConfigService> remoteInstanceConfigServiceProvider) {
        this.frontendEnvConfigService = frontendEnvConfigService;
        this.profileChecker = profileChecker;
        this.remoteInstanceConfigServiceProvider = remoteInstanceConfigServiceProvider;
    }

    @GetMapping(value = "/envConfig.js", produces = "application/javascript")
    public ResponseEntity<String> envConfig(
            @RequestParam(name = "serverUrl", required = false) String serverUrl,
            @RequestParam(name = "neutral", required = false) boolean neutral) {
        // The neutral flag is inverted before it reaches the service. An absent neutral parameter
        // binds to false, so by default the service receives true.
        return ResponseEntity.ok()
                .contentType(MediaType.valueOf("application/javascript"))
                .cacheControl(CacheControl.noStore())
                .body(frontendEnvConfigService.renderScript(serverUrl, !neutral));
    }

    @GetMapping(value = "/v1/instance-config", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Map<String, Object>> instanceConfig(
            @RequestParam(name = "serverUrl", required = false) String serverUrl,
            @RequestParam(name = "neutral", required = false) boolean neutral) {
        // Refreshes for the given URL before the config is built in this same request. Off
        // desktop, or without a usable URL, this step does nothing.
        refreshRemoteCacheOnDesktop(serverUrl);
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .cacheControl(CacheControl.noStore())
                .body(frontendEnvConfigService.getRuntimeConfig(serverUrl, !neutral));
    }

    /**
     * On desktop, refreshes the remote instance config for the given server URL
     * when a remote config service is available; does nothing otherwise.
     */
    private void refreshRemoteCacheOnDesktop(String serverUrl) {
        // A blank URL is skipped just like a null one, so serverUrl="  " does not trigger a
        // refresh.
        if (serverUrl == null || serverUrl.isBlank() || !profileChecker.isDesktop()) {
            return;
        }
        // ifAvailable runs the lambda only when the bean can be obtained and otherwise does
        // nothing. The second argument to refreshFor is always passed as null here.
        remoteInstanceConfigServiceProvider.ifAvailable(svc -> svc.refreshFor(serverUrl, null));
    }

}
