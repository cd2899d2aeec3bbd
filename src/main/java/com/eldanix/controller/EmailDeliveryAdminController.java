/*
 * Serves the email delivery queue status to admins as JSON. The only gate is whether an earlier
 * stage left JWT claims on the request, and the payload comes straight from
 * EmailDeliveryQueueStatusService. The bean is active under the server and desktop profiles.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.EmailDeliveryQueueStatusService;

import io.jsonwebtoken.Claims;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Admin API for transactional email delivery.
 */
@RestController
@Profile({"server", "desktop"})
@RequestMapping("/data/auth/admin/api/email-queue")
public class EmailDeliveryAdminController {

    // Supplies the status object; the controller adds nothing to it.
    private final EmailDeliveryQueueStatusService statusService;

    public EmailDeliveryAdminController(EmailDeliveryQueueStatusService statusService) {
        this.statusService = statusService;
    }

    /**
     * Current email queue status. Requests without the {@code claims}
     * request attribute are rejected — never serve business data on
     * absent auth.
     */
    @GetMapping("/status")
    public ResponseEntity<?> status(HttpServletRequest request) {
        // The attribute is cast to Claims without a type check, so any other object stored there
        // raises ClassCastException. An absent attribute gives null.
        Claims claims = (Claims) request.getAttribute("claims");
        if (claims == null) {
            return ResponseEntity.status(401)
                    .body(new ApiErrorResponse(false, "Admin authentication required", "ERR_UNAUTHORIZED"));
        }
        return ResponseEntity.ok(statusService.status());
    }
}
