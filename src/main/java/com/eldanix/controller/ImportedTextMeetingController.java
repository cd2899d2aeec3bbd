/*
 * Creates a meeting from a ready text transcript for the signed-in user. The handler checks the
 * caller and body, then parses the date and parent type. It asks
 * ImportedTextMeetingService.createShell for the meeting and then picks one of three replies: an
 * immediate 200 for a complete duplicate, a synchronous materialize with a 200 for small
 * transcripts, or a 202 after handing materialize to a background executor. Service failures carry
 * a code that statusOf maps to an HTTP status.
 */
package com.eldanix.controller;

import com.eldanix.model.ParentType;
import com.eldanix.payload.request.ImportMeetingFromTextRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.meetingimport.ImportedTextMeetingService;
import com.eldanix.service.meetingimport.MeetingImportException;
import com.eldanix.service.meetingimport.TextTranscriptParser;

import io.swagger.v3.oas.annotations.Operation;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.TaskExecutor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Заводит встречу из готовой текстовой расшифровки.
 */
@Slf4j
@RestController
@RequestMapping("/v1/meetings")
public class ImportedTextMeetingController {

    /** Выше порога материализация выполняется в фоне. */
    static final int SYNCHRONOUS_REPLY_LIMIT = 300;

    /**
     * Builds the meeting shell and later writes its transcript through materialize.
     */
    private final ImportedTextMeetingService importService;
    /**
     * The executor is the bean qualified as videoAiAutogenExecutor; it runs materialize for
     * transcripts above SYNCHRONOUS_REPLY_LIMIT off the request thread.
     */
    private final TaskExecutor executor;

    public ImportedTextMeetingController(ImportedTextMeetingService importService,
                                         @Qualifier("videoAiAutogenExecutor") TaskExecutor executor) {
        this.importService = importService;
        this.executor = executor;
    }

    @PostMapping("/import-from-text")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Завести встречу из текста расшифровки",
            description = "Создаёт встречу без медиа и готовую каноническую расшифровку из текста "
                    + "«Имя: реплика». Возвращает videoId, по которому запускается обычный разбор V2.")
    public ResponseEntity<?> importFromText(@RequestBody ImportMeetingFromTextRequest request,
                                            @CurrentUser UserPrincipal currentUser) {
        // PreAuthorize already demands authentication, and this check still answers a missing
        // principal with a 401 JSON error instead of a null dereference.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ApiErrorResponse(false, "Требуется вход", "ERR_UNAUTHORIZED"));
        }
        if (request == null) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false, "Пустое тело запроса", "ERR_BAD_REQUEST"));
        }
        // Stays null when the request's occurredAt is missing or blank.
        Instant occurredAt;
        try {
            occurredAt = parseOccurredAt(request.occurredAt());
        } catch (DateTimeParseException e) {
            return ResponseEntity.badRequest()
                    .body(new ApiErrorResponse(false,
                            "Не разобрать дату встречи: ожидается 2026-08-04 или 2026-08-04T10:00:00Z",
                            "ERR_BAD_DATE"));
        }

        final ImportedTextMeetingService.ImportedMeeting meeting;
        // parentType() can throw MeetingImportException with code ERR_BAD_PARENT_TYPE, and it runs
        // inside this try, so an unknown parent type is answered through statusOf as a 400.
        try {
            meeting = importService.createShell(currentUser.getId(),
                    new ImportedTextMeetingService.ImportCommand(
                            request.title(),
                            occurredAt,
                            request.language(),
                            request.transcript(),
                            replies(request),
                            request.parentId(),
                            parentType(request.parentType())));
        } catch (MeetingImportException e) {
            return ResponseEntity.status(statusOf(e.getCode()))
                    .body(new ApiErrorResponse(false, e.getMessage(), e.getCode()));
        }

        // A duplicate that is already complete needs no materialize, so the reply carries no
        // revision id and is not pending.
        if (meeting.duplicate() && meeting.complete()) {
            return ResponseEntity.ok(body(meeting, null, true, false));
        }
        // The limit is inclusive: 300 segments are written synchronously and answered with 200
        // plus the revision id from materialize, while 301 go to the background with a 202.
        if (meeting.segmentCount() <= SYNCHRONOUS_REPLY_LIMIT) {
            // This call sits outside the try, so an exception from materialize is not turned into
            // an ApiErrorResponse here.
            return ResponseEntity.ok(body(meeting, importService.materialize(meeting), meeting.duplicate(), false));
        }
        // meeting is a final local, so the task can capture it after the request returns.
        executor.execute(() -> {
            try {
                importService.materialize(meeting);
            } catch (Exception e) {
                // Ответ уже отдан клиенту, поэтому ошибку только логируем.
                log.warn("Не удалось дописать расшифровку импортированной встречи. videoId={} причина={}",
                        meeting.videoId(), e.toString());
            }
        });
        // The 202 reply sets transcriptPending to true and transcriptRevisionId to null, because
        // the revision does not exist yet.
        return ResponseEntity.accepted().body(body(meeting, null, meeting.duplicate(), true));
    }

    /**
     * Builds the JSON reply. A LinkedHashMap keeps the keys in insertion order.
     * transcriptRevisionId is null whenever revisionId is. analysisUrl is built from the videoId
     * and points at the V2 rebuild endpoint.
     */
    private static Map<String, Object> body(ImportedTextMeetingService.ImportedMeeting meeting,
                                            java.util.UUID revisionId,
                                            boolean duplicate,
                                            boolean pending) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("videoId", meeting.videoId());
        body.put("sourceAttachmentId", meeting.sourceAttachmentId());
        body.put("segmentCount", meeting.segmentCount());
        body.put("duplicate", duplicate);
        body.put("transcriptPending", pending);
        body.put("transcriptRevisionId", revisionId);
        body.put("source", "imported-text");
        body.put("analysisUrl", "/v1/videos/" + meeting.videoId() + "/meeting-analysis-v2/rebuild");
        return body;
    }

    /**
     * Returns null rather than an empty list when no replies are sent. Null entries are skipped,
     * so a list of only nulls yields an empty list.
     */
    private static List<TextTranscriptParser.SpokenLine> replies(ImportMeetingFromTextRequest request) {
        if (request.replies() == null || request.replies().isEmpty()) {
            return null;
        }
        List<TextTranscriptParser.SpokenLine> lines = new ArrayList<>(request.replies().size());
        for (ImportMeetingFromTextRequest.Reply reply : request.replies()) {
            if (reply != null) {
                lines.add(new TextTranscriptParser.SpokenLine(reply.speaker(), reply.text()));
            }
        }
        return lines;
    }

    /**
     * Принимает полный ISO-8601 момент или дату ("2026-08-04");
     * дата трактуется как начало дня по UTC.
     */
    static Instant parseOccurredAt(String raw) {
        // A null or blank value means no date and yields null.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String value = raw.trim();
        try {
            // A full instant is tried first. If it fails, a bare date is read and taken as
            // midnight UTC of that day. If the date form also fails, its DateTimeParseException
            // reaches importFromText, which answers ERR_BAD_DATE.
            return Instant.parse(value);
        } catch (DateTimeParseException notAnInstant) {
            return LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant();
        }
    }

    private static ParentType parentType(String raw) {
        // A missing parent type yields null instead of an error.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // The value is trimmed and upper-cased so that case and surrounding spaces do not
            // matter; Locale.ROOT keeps the upper-casing independent of the server locale.
            return ParentType.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new MeetingImportException("ERR_BAD_PARENT_TYPE",
                    "Неизвестный parentType: " + raw);
        }
    }

    private static HttpStatus statusOf(String code) {
        // Codes not listed here, such as ERR_BAD_PARENT_TYPE, fall through to 400 Bad Request.
        return switch (code) {
            case "ERR_FORBIDDEN" -> HttpStatus.FORBIDDEN;
            case "ERR_UNAUTHORIZED" -> HttpStatus.UNAUTHORIZED;
            case "ERR_IMPORT_CONFLICT" -> HttpStatus.CONFLICT;
            default -> HttpStatus.BAD_REQUEST;
        };
    }
}
