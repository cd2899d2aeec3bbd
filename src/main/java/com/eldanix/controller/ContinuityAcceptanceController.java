/*
 * Builds an acceptance report for a batch of meetings after several checks. The handler rejects
 * anonymous callers, caps the batch size, drops repeated ids while keeping their first-seen order,
 * and checks that the caller can view every meeting. Only then does it hand the list to the report
 * service. One inaccessible meeting fails the whole request with 403, so the service never
 * receives a partially permitted list.
 */
package com.eldanix.controller;

import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.VideoStatusService;
import com.eldanix.service.projectcontinuity.acceptance.ContinuityAcceptanceReport;
import com.eldanix.service.projectcontinuity.acceptance.ContinuityAcceptanceReportService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Приёмка V2: «что система насчитала по встречам и где промолчала».
 *
 * <p>Отчёт строится из уже сохранённого по встречам; контроллер лишь
 * проверяет доступ и передаёт список встреч сервису.
 *
 * <p>Здесь нет {@code @Profile}: отчёт доступен и на настольном бандле.
 */
@RestController
@RequestMapping("/v1/continuity")
@RequiredArgsConstructor
public class ContinuityAcceptanceController {

    /** Сколько встреч принимается за один запрос. */
    private static final int MAX_MEETINGS = 25;

    /**
     * Builds the report from the meeting ids; this controller adds only the gatekeeping in front
     * of it.
     */
    private final ContinuityAcceptanceReportService reportService;
    /**
     * Answers the per-meeting visibility question for the calling user.
     */
    private final VideoStatusService videoStatusService;

    @GetMapping("/acceptance-report")
    @Operation(
        summary = "Приёмка: что система насчитала по встречам и где промолчала",
        description = "Разбор V2, каждая стадия непрерывности с причиной молчания словами, "
            + "происхождение сохранённого и контрольные инварианты. Ничего не пересчитывает и не зовёт модель."
    )
    public ResponseEntity<?> acceptanceReport(
        @RequestParam(name = "videoIds", required = false) List<UUID> videoIds,
        @CurrentUser UserPrincipal currentUser
    ) {
        // No @PreAuthorize guards this handler, so this null check is the gate that rejects an
        // unauthenticated caller before currentUser.getId() is used below.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(new ApiErrorResponse(false, "Authentication required", "ERR_UNAUTHORIZED"));
        }
        // A missing videoIds parameter becomes an empty list, which passes the cap and the access
        // loop and reaches the service with zero ids.
        List<UUID> requested = videoIds == null ? List.of() : videoIds;
        // The cap is applied to the raw list before duplicates are removed. For example, 26 copies
        // of one id are rejected even though they would collapse to a single meeting.
        if (requested.size() > MAX_MEETINGS) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ApiErrorResponse(
                false, "За раз принимается не больше " + MAX_MEETINGS + " встреч", "ERR_TOO_MANY_MEETINGS"));
        }
        // Чужую встречу не разбираем: каждая должна быть доступна пользователю.
        List<UUID> unique = new ArrayList<>(new LinkedHashSet<>(requested));
        // Stops at the first meeting the user cannot view and names that id in the message; later
        // ids are not checked.
        for (UUID videoId : unique) {
            if (!videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "Нет доступа к встрече " + videoId, "ERR_FORBIDDEN"));
            }
        }
        // The service receives each id once, in the order it first appeared in the request.
        ContinuityAcceptanceReport report = reportService.forVideos(unique);
        return ResponseEntity.ok(report);
    }
}
