/*
 * Exposes the links between a meeting video and projects: a GET lists them and a PATCH records a
 * reviewer's decision on one link. Each link is gated by the caller's rights on its own project:
 * VIEW for it to appear in the list, EDIT for it to be reviewed. Links with no project are skipped
 * when listing and refused when reviewing. Both endpoints render links through describe, so list
 * rows and the review response share one shape.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.projectcontinuity.MeetingProjectLink;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.projectcontinuity.MeetingProjectLinkRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.domain.MeetingProjectLinkStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/meetings/{videoId}/project-links")
@RequiredArgsConstructor
public class MeetingProjectLinkController {

    private final MeetingProjectLinkRepository linkRepository;
    private final AccessManager accessManager;

    @GetMapping
    public ResponseEntity<?> list(@CurrentUser UserPrincipal user, @PathVariable UUID videoId) {
        // A link the caller cannot view is dropped from the list rather than turning the whole
        // request into a 403, so such a caller gets a shorter or empty list.
        List<Map<String, Object>> out = new ArrayList<>();
        for (MeetingProjectLink l : linkRepository.findByVideoId(videoId)) {
            if (l.getProjectId() == null
                    || !accessManager.hasPermission(user.getId().toString(), l.getProjectId(), AccessRight.VIEW)) {
                continue;
            }
            out.add(describe(l));
        }
        return ResponseEntity.ok(out);
    }

    /** Records a review decision on a link; the decision cannot be PROPOSED. */
    @PatchMapping("/{linkId}")
    public ResponseEntity<?> review(@CurrentUser UserPrincipal user,
            @PathVariable UUID videoId, @PathVariable UUID linkId,
            @RequestBody Map<String, String> body) {
        // The link is fetched by linkId alone; an unknown id falls through to the 404 that
        // orElseGet builds.
        return linkRepository.findById(linkId).<ResponseEntity<?>>map(l -> {
            UUID projectId = l.getProjectId();
            // Reviewing needs EDIT on the link's project, stricter than the VIEW used for listing;
            // a link with no project gets 403 for everyone.
            if (projectId == null || !accessManager.hasPermission(
                    user.getId().toString(), projectId, AccessRight.EDIT)) {
                return ResponseEntity.status(403)
                        .body(new ApiErrorResponse(false, "Нет прав менять этот проект", "ERR_NO_PROJECT_EDIT"));
            }
            MeetingProjectLinkStatus decision;
            try {
                // String.valueOf turns a missing status into the text "null", so valueOf throws
                // and the catch turns both an absent and an unknown value into 400
                // ERR_LINK_STATUS; matching against the constant names is exact and
                // case-sensitive.
                decision = MeetingProjectLinkStatus.valueOf(String.valueOf(body.get("status")));
            } catch (Exception e) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Неизвестное решение: " + body.get("status"), "ERR_LINK_STATUS"));
            }
            // PROPOSED is refused so that a decided link cannot be put back into the undecided
            // state through this endpoint.
            if (decision == MeetingProjectLinkStatus.PROPOSED) {
                return ResponseEntity.badRequest()
                        .body(new ApiErrorResponse(false, "Решение нельзя отменить в «предложено»", "ERR_LINK_STATUS"));
            }
            // The status is stored as the enum name, and the reviewer and both timestamps are set
            // on every decision, so a later decision overwrites the earlier reviewer.
            l.setLinkStatus(decision.name());
            l.setReviewedBy(user.getId());
            l.setReviewedAt(new java.util.Date());
            l.setUpdatedAt(new java.util.Date());
            // The entity returned by save is the one described, so the response reflects what was
            // persisted.
            return ResponseEntity.ok(describe(linkRepository.save(l)));
        }).orElseGet(() -> ResponseEntity.status(404)
                .body(new ApiErrorResponse(false, "Связь не найдена", "ERR_LINK_NOT_FOUND")));
    }

    /**
     * Builds one output row in a fixed key order; the link's source type is exposed under the key
     * provenance.
     */
    private static Map<String, Object> describe(MeetingProjectLink l) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", l.getId());
        row.put("projectId", l.getProjectId());
        row.put("primaryRole", l.getPrimaryRole());
        row.put("strength", l.getStrength());
        row.put("status", l.getLinkStatus());
        row.put("reason", l.getReason());
        row.put("relevanceScore", l.getRelevanceScore());
        row.put("provenance", l.getSourceType());
        return row;
    }
}
