/*
 * Exposes podcast generation, job polling, and per-page podcast lookup and deletion, plus fixed
 * voice metadata, under both /api/podcast and /v1/podcast. The bean exists only when
 * podcast.enabled is true. Each user-bound endpoint passes the current principal and request data
 * to PodcastService and turns the service's exceptions into statuses: IllegalAccessException to
 * 403, IllegalArgumentException to 400, NoSuchElementException to 404 where it is caught, and
 * anything else to a 500 with a fixed message. Generation returns a job that the client then polls
 * by job id.
 */
package com.eldanix.controller;

import com.eldanix.payload.podcast.ErrorResponse;
import com.eldanix.payload.podcast.GenerateRequest;
import com.eldanix.payload.podcast.JobResponse;
import com.eldanix.payload.podcast.PodcastResponse;
import com.eldanix.payload.podcast.VoiceConfig;
import com.eldanix.payload.podcast.VoicesResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.podcast.PodcastService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({"/api/podcast", "/v1/podcast"})
@RequiredArgsConstructor
@ConditionalOnProperty(name = "podcast.enabled", havingValue = "true", matchIfMissing = false)
public class PodcastController {

    // This is the only dependency; Lombok's RequiredArgsConstructor generates the constructor
    // Spring uses to inject it.
    private final PodcastService podcastService;

    /**
     * POST /api/podcast/generate
     * Generate a podcast for a page
     */
    @PostMapping("/generate")
    public ResponseEntity<?> generate(
            @Valid @RequestBody GenerateRequest request,
            @CurrentUser UserPrincipal principal) {
        
        // Every IllegalStateException from generate is treated as the limit case: a 403 carrying
        // the service's message and the PODCAST_LIMIT_EXCEEDED code.
        try {
            JobResponse job = podcastService.generate(principal, request);
            return ResponseEntity.ok(job);
        } catch (IllegalStateException e) {
            // Podcast limit exceeded - return 403 with specific message
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ErrorResponse(e.getMessage(), "PODCAST_LIMIT_EXCEEDED"));
        } catch (IllegalAccessException e) {
            // Access refusals pass the service's message to the client but carry no code.
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (Exception e) {
            // Any other failure is replaced by a fixed message, so exception details are not
            // returned in the body.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ErrorResponse("Failed to generate podcast", null));
        }
    }

    /**
     * GET /api/podcast/jobs/{jobId}
     * Get job status
     */
    @GetMapping("/jobs/{jobId}")
    public ResponseEntity<?> getJobStatus(
            @PathVariable UUID jobId,
            @CurrentUser UserPrincipal principal) {
        
        // The service receives the principal along with the job id; a NoSuchElementException
        // becomes a 404 with a fixed message rather than the service's text.
        try {
            JobResponse job = podcastService.getJob(principal, jobId);
            return ResponseEntity.ok(job);
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ErrorResponse("Job not found", null));
        } catch (IllegalAccessException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ErrorResponse("Failed to get job status", null));
        }
    }

    /**
     * GET /api/podcast/pages/{pageId}
     * Get podcast for a page
     */
    @GetMapping("/pages/{pageId}")
    public ResponseEntity<?> getPagePodcast(
            @PathVariable UUID pageId,
            @CurrentUser UserPrincipal principal) {
        
        try {
            PodcastResponse podcast = podcastService.getPagePodcast(principal, pageId);
            // In this method a null result, not an exception, signals a page without a podcast; a
            // NoSuchElementException from this call has no clause of its own and reaches the 500
            // branch.
            if (podcast == null) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ErrorResponse("Podcast not found", null));
            }
            return ResponseEntity.ok(podcast);
        } catch (IllegalAccessException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ErrorResponse("Failed to get podcast", null));
        }
    }

    /**
     * DELETE /api/podcast/pages/{pageId}
     * Delete podcast for a page
     */
    @DeleteMapping("/pages/{pageId}")
    public ResponseEntity<?> deletePodcast(
            @PathVariable UUID pageId,
            @CurrentUser UserPrincipal principal) {
        
        try {
            podcastService.deletePagePodcast(principal, pageId);
            // On success the body is a small map with success set to true; here, unlike
            // getPagePodcast, a missing podcast arrives as NoSuchElementException.
            return ResponseEntity.ok(Map.of("success", true));
        } catch (NoSuchElementException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ErrorResponse("Podcast not found", null));
        } catch (IllegalAccessException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(new ErrorResponse(e.getMessage(), null));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ErrorResponse("Failed to delete podcast", null));
        }
    }

    /**
     * GET /api/podcast/voices
     * Get list of available voices
     */
    @GetMapping("/voices")
    public ResponseEntity<?> voices() {
        // This data is static: the six voice names and the two defaults are built in code on each
        // call, with no service or user involved.
        return ResponseEntity.ok(new VoicesResponse(
            List.of("alloy", "echo", "fable", "onyx", "nova", "shimmer"),
            new VoicesResponse.Defaults("nova", "onyx")
        ));
    }

    /**
     * GET /api/podcast/config
     * Get voice configuration
     */
    @GetMapping("/config")
    public ResponseEntity<?> config() {
        // Returns a newly constructed VoiceConfig, so its default field values are the whole
        // response body.
        return ResponseEntity.ok(new VoiceConfig());
    }
}
