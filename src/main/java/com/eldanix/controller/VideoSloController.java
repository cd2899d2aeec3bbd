/*
 * Serves per-video SLO metrics over REST: reading a video's metrics, recording a first-play
 * observation, and building a report over an optional epoch-second range. Both per-video endpoints
 * first load the video and require the caller to hold VIEW or EDIT on the video's parent through
 * AccessManager, and only then delegate to VideoSloMetricService. The report endpoint skips that
 * lookup and passes its bounds straight to the service.
 */
package com.eldanix.controller;

import com.eldanix.dto.video.VideoFirstPlayRequestDTO;
import com.eldanix.dto.video.VideoSloDTO;
import com.eldanix.dto.video.VideoSloReportDTO;
import com.eldanix.model.AccessRight;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.VideoSloMetricService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * SLO metrics endpoints for videos.
 */
@RestController
@RequestMapping("/v1/videos")
@RequiredArgsConstructor
public class VideoSloController {

    private final VideoSloMetricService sloMetricService;
    private final VideoAssetRepository videoRepo;
    private final AccessManager accessManager;

    @GetMapping("/{videoId}/slo")
    @PreAuthorize("isAuthenticated()")
    public VideoSloDTO get(@PathVariable UUID videoId,
                           @CurrentUser UserPrincipal currentUser) {
        // The access check runs before the service call, so an unknown or inaccessible video never
        // reaches the metrics service.
        assertView(videoId, currentUser.getId());
        return sloMetricService.get(videoId);
    }

    @PostMapping("/{videoId}/slo/first-play")
    @PreAuthorize("isAuthenticated()")
    public void firstPlay(@PathVariable UUID videoId,
                          @RequestBody(required = false) VideoFirstPlayRequestDTO req,
                          @CurrentUser UserPrincipal currentUser) {
        assertView(videoId, currentUser.getId());
        // The request body is optional, so a POST with no body is accepted, and only the path id
        // is handed to the service.
        sloMetricService.observeFirstPlay(videoId);
    }

    @GetMapping(value = "/slo/report")
    @PreAuthorize("isAuthenticated()")
    public VideoSloReportDTO report(@RequestParam(value = "from", required = false) Long fromEpochSec,
                                    @RequestParam(value = "to", required = false) Long toEpochSec) {
        // Either bound may be null when its query parameter is omitted; how a missing bound is
        // read is left to the service.
        return sloMetricService.report(fromEpochSec, toEpochSec);
    }

    /**
     * Throws IllegalArgumentException when no video has this id and SecurityException when the
     * user lacks access. Permission is checked against the video's parent id, not the video id,
     * with the user id passed as a string.
     */
    private void assertView(UUID videoId, UUID userId) {
        VideoAsset v = videoRepo.findById(videoId).orElseThrow(() -> new IllegalArgumentException("Video not found: " + videoId));
        // Holding EDIT is enough on its own, so the check fails only when both VIEW and EDIT are
        // denied.
        if (!accessManager.hasPermission(userId.toString(), v.getParentId(), com.eldanix.model.AccessRight.VIEW)
                && !accessManager.hasPermission(userId.toString(), v.getParentId(), com.eldanix.model.AccessRight.EDIT)) {
            throw new SecurityException("Access denied");
        }
    }
}
