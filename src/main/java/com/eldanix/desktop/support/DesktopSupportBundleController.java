/*
 * Serves the desktop diagnostics zip as a file download, and only to callers connecting from this
 * machine.
 */
package com.eldanix.desktop.support;

import com.eldanix.payload.response.ApiErrorResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/local/support")
@Profile("desktop")
@RequiredArgsConstructor
public class DesktopSupportBundleController {

    private final DesktopSupportBundleService desktopSupportBundleService;

    @GetMapping("/bundle")
    public ResponseEntity<?> bundle(HttpServletRequest request) {
        // Non-local callers get 403 with `ERR_LOCAL_ONLY` before any bundle work is done.
        if (!isLoopback(request)) {
            return ResponseEntity.status(403).body(new ApiErrorResponse(false, "Forbidden", "ERR_LOCAL_ONLY"));
        }
        try {
            byte[] payload = desktopSupportBundleService.buildBundleZip();
            // ISO-8601 instants contain colons, which Windows forbids in file names, so they are
            // replaced with dashes.
            String filename = "layers_desktop_support_" + Instant.now().toString().replace(":", "-") + ".zip";
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType("application/zip"))
                    .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
                    .header(HttpHeaders.CACHE_CONTROL, "no-store")
                    .body(payload);
        } catch (Exception e) {
            // Any failure, including the service's `IllegalStateException`, becomes a 500 response
            // with a fixed message; the exception details are not returned.
            return ResponseEntity.internalServerError().body(new ApiErrorResponse(
                    false,
                    "Failed to build desktop support bundle",
                    "ERR_DESKTOP_SUPPORT_BUNDLE"
            ));
        }
    }

    static boolean isLoopback(HttpServletRequest request) {
        if (request == null) return false;
        try {
            InetAddress remote = InetAddress.getByName(request.getRemoteAddr());
            return remote.isLoopbackAddress() || remote.isAnyLocalAddress();
        } catch (Exception ignored) {
            return false;
        }
    }
}
