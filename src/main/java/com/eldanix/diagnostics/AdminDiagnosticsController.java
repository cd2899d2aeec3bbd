/*
 * Exposes two admin GET endpoints under /data/auth/admin/api, active only in the server and
 * desktop profiles, and both return the DiagnosticsService snapshot. Each handler checks the
 * request first and answers 401 with an ApiErrorResponse without calling the service.
 */
package com.eldanix.diagnostics;

import com.eldanix.payload.response.ApiErrorResponse;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile({"server", "desktop"})
@RequestMapping("/data/auth/admin/api")
public class AdminDiagnosticsController {

    private final DiagnosticsService diagnosticsService;

    public AdminDiagnosticsController(DiagnosticsService diagnosticsService) {
        this.diagnosticsService = diagnosticsService;
    }

    /** Same snapshot as /system/health. */
    @GetMapping("/diagnostics")
    public ResponseEntity<?> diagnostics(HttpServletRequest request) {
        if (!isAdmin(request)) return unauthorizedResponse();
        return ResponseEntity.ok(diagnosticsService.snapshot());
    }

    @GetMapping("/system/health")
    public ResponseEntity<?> systemHealth(HttpServletRequest request) {
        if (!isAdmin(request)) return unauthorizedResponse();
        return ResponseEntity.ok(diagnosticsService.snapshot());
    }

    private boolean isAdmin(HttpServletRequest request) {
        // If the "claims" attribute holds a value of some other type, this cast throws a
        // ClassCastException.
        Claims claims = (Claims) request.getAttribute("claims");
        // Passes whenever the request attribute "claims" is non-null; no field of the claims is
        // read.
        return claims != null;
    }

    private ResponseEntity<ApiErrorResponse> unauthorizedResponse() {
        // The body carries a false flag, the message and the error code "ERR_UNAUTHORIZED".
        return ResponseEntity.status(401).body(new ApiErrorResponse(
                false,
                "Admin authentication required",
                "ERR_UNAUTHORIZED"
        ));
    }
}
