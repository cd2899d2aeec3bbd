/*
 * Deletes a caller-chosen batch of attachments and folders in one call, either to trash or
 * permanently, and reports each item's outcome. The trash handler turns both id lists into
 * deduplicated UUIDs, recording unreadable ids straight into the failed list, and then checks for
 * an empty batch and the size ceiling before any deletion. Attachments are deleted first, each
 * with at most one retry after a write conflict. Folders follow, through the workspace hard-delete
 * path when permanent or the folder service otherwise. Each per-item exception becomes an error
 * code and a log line while the loop carries on.
 */
package com.eldanix.controller;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.log.LoggingService;
import com.eldanix.model.ParentType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.FolderService;
import com.eldanix.service.WorkspaceService;
import com.eldanix.util.WriteConflicts;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Пакетное удаление содержимого Диска в одном вызове. Проходит по списку id и удаляет каждый
 * элемент независимо: отказ по одному элементу записывается в failed, остальные всё равно удаляются.
 */
@RestController
@RequestMapping("/v1/disk/items")
@Tag(name = "Disk", description = "Пакетные действия над содержимым Диска")
@RequiredArgsConstructor
public class DiskBulkDeleteController {

    /** Потолок числа элементов на один вызов. */
    static final int MAX_ITEMS_PER_CALL = 120;

    /**
     * Collaborators filled in by the Lombok-generated constructor over the final fields.
     */
    private final AttachmentService attachmentService;
    private final FolderService folderService;
    private final WorkspaceService workspaceService;
    private final DeviceIdResolver deviceIdResolver;
    private final LoggingService loggingService;

    /**
     * Any component may be null: a null list contributes no ids, a null permanent means trash
     * rather than permanent deletion, and deviceId is handed to the resolver as received.
     */
    public record TrashRequest(List<String> attachmentIds, List<String> folderIds,
                               Boolean permanent, String deviceId) {}

    /**
     * id is the caller's raw string, or an empty string for a blank entry; code is one of the ERR_
     * codes produced by parseIds, codeFor or codeOf.
     */
    public record FailedItem(String id, String code) {}

    @PostMapping("/trash")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete many disk items at once",
            description = "Moves attachments and folders to trash, or deletes them permanently. "
                    + "Per-item permissions; one refusal does not stop the rest.")
    public ResponseEntity<Object> trash(@RequestBody TrashRequest request,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // Shared with parseIds, so unreadable ids are recorded here before any deletion and count
        // toward the batch total.
        List<FailedItem> failed = new ArrayList<>();
        // A null body gives empty lists, and the empty-batch check below then answers 400.
        List<UUID> attachmentIds = request == null ? List.of() : parseIds(request.attachmentIds(), failed);
        List<UUID> folderIds = request == null ? List.of() : parseIds(request.folderIds(), failed);
        // Boolean.TRUE.equals treats a missing flag as false, so items go to trash unless
        // permanent is explicitly true.
        boolean permanent = request != null && Boolean.TRUE.equals(request.permanent());

        // A batch made only of bad ids is not empty: attachmentIds ["x"] leaves failed with one
        // entry and ends in 200 with done empty.
        if (attachmentIds.isEmpty() && folderIds.isEmpty() && failed.isEmpty()) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Nothing to delete: pass attachmentIds or folderIds", "ERR_EMPTY_BATCH"));
        }
        // Unique parsed ids plus parse failures; duplicates removed by parseIds do not count.
        // Example: 100 attachments, 15 folders and 6 bad ids give 121, which exceeds 120 and is
        // refused before any deletion.
        int total = attachmentIds.size() + folderIds.size() + failed.size();
        if (total > MAX_ITEMS_PER_CALL) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(
                    false, "Too many items in one call: " + total + " > " + MAX_ITEMS_PER_CALL,
                    "ERR_BATCH_TOO_LARGE"));
        }

        UUID userId = currentUser.getId();
        UUID devId = deviceIdResolver.resolve(request == null ? null : request.deviceId());
        // Pre-sized for the case where every item succeeds.
        List<String> done = new ArrayList<>(total);

        // A failure on one attachment is recorded and the loop moves to the next id, so earlier
        // deletions stand.
        for (UUID attachmentId : attachmentIds) {
            try {
                deleteAttachmentWithRetry(attachmentId, userId, devId, permanent);
                done.add(attachmentId.toString());
            } catch (Exception e) {
                failed.add(new FailedItem(attachmentId.toString(), codeFor(e)));
                logFailure("вложение", attachmentId, e);
            }
        }

        for (UUID folderId : folderIds) {
            try {
                if (permanent) {
                    // This path reports refusals as a non-2xx ResponseEntity rather than an
                    // exception, so the status has to be checked here.
                    ResponseEntity<Object> result = workspaceService.hardDeleteSingle(
                            folderId, ParentType.FOLDER, userId, devId, true);
                    // A refused folder is recorded with the code from the response body and
                    // skipped, so it never reaches done and is not passed to logFailure.
                    if (!result.getStatusCode().is2xxSuccessful()) {
                        failed.add(new FailedItem(folderId.toString(), codeOf(result)));
                        continue;
                    }
                } else {
                    // The folder service takes the device id in string form.
                    folderService.deleteFolder(folderId, userId, devId.toString(), true);
                }
                done.add(folderId.toString());
            } catch (Exception e) {
                failed.add(new FailedItem(folderId.toString(), codeFor(e)));
                logFailure("папка", folderId, e);
            }
        }

        loggingService.logInfo("[disk-bulk] удаление пачкой: запрошено " + total
                + ", удалено " + done.size() + ", отказов " + failed.size()
                + ", permanent=" + permanent + ", userId=" + userId);

        // LinkedHashMap keeps done ahead of failed in the JSON body.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("done", done);
        body.put("failed", failed);
        return ResponseEntity.ok(body);
    }

    /**
     * Удаляет вложение; если первая попытка упала на конфликте записи, повторяет её один раз.
     * Прочие отказы пробрасываются сразу.
     */
    private void deleteAttachmentWithRetry(UUID attachmentId, UUID userId,
                                           UUID devId, boolean permanent) throws Exception {
        // At most two attempts: whatever the second attempt throws, conflict or not, goes to the
        // caller's catch.
        try {
            deleteAttachmentOnce(attachmentId, userId, devId, permanent);
        } catch (Exception firstAttempt) {
            if (!isVersionClash(firstAttempt)) {
                throw firstAttempt;
            }
            deleteAttachmentOnce(attachmentId, userId, devId, permanent);
        }
    }

    /** Конфликт записи, после которого имеет смысл повторить попытку. */
    private static boolean isVersionClash(Throwable t) {
        // Which exceptions count as a write conflict is decided entirely by WriteConflicts.
        return WriteConflicts.isWriteConflict(t);
    }

    private void deleteAttachmentOnce(UUID attachmentId, UUID userId,
                                      UUID devId, boolean permanent) throws Exception {
        if (permanent) {
            attachmentService.permanentlyDeleteAttachment(attachmentId, userId, devId);
        } else {
            attachmentService.deleteAttachment(attachmentId, userId, devId);
        }
    }

    /** Каждый отказ пакета пишется в журнал вместе с цепочкой причин. */
    private void logFailure(String kind, UUID id, Exception e) {
        // Logged at info level, with the cause chain in place of a stack trace.
        loggingService.logInfo("[disk-bulk] отказ: " + kind + " " + id + " — " + causeChain(e));
    }

    private static String causeChain(Throwable t) {
        // Joins up to 8 links as SimpleName: message with " <- ". A RuntimeException wrapping an
        // SQLException becomes "RuntimeException: m1 <- SQLException: m2". Newlines are flattened,
        // and each message is cut to 200 characters.
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        for (Throwable c = t; c != null && depth < 8; c = c.getCause(), depth++) {
            if (depth > 0) sb.append(" <- ");
            sb.append(c.getClass().getSimpleName());
            if (c.getMessage() != null) {
                String msg = c.getMessage().replace('\n', ' ');
                sb.append(": ").append(msg.length() > 200 ? msg.substring(0, 200) : msg);
            }
            // Stops a throwable that names itself as its cause; longer cycles are bounded by the
            // depth limit of 8.
            if (c.getCause() == c) break; // защита от цикла
        }
        return sb.toString();
    }

    /** Достаёт код ошибки из тела отказа поштучного пути (ApiErrorResponse). */
    private static String codeOf(ResponseEntity<Object> result) {
        // Falls back to ERR_DELETE_FAILED when the body is missing, is not an ApiErrorResponse or
        // has no code.
        if (result.getBody() instanceof ApiErrorResponse body && body.getCode() != null) {
            return body.getCode();
        }
        return "ERR_DELETE_FAILED";
    }

    private static String codeFor(Exception e) {
        // Subclasses map to their parent's code, for example NumberFormatException to
        // ERR_BAD_REQUEST; any other exception gets ERR_DELETE_FAILED.
        if (e instanceof SecurityException || e instanceof IllegalAccessException) {
            return "ERR_FORBIDDEN";
        }
        if (e instanceof NoSuchElementException) {
            return "ERR_NOT_FOUND";
        }
        if (e instanceof IllegalArgumentException) {
            return "ERR_BAD_REQUEST";
        }
        return "ERR_DELETE_FAILED";
    }

    /** Разбирает id пакета; битый id не рушит запрос, а фиксируется отдельным отказом с кодом. */
    private static List<UUID> parseIds(List<String> raw, List<FailedItem> failed) {
        // An immutable empty list, so an absent list adds nothing to failed.
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        List<UUID> ids = new ArrayList<>(raw.size());
        for (String value : raw) {
            if (value == null || value.isBlank()) {
                // A blank entry cannot be echoed meaningfully, so it is recorded with an empty id.
                failed.add(new FailedItem("", "ERR_BAD_REQUEST"));
                continue;
            }
            try {
                // Surrounding whitespace is trimmed, so " id " parses like "id".
                UUID id = UUID.fromString(value.trim());
                // Keeps the first occurrence only, so ["a","a"] yields one id and the item is
                // deleted once.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            } catch (IllegalArgumentException badUuid) {
                // The untrimmed raw value is echoed back as the failed id.
                failed.add(new FailedItem(value, "ERR_BAD_REQUEST"));
            }
        }
        return ids;
    }
}
