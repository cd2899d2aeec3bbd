/*
 * Exposes two HTTP endpoints over the job service: a multipart POST that passes the media, the
 * kind of work, and an optional language and request key to the service, and a GET that reports on
 * one job by id. Both endpoints take the caller's token from the request headers through bearer
 * and leave the access decision to the service. The exception handlers here turn the service's
 * refusals into status codes, and every refusal has the same body shape, {"error": Failure}, which
 * refusal builds.
 */
package com.eldanix.network.compute;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The endpoints a neighbouring installation uses to submit media for this one
 * to work on, then to ask how it is getting on.
 * <p>
 * Submission is refused unless compute sharing is switched on here; whether a
 * request is accepted then depends on the token it presents.
 */
@RestController
@RequestMapping("/v1/network/compute/jobs")
@RequiredArgsConstructor
@Tag(name = "Network compute", description = "Work borrowed by a neighbouring installation")
public class NetworkComputeJobController {

    private static final Logger log = LoggerFactory.getLogger(NetworkComputeJobController.class);

    private final NetworkComputeJobService jobService;

    /**
     * Whether this installation accepts new work from other nodes at all.
     * Default off.
     */
    @Value("${network.compute.enabled:false}")
    private boolean enabled;

    @PostMapping(consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Operation(summary = "Submit media for computation and receive a job id")
    public ResponseEntity<?> submit(
            @RequestParam("media") MultipartFile media,
            @RequestParam("kind") String kind,
            @RequestParam(value = "language", required = false) String language,
            @RequestParam(value = "requestKey", required = false) String requestKey,
            HttpServletRequest request) throws IOException {
        // The switch is checked before the media bytes are copied or any token is looked at. A
        // disabled installation therefore answers 503, not retryable, whatever the request holds.
        if (!enabled) {
            return refusal(HttpStatus.SERVICE_UNAVAILABLE, "COMPUTE_DISABLED",
                    "This installation is not lending computing power at the moment", false);
        }
        // The service also checks the media against its configured maximum size.
        ComputeJobDtos.Accepted accepted = jobService.accept(
                bearer(request), kind, requestKey, language,
                media.getBytes(), media.getOriginalFilename(), media.getContentType());
        // The answer is 202, not 200, because the work has only been queued. The caller polls the
        // GET endpoint with the returned job id.
        return ResponseEntity.accepted().body(accepted);
    }

    @GetMapping("/{jobId}")
    @Operation(summary = "Ask how a job is getting on and collect the meeting model")
    public ResponseEntity<?> status(@PathVariable UUID jobId, HttpServletRequest request) {
        // The service throws the same not-found exception for an unknown id and for a job that
        // belongs to another node, so both become the same 404.
        return ResponseEntity.ok(jobService.status(bearer(request), jobId));
    }

    // ------------------------------------------------------------------
    // Authentication and the usual refusal shapes
    // ------------------------------------------------------------------

    private static String bearer(HttpServletRequest request) {
        // Prefer the dedicated node token header; fall back to the
        // Authorization header, with or without a "Bearer " prefix.
        String node = request.getHeader("X-Node-Token");
        // A blank X-Node-Token counts as absent, so the Authorization header is still tried.
        if (node != null && !node.isBlank()) {
            return node.trim();
        }
        String header = request.getHeader("Authorization");
        if (header == null || header.isBlank()) {
            // A missing token is passed on as null, and the service decides the refusal.
            return null;
        }
        String trimmed = header.trim();
        // The prefix match ignores case. For example, "bearer  abc " trims to "bearer  abc", the
        // text after the seven prefix characters is " abc", and trimming gives "abc". A header
        // without the prefix is returned whole.
        return trimmed.regionMatches(true, 0, "Bearer ", 0, 7)
                ? trimmed.substring(7).trim() : trimmed;
    }

    @ExceptionHandler(ComputeAccessDeniedException.class)
    public ResponseEntity<?> onDenied(ComputeAccessDeniedException e) {
        // The body carries the code held by the exception, such as LIMIT_EXCEEDED, so a caller can
        // tell which rule refused it.
        return refusal(HttpStatus.FORBIDDEN, e.getCode(), e.getMessage(), false);
    }

    @ExceptionHandler(NetworkComputeJobService.NoSuchJobException.class)
    public ResponseEntity<?> onMissing(NetworkComputeJobService.NoSuchJobException e) {
        return refusal(HttpStatus.NOT_FOUND, "NO_SUCH_JOB", e.getMessage(), false);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<?> onBadRequest(IllegalArgumentException e) {
        // This covers service rejections such as an unknown kind, or media that is empty or too
        // large. Their messages are returned as they are.
        return refusal(HttpStatus.BAD_REQUEST, "BAD_REQUEST", e.getMessage(), false);
    }

    @ExceptionHandler(IOException.class)
    public ResponseEntity<?> onStorage(IOException e) {
        log.warn("Could not store borrowed media. errorType={}", e.getClass().getSimpleName());
        // This is the only handler here that marks its refusal as retryable.
        return refusal(HttpStatus.SERVICE_UNAVAILABLE, "STORAGE_UNAVAILABLE",
                "This installation could not store the media just now", true);
    }

    /**
     * The retryable flag is part of the body so a calling node can decide whether to submit again.
     */
    private static ResponseEntity<?> refusal(HttpStatus status, String code, String message,
                                             boolean retryable) {
        return ResponseEntity.status(status)
                .body(Map.of("error", new ComputeJobDtos.Failure(code, message, retryable)));
    }
}
