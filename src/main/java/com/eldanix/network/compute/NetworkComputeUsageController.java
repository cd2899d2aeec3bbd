/*
 * Exposes a single GET that checks admin credentials through NetworkAdminGuard before building
 * anything. It then hands the days window to NetworkComputeUsageService.report and returns that
 * result unchanged as the response body.
 */
package com.eldanix.network.compute;

import com.eldanix.network.NetworkAdminGuard;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reports how much work this installation has done for neighbouring nodes.
 * Requires admin credentials.
 */
@RestController
@RequestMapping("/v1/network/compute/usage")
@RequiredArgsConstructor
@Tag(name = "Network compute", description = "Work borrowed by a neighbouring installation")
public class NetworkComputeUsageController {

    private final NetworkComputeUsageService usageService;
    private final NetworkAdminGuard adminGuard;

    /**
     * days falls back to 30 when omitted and is passed on as given, with no range check here.
     */
    @GetMapping
    @Operation(summary = "How much work this installation has done for each neighbouring node")
    public ResponseEntity<?> usage(
            @RequestParam(value = "days", required = false, defaultValue = "30") int days,
            HttpServletRequest request
    ) {
        // A non-admin request gets 401 with a one-entry JSON error map, and the report is never
        // generated.
        if (!adminGuard.isAdmin(request)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "admin credentials required"));
        }
        return ResponseEntity.ok(usageService.report(days));
    }
}
