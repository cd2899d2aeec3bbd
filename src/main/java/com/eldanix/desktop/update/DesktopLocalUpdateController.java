/*
 * Serves three local HTTP endpoints, active only under the desktop profile, that hand update
 * status, check requests and opening the download to the update client service. Each passes the
 * optional serverUrl through unchanged, possibly null, and wraps the result in a 200 response. An
 * IllegalStateException becomes a 400 with a small error body carrying an endpoint-specific code,
 * while any other exception propagates.
 */
package com.eldanix.desktop.update;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("desktop")
@RequestMapping("/v1/local/desktop-updates")
@RequiredArgsConstructor
public class DesktopLocalUpdateController {

    private final DesktopUpdateClientService desktopUpdateClientService;

    @GetMapping("/status")
    public ResponseEntity<?> status(@RequestParam(required = false) String serverUrl) {
        try {
            return ResponseEntity.ok(desktopUpdateClientService.getStatusOrCheck(serverUrl));
        } catch (IllegalStateException ex) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(error("ERR_DESKTOP_UPDATE_STATUS", ex.getMessage()));
        }
    }

    @PostMapping("/check")
    public ResponseEntity<?> check(@RequestParam(required = false) String serverUrl) {
        try {
            return ResponseEntity.ok(desktopUpdateClientService.requestCheck(serverUrl));
        } catch (IllegalStateException ex) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(error("ERR_DESKTOP_UPDATE_CHECK", ex.getMessage()));
        }
    }

    @PostMapping("/open-download")
    public ResponseEntity<?> openDownload(@RequestParam(required = false) String serverUrl) {
        try {
            return ResponseEntity.ok(desktopUpdateClientService.openDownload(serverUrl));
        } catch (IllegalStateException ex) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(error("ERR_DESKTOP_UPDATE_OPEN", ex.getMessage()));
        }
    }

    /**
     * Builds an immutable body with success=false, the code and the message; Map.of throws on a
     * null value, so an exception with no message fails here instead of producing the 400.
     */
    private Map<String, Object> error(String code, String message) {
        return Map.of(
                "success", false,
                "code", code,
                "message", message
        );
    }
}
