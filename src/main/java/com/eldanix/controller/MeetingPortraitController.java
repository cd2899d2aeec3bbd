/*
 * Serves one authenticated POST that, given a recording id, checks that the caller may view the
 * recording's workspace, binds known participants to speakers when a binder exists, asks the
 * portrait service to extract portraits, and flattens the result into an ordered JSON map. The
 * portrait service, the recording repository and the workspace resolver are optional beans, so the
 * endpoint answers 501 when any of them is absent. A missing speaker binder only means zero bound
 * speakers. Checks run in a fixed order: availability, then existence (404), then access (403), so
 * an unknown id gets 404 even from a caller with no rights.
 */
package com.eldanix.controller;

import com.eldanix.model.AccessRight;
import com.eldanix.model.LiveKitRecording;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRecordingRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AccessManager;
import com.eldanix.service.MeetingParticipantSpeakerBinder;
import com.eldanix.service.MeetingWorkspaceResolver;
import com.eldanix.service.portrait.MeetingPortraitService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Portraits scan: extracts speaker portraits for a recording the caller can view.
 */
@RestController
@RequestMapping("/v1/meetings/portraits")
@Profile("!desktop")
@RequiredArgsConstructor
public class MeetingPortraitController {

    private final AccessManager accessManager;

    /**
     * With required = false the context starts without these beans and leaves the fields null,
     * which is why scan tests them before any use.
     */
    @Autowired(required = false)
    private MeetingPortraitService portraitService;
    @Autowired(required = false)
    private LiveKitRecordingRepository recordingRepository;
    @Autowired(required = false)
    private MeetingWorkspaceResolver workspaceResolver;
    @Autowired(required = false)
    private MeetingParticipantSpeakerBinder speakerBinder;

    @PostMapping("/scan")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<?> scan(@RequestParam UUID recordingId, @CurrentUser UserPrincipal currentUser) {
        // The speaker binder is left out of this test because a scan still works without it; the
        // binding step below falls back to zero.
        if (portraitService == null || recordingRepository == null || workspaceResolver == null) {
            return ResponseEntity.status(HttpStatus.NOT_IMPLEMENTED)
                    .body(new ApiErrorResponse(false, "Portraits are not available", "ERR_UNAVAILABLE"));
        }
        LiveKitRecording recording = recordingRepository.findById(recordingId).orElse(null);
        if (recording == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Meeting not found", "ERR_NOT_FOUND"));
        }
        // Access is judged on the workspace the resolver finds for the recording, and a null
        // workspace counts as forbidden rather than open.
        UUID workspaceId = workspaceResolver.resolve(recording);
        // The null test on currentUser comes first so getId is never reached on a missing
        // principal.
        if (currentUser == null || workspaceId == null
                || !accessManager.hasPermission(currentUser.getId().toString(), workspaceId, AccessRight.VIEW)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Forbidden", "ERR_FORBIDDEN"));
        }

        // Bind known participants before extracting portraits.
        int bound = speakerBinder == null ? 0 : speakerBinder.bindKnownParticipants(recording);

        // Extraction is keyed by the same recording id that was looked up above, and it runs only
        // after binding, as ordered above.
        MeetingPortraitService.Result r = portraitService.extract(recordingId);

        List<Map<String, Object>> portraits = new ArrayList<>();
        for (MeetingPortraitService.Portrait p : r.portraits()) {
            // LinkedHashMap keeps insertion order, so each portrait serialises with its fields in
            // the order written here.
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("personId", p.personId());
            item.put("displayName", p.displayName());
            item.put("attachmentId", p.attachmentId());
            item.put("url", p.url());
            item.put("tile", p.tile());
            item.put("score", p.score());
            item.put("origin", p.origin());
            portraits.add(item);
        }
        // The response carries the binder's count as speakersBound and the service's skipped list
        // under the key withoutPortrait, next to the service status and notes.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("status", r.status());
        out.put("workspaceId", workspaceId);
        out.put("speakersBound", bound);
        out.put("portraits", portraits);
        out.put("withoutPortrait", r.skipped());
        out.put("notes", r.notes());
        return ResponseEntity.ok(out);
    }
}
