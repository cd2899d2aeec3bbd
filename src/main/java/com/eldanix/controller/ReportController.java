package com.eldanix.controller;

import com.eldanix.config.RateLimiter;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Report;
import com.eldanix.payload.request.CreateReportRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.CreateReportResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.ReportService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST endpoint for filing a report/complaint.
 *
 * Design notes (endpoint is used by both anonymous visitors and authenticated users).
 *   - Accepts JSON payloads that follow the CreateReportRequest DTO.
 *   - Extracts client IP / User-Agent and passes them on with the report.
 *   - Uses RateLimiter to protect against spam from the same IP.
 *   - Any unexpected error is logged and surfaced as HTTP 500.
 */
@RestController
@AllArgsConstructor
@RequestMapping("/v1/reports")
@Tag(name = "Reports", description = "User reports / complaints")
public class ReportController {

    private final ReportService reportService;
    private final LoggingService loggingService;

    /* Allow at most 5 report submissions per 10 minutes per IP to blunt spam/abuse */

    private final RateLimiter reportsRateLimiter = new RateLimiter(5, 600); // 5 / 10min

    @PostMapping
    @Operation(summary = "Create a report")
    public ResponseEntity<Object> createReport(
            @Valid @RequestBody CreateReportRequest requestBody,
            HttpServletRequest request,
            @CurrentUser UserPrincipal currentUser) {
        try {
            // The limiter is a field of this bean, so its state belongs to this controller alone.
            // The "reports:" prefix keeps its keys apart from other uses of the same IP.
            String ip = reportsRateLimiter.getClientIp(request);
            if (reportsRateLimiter.isRateLimited("reports:" + ip)) {
                return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(new ApiErrorResponse(false, "Rate limit exceeded", "ERR888"));
            }

            String userAgent = request.getHeader("User-Agent");
            // Anonymous reports are accepted and stored with a null user id.
            UUID userId = (currentUser != null) ? currentUser.getId() : null;

            Report saved = reportService.createReport(requestBody, ip, userAgent, userId);
            // getStatus() must not be null, or name() throws and the catch-all turns it into a
            // 500.
            var response = new CreateReportResponse(saved.getId(), saved.getStatus().name(), saved.getCreatedAt());
            return ResponseEntity.status(HttpStatus.CREATED).body(response);
        } catch (IllegalArgumentException iae) {
            // The exception message goes back to the client verbatim.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ApiErrorResponse(false, iae.getMessage(), "ERR_VALIDATION"));
        } catch (NoSuchElementException nse) {
            // The message is fixed on purpose, so no detail from NoSuchElementException leaks.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(false, "Target not found", "ERR_NOT_FOUND"));
        } catch (Exception ex) {
            // Anything else, including errors from the rate limiter itself, is logged and answered
            // with a generic 500.
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(false, "Server error", "ERR_INTERNAL_SERVER"));
        }
    }
}
