/*
 * Builds ZIP archives of a user's selected attachments and folders, either streamed directly or by
 * way of a one-time link. Both endpoints share the same pre-checks: the raw entry count against
 * zipService.maxItems, strict id parsing in which any blank or malformed id rejects the whole
 * request, and an empty-selection check. The streaming path takes a concurrency slot from
 * zipService.acquire, raises the SQL budget, builds a plan and records an audit event per file. It
 * then hands a piped stream to a daemon writer thread that runs zipService.stream and releases the
 * slot. The ticket path only validates and plans before issuing a token for the raw selection.
 */
package com.eldanix.controller;

import com.eldanix.audit.AuditService;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbRequestSqlBudgetContext;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.DiskSelectionZipService;
import com.eldanix.service.DiskZipTicketService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Скачивание группы файлов и папок Диска одним ZIP.
 *
 * Ответ стримится: архив пишется в поток на лету, промежуточный файл не создаётся. Лимиты
 * объёма/числа файлов/глубины проверяются до старта потока, число одновременных архивов ограничено.
 */
@RestController
@RequestMapping("/v1/disk/download")
@Tag(name = "Disk", description = "Пакетные действия над содержимым Диска")
@RequiredArgsConstructor
public class DiskZipController {

    /**
     * Required collaborators, set by the Lombok constructor; the two optional beans below use
     * field injection instead.
     */
    private final DiskSelectionZipService zipService;
    private final LoggingService loggingService;
    /**
     * Учёт скачиваний файлов, вошедших в архив. Необязательный бин: без него архив всё равно
     * отдаётся.
     */
    @Autowired(required = false)
    private AuditService auditService;
    /**
     * Одноразовые ссылки на ZIP. Выпуск предпроверяет выделение теми же отказами (400/404/413),
     * что и поточная выдача. Необязательный бин: без него выпуск ссылки отдаёт 404, поточный /zip
     * не меняется.
     */
    @Autowired(required = false)
    private DiskZipTicketService ticketService;

    /**
     * Every component may be null; ids arrive as strings and are parsed strictly, and name is
     * passed to zipService.plan, which supplies the archive name.
     */
    public record ZipRequest(List<String> fileIds, List<String> folderIds, String name) {}

    /**
     * Package-private, so same-package code can set or replace the optional bean that field
     * injection may leave null.
     */
    void setTicketService(DiskZipTicketService ticketService) {
        this.ticketService = ticketService;
    }

    void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @PostMapping("/zip")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Download selected disk files and folders as one ZIP",
            description = "Streams a ZIP of the selected attachments and folders (recursively). "
                    + "Per-item access checks; inaccessible items are skipped. "
                    + "Limits on item count, file count, folder count, depth and total size are "
                    + "checked before streaming starts.")
    public ResponseEntity<Object> downloadZip(@RequestBody(required = false) ZipRequest request,
                                              @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                              HttpServletRequest httpRequest) {
        // The streaming path is shared with callers that already hold a user id.
        return streamSelection(currentUser.getId(), request, httpRequest);
    }

    @PostMapping("/zip-ticket")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "One-time link for the selection ZIP (browser downloads it natively)",
            description = "Same body and the same refusals as POST /v1/disk/download/zip (400, 404, "
                    + "413), checked before the link is issued. Returns {ticket, url, expiresInSec}; "
                    + "GET url streams the ZIP once, without an Authorization header.")
    public ResponseEntity<Object> zipTicket(@RequestBody(required = false) ZipRequest request,
                                             @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // Without the ticket bean the endpoint answers 404 before looking at the body.
        if (ticketService == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Not available on this node", "ERR_NOT_FOUND"));
        }
        // Same count, id and empty checks as streaming, without taking a concurrency slot.
        ResponseEntity<Object> refused = refuseBadSelection(request);
        if (refused != null) {
            return refused;
        }
        UUID userId = currentUser.getId();
        try {
            // The budget is raised before plan runs its queries, as on the streaming path.
            DbRequestSqlBudgetContext.raiseLimitForExpensiveOperation(zipService.queryBudget());
            // request is non-null here, because refuseBadSelection answers ERR_EMPTY_BATCH for a
            // null body; the ids have already passed parsing there.
            DiskSelectionZipService.Plan plan = zipService.plan(userId,
                    parseIds(request.fileIds()), parseIds(request.folderIds()), request.name());
            // A plan with no entries, for example when nothing selected is accessible, gives the
            // same 404 as the streaming path.
            if (plan.entries().isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(
                        false, "Nothing to download", "ERR_ITEM_NOT_FOUND"));
            }
        } catch (DiskSelectionZipService.LimitExceededException limit) {
            return tooLarge(limit.code(), limit.limit());
        }
        // The selection is stored as the raw string lists received, not as the parsed UUIDs.
        String ticket = ticketService.issue(userId, new DiskZipTicketService.Selection(
                request.fileIds(), request.folderIds(), request.name()));
        // url is a relative path built from the ticket, and expiresInSec comes from the ticket
        // TTL.
        return ResponseEntity.ok(Map.of("ticket", ticket,
                "url", "/v1/public/disk/zip/" + ticket,
                "expiresInSec", DiskZipTicketService.TTL.toSeconds()));
    }

    /** Отказы по выделению теми же кодами, что и поточная выдача; null — выделение годится. */
    private ResponseEntity<Object> refuseBadSelection(ZipRequest request) {
        // Counts raw entries, duplicates and blanks included, so an oversized list gets 413 even
        // when it also holds malformed ids.
        int rawCount = (request != null && request.fileIds() != null ? request.fileIds().size() : 0)
                + (request != null && request.folderIds() != null ? request.folderIds().size() : 0);
        if (rawCount > zipService.maxItems()) {
            return tooLarge("ERR_ZIP_TOO_MANY_ITEMS", zipService.maxItems());
        }
        // Parsing is strict, so one bad id anywhere turns the whole request into a 400.
        try {
            if (parseIds(request == null ? null : request.fileIds()).isEmpty()
                    && parseIds(request == null ? null : request.folderIds()).isEmpty()) {
                return ResponseEntity.badRequest().body(new ApiErrorResponse(
                        false, "Nothing to download: pass fileIds or folderIds", "ERR_EMPTY_BATCH"));
            }
        } catch (IllegalArgumentException badId) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Invalid id in selection", "ERR_BAD_REQUEST"));
        }
        // null tells the caller the selection passed every check.
        return null;
    }

    /** Поточная выдача ZIP по выделению пользователя. */
    ResponseEntity<Object> streamSelection(UUID userId, ZipRequest request, HttpServletRequest httpRequest) {
        // The same checks run in the same order as refuseBadSelection, but here the parsed lists
        // are kept for planning.
        int rawCount = (request != null && request.fileIds() != null ? request.fileIds().size() : 0)
                + (request != null && request.folderIds() != null ? request.folderIds().size() : 0);
        if (rawCount > zipService.maxItems()) {
            return tooLarge("ERR_ZIP_TOO_MANY_ITEMS", zipService.maxItems());
        }
        List<UUID> fileIds;
        List<UUID> folderIds;
        try {
            fileIds = parseIds(request == null ? null : request.fileIds());
            folderIds = parseIds(request == null ? null : request.folderIds());
        } catch (IllegalArgumentException badId) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Invalid id in selection", "ERR_BAD_REQUEST"));
        }
        if (fileIds.isEmpty() && folderIds.isEmpty()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Nothing to download: pass fileIds or folderIds", "ERR_EMPTY_BATCH"));
        }

        Runnable release;
        try {
            // Either returns the Runnable that frees the slot or throws TooManyRunningException,
            // whose code picks the message below.
            release = zipService.acquire(userId);
        } catch (DiskSelectionZipService.TooManyRunningException busy) {
            // Слот не получен: сервер занят в целом или у пользователя уже идут архивы.
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .header("Retry-After", "30")
                    .body(new ApiErrorResponse(false, "ERR_ZIP_SERVER_BUSY".equals(busy.code())
                                    ? "The server is preparing too many archives right now, try again shortly"
                                    : "Your previous archives are still downloading",
                            busy.code()));
        }
        // Tracks who owns the slot: false means this thread must release it, true means the writer
        // thread will.
        boolean handedOff = false;
        try {
            // Raised before plan, which runs the queries.
            DbRequestSqlBudgetContext.raiseLimitForExpensiveOperation(zipService.queryBudget());
            DiskSelectionZipService.Plan plan = zipService.plan(userId, fileIds, folderIds, request == null ? null : request.name());
            // Returning here leaves handedOff false, so finally frees the slot.
            if (plan.entries().isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ApiErrorResponse(
                        false, "Nothing to download", "ERR_ITEM_NOT_FOUND"));
            }
            // Audit events are written before streaming starts, so they are recorded even if the
            // client later aborts the download.
            logDownloads(userId, plan, httpRequest);

            // Giving a charset lets Spring encode a non-ASCII archive name in the header.
            ContentDisposition disposition = ContentDisposition.attachment()
                    .filename(plan.archiveName(), StandardCharsets.UTF_8).build();
            // A 64 KiB pipe: the writer blocks when it is full until the response side reads.
            PipedInputStream zipInput = new PipedInputStream(64 * 1024);
            PipedOutputStream zipOutput = new PipedOutputStream(zipInput);
            // Writing and reading a pipe on one thread can deadlock, so the archive is written on
            // its own thread while the servlet thread reads zipInput.
            Thread writer = new Thread(() -> {
                // Closing the output on every exit lets the reader see end of stream instead of
                // waiting.
                try (PipedOutputStream out = zipOutput) {
                    zipService.stream(plan, out);
                } catch (IOException aborted) {
                    // Поток оборван, например клиент закрыл соединение раньше конца.
                    loggingService.logInfo("[disk-zip] поток оборван: userId=" + userId
                            + " cause=" + aborted.getClass().getSimpleName());
                } catch (Exception failure) {
                    // Headers and status are already sent by then, so the client receives a
                    // truncated archive; the failure is only logged.
                    loggingService.logInfo("[disk-zip] сбой записи архива: userId=" + userId
                            + " cause=" + failure.getClass().getSimpleName());
                    loggingService.logException(failure);
                } finally {
                    // The writer owns the slot after hand-off and frees it on every outcome.
                    release.run();
                }
            }, "disk-selection-zip-" + userId);
            // A daemon thread does not keep the JVM alive on shutdown.
            writer.setDaemon(true);
            writer.start();
            // Set only after start succeeds, so any failure before that point is released by the
            // finally block below.
            handedOff = true;
            loggingService.logInfo("[disk-zip] архив выделения: userId=" + userId
                    + " files=" + plan.fileCount() + " bytes=" + plan.totalBytes());

            // Длина архива заранее неизвестна: он пишется на лету.
            InputStreamResource resource = new InputStreamResource(zipInput) {
                // Supplies the archive name when Spring asks the resource for a filename.
                @Override
                public String getFilename() {
                    return plan.archiveName();
                }

                // Returning -1 keeps Spring from reading the one-shot stream to measure it, so the
                // body is sent without a Content-Length.
                @Override
                public long contentLength() {
                    return -1L;
                }
            };
            // X-Zip-File-Count lets the client learn the file count before the stream ends.
            return ResponseEntity.ok()
                    .header("Content-Disposition", disposition.toString())
                    .header("X-Zip-File-Count", String.valueOf(plan.fileCount()))
                    .contentType(MediaType.parseMediaType("application/zip"))
                    .body(resource);
        } catch (DiskSelectionZipService.LimitExceededException limit) {
            // A plan over the size, count or depth limits gets 413, and finally frees the slot.
            return tooLarge(limit.code(), limit.limit());
        } catch (Exception e) {
            // Any other failure before hand-off gives 500.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(new ApiErrorResponse(
                    false, "Error preparing archive", "ERR_PROCESSING_REQUEST"));
        } finally {
            if (!handedOff) {
                // Писатель не запущен — слот освобождаем здесь, иначе его освободит писатель.
                release.run();
            }
        }
    }

    /** Событие скачивания по каждому файлу архива. Сбой учёта не прерывает выдачу архива. */
    private void logDownloads(UUID userId, DiskSelectionZipService.Plan plan, HttpServletRequest httpRequest) {
        // Without the audit bean no events are written and the download proceeds.
        if (auditService == null) {
            return;
        }
        for (DiskSelectionZipService.Entry entry : plan.entries()) {
            // Entries without an attachment get no download event.
            if (entry.attachment() == null) {
                continue;
            }
            try {
                // Each event is logged with status 200; a failure for one file is swallowed, so
                // the rest are still logged.
                auditService.logDownload(userId, entry.attachment().getId(), null, httpRequest, 200);
            } catch (Exception ignored) {
                // учёт не критичен
            }
        }
    }

    /**
     * 413 with the exceeded limit in the details map, for example {"limit": 500} when that is the
     * configured cap.
     */
    private static ResponseEntity<Object> tooLarge(String code, long limit) {
        return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(new ApiErrorResponse(
                false, "Selection is too large for one archive", code, null, null, Map.of("limit", limit)));
    }

    /**
     * Strict counterpart of the bulk-delete parser: any blank or malformed entry throws
     * IllegalArgumentException, and duplicates keep their first position.
     */
    private static List<UUID> parseIds(List<String> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<UUID> ids = new ArrayList<>(raw.size());
        for (String value : raw) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("blank id");
            }
            UUID id = UUID.fromString(value.trim());
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
