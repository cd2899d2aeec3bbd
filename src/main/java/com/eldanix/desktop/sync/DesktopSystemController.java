/*
 * Receives an online or offline report as a POST to /desktop/system/online-state with a JSON body
 * such as {"online": false} and forwards the flag to the connectivity monitor. Every call answers
 * 204 No Content.
 */
package com.eldanix.desktop.sync;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/desktop/system")
@Profile("desktop")
public class DesktopSystemController {

    private final DesktopConnectivityMonitor connectivityMonitor;

    public DesktopSystemController(DesktopConnectivityMonitor connectivityMonitor) {
        this.connectivityMonitor = connectivityMonitor;
    }

    @PostMapping("/online-state")
    public ResponseEntity<Void> onlineState(@RequestBody OnlineStateRequest request) {
        // A null body or a null online field reports nothing and still returns 204.
        Boolean online = request == null ? null : request.online();
        if (online != null) {
            connectivityMonitor.reportElectronOnlineState(online);
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * Boolean rather than boolean, so that an absent field can be told apart from false.
     */
    public record OnlineStateRequest(Boolean online) {
    }
}
