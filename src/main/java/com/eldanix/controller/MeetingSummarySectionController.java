/*
 * Stores manual edits to single sections of a meeting's generated summary, keyed by video and
 * lowercase section name. GET lists every edit for a video to anyone who can view it, and adds a
 * mayEdit flag. PUT and DELETE first pass guard, which checks login, a known section name, view
 * access and the rebuild permission, in that order. PUT creates or patches one row and stamps the
 * editor, and DELETE removes the row. Responses are built by asDto, which reads items back through
 * MeetingSummaryItems.
 */
package com.eldanix.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.meetingsummary.MeetingSummaryOverride;
import com.eldanix.repository.meetingsummary.MeetingSummaryOverrideRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingArtifactsService;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.meetingsummary.MeetingSummaryItems;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Правка раздела итогов встречи: {@code
 * /v1/videos/{videoId}/summary-sections/{section}}.
 *
 * <p>Разделы: overview, topics, decisions, actions, highlights, notes.
 *
 * <p><b>Право</b> на правку проверяет
 * {@link MeetingArtifactsService#mayRebuildMeetingSummaryPage}.
 *
 * <p><b>Неизвестный раздел — 400.</b>
 */
@RestController
@RequestMapping("/v1/videos/{videoId}/summary-sections")
@RequiredArgsConstructor
public class MeetingSummarySectionController {

    /**
     * Allowed section keys, all lowercase. guard lowercases the path segment with Locale.ROOT
     * before the lookup, so "Topics" passes and is stored as "topics".
     */
    private static final Set<String> SECTIONS =
            Set.of("overview", "topics", "decisions", "actions",
                    "highlights", "notes");

    private final MeetingSummaryOverrideRepository overrideRepository;
    private final VideoStatusService videoStatusService;
    private final MeetingArtifactsService meetingArtifactsService;
    /**
     * Passed to MeetingSummaryItems.normalize when PUT parses items. The static asDto cannot reach
     * this instance field, so it uses MAPPER instead.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** Все правки одной встречи. */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Правки в итогах встречи")
    public ResponseEntity<?> list(@PathVariable UUID videoId,
                                  @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Listing needs neither a section check nor edit permission, and every stored edit for the
        // video is returned whatever its section.
        var sections = overrideRepository.findByVideoId(videoId).stream()
                .map(MeetingSummarySectionController::asDto)
                .toList();
        // A viewer without edit rights still gets 200 with the sections, with mayEdit set to
        // false.
        return ResponseEntity.ok(Map.of(
                "sections", sections,
                // тот же критерий, что проверяет guard перед правкой
                "mayEdit", meetingArtifactsService.mayRebuildMeetingSummaryPage(
                        videoId, currentUser.getId())));
    }

    @PutMapping("/{section}")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Поправить раздел итогов",
            description = "Правка переживает пересборку: она поверх собранного, а не вместо него.")
    @Transactional
    public ResponseEntity<?> put(@PathVariable UUID videoId,
                                 @PathVariable String section,
                                 @RequestBody Map<String, Object> body,
                                 @CurrentUser UserPrincipal currentUser) {
        // A non-null result is the finished error response, and null means every check passed.
        ResponseEntity<?> denied = guard(videoId, section, currentUser);
        if (denied != null) return denied;
        // The stored key is always lowercase, so paths that differ only in case reach the same
        // row.
        String key = section.toLowerCase(Locale.ROOT);

        // There is one row per video and section. An existing edit is patched in place; otherwise
        // a new one is built here and saved only at the end.
        MeetingSummaryOverride override = overrideRepository
                .findByVideoIdAndSection(videoId, key)
                .orElseGet(() -> {
                    MeetingSummaryOverride fresh = new MeetingSummaryOverride();
                    fresh.setVideoId(videoId);
                    fresh.setSection(key);
                    return fresh;
                });

        // Only keys present in the body change the row, so a PUT with just items leaves hidden and
        // body as they were. Only a JSON boolean true hides the section; the string "true" or the
        // number 1 gives false.
        if (body.containsKey("hidden")) {
            override.setHidden(Boolean.TRUE.equals(body.get("hidden")));
        }
        // An explicit null clears the text, and any other value is stored through String.valueOf,
        // so 42 becomes "42".
        if (body.containsKey("body")) {
            Object payload = body.get("body");
            override.setBody(payload == null ? null : String.valueOf(payload));
        }
        if (body.containsKey("items")) {
            try {
                // normalize checks the shape of items against the section key and signals a bad
                // shape with IllegalArgumentException.
                override.setItems(MeetingSummaryItems.normalize(
                        key, body.get("items"), objectMapper));
            } catch (IllegalArgumentException badShape) {
                // Returning a 400 ends the method normally, which would otherwise let the
                // transaction commit. Marking it rollback-only keeps any hidden or body change
                // from this request out of the database.
                TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
                return ResponseEntity.badRequest().body(Map.of(
                        "code", "ERR_SECTION_ITEMS",
                        "message", badShape.getMessage()));
            }
        }
        // Stamped on every PUT that gets this far, even one whose body had none of the known keys,
        // so an empty body still creates or touches the row.
        override.setEditedBy(currentUser.getId());
        override.setEditedAt(new Date());

        return ResponseEntity.ok(asDto(overrideRepository.save(override)));
    }

    @DeleteMapping("/{section}")
    @PreAuthorize("isAuthenticated()")
    @Operation(
            summary = "Вернуть машинную версию раздела",
            description = "Правка снимается, и раздел снова показывает то, что собрала модель.")
    @Transactional
    public ResponseEntity<?> restore(@PathVariable UUID videoId,
                                     @PathVariable String section,
                                     @CurrentUser UserPrincipal currentUser) {
        ResponseEntity<?> denied = guard(videoId, section, currentUser);
        if (denied != null) return denied;
        // Deleting an edit that does not exist is not an error, and both cases answer 204, so
        // repeating the call changes nothing.
        overrideRepository.findByVideoIdAndSection(videoId, section.toLowerCase(Locale.ROOT))
                .ifPresent(overrideRepository::delete);
        return ResponseEntity.noContent().build();
    }

    /** Проверки — одни на PUT и DELETE. */
    private ResponseEntity<?> guard(UUID videoId, String section,
                                    UserPrincipal currentUser) {
        // Because the checks run in this order, an unknown section returns 400 before any access
        // check, and a viewer without rebuild rights gets 403 only at the last step.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // A null section maps to the empty string, which is not in SECTIONS, so it yields 400
        // rather than a NullPointerException.
        if (!SECTIONS.contains(section == null ? "" : section.toLowerCase(Locale.ROOT))) {
            return ResponseEntity.badRequest().body(Map.of(
                    "code", "ERR_UNKNOWN_SECTION",
                    "message", "Неизвестный раздел: " + section));
        }
        if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // править может тот, кому разрешено пересобирать страницу итогов
        if (!meetingArtifactsService.mayRebuildMeetingSummaryPage(
                videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        return null;
    }

    /**
     * Used by the static asDto to read stored items back, and is a separate instance from
     * objectMapper.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static Map<String, Object> asDto(MeetingSummaryOverride override) {
        // LinkedHashMap keeps the JSON field order stable. Unlike Map.of, it also accepts the null
        // body, editedBy and editedAt of a row that never set them.
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("section", override.getSection());
        dto.put("hidden", override.isHidden());
        dto.put("body", override.getBody());
        dto.put("items", MeetingSummaryItems.read(override.getItems(), MAPPER));
        // The editor id goes out as a string, and a missing id stays null.
        dto.put("editedBy",
                override.getEditedBy() == null ? null : override.getEditedBy().toString());
        dto.put("editedAt", override.getEditedAt());
        return dto;
    }
}
