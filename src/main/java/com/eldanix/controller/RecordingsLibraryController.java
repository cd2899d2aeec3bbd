/*
 * Exposes the caller's recordings library over HTTP: a filtered, cursor-paged list, a single item,
 * rename and remove. Each handler first answers 401 when no principal is resolved, then hands the
 * caller's id and the request values to RecordingsLibraryService. The service decides what the
 * caller may see or change, and the controller only turns its results into statuses. A null item
 * from one and a false result from rename or remove all become a bare 404, so the response never
 * says why the service refused.
 */
package com.eldanix.controller;

import com.eldanix.dto.recording.RecordingLibraryItemDto;
import com.eldanix.dto.recording.RecordingLibraryPageDto;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.RecordingsLibraryService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Личная библиотека записей: все мои записи в одном месте —
 * список с фильтрами, одна запись, переименование и удаление из списка.
 */
@RestController
@RequestMapping("/v1/recordings")
@RequiredArgsConstructor
public class RecordingsLibraryController {

    /**
     * Only collaborator; every handler delegates to it with the caller's id so access is decided
     * in one place.
     */
    private final RecordingsLibraryService recordingsLibraryService;

    /**
     * Passes all filters through unchanged except from and to, which arrive as epoch milliseconds
     * and become Date objects. Absent parameters stay null, and limit defaults to 0; what null or
     * 0 mean is left to the service.
     */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Записи звонков текущего пользователя",
            description = "Свои разговоры и звонки, на которых человек был, плюс записи, которыми с ним "
                    + "поделились. Ничего не запускает и не пересобирает.")
    public ResponseEntity<?> list(@RequestParam(required = false) String scope,
                                  @RequestParam(required = false) String sort,
                                  @RequestParam(required = false, name = "q") String text,
                                  @RequestParam(required = false) Long from,
                                  @RequestParam(required = false) Long to,
                                  @RequestParam(required = false, name = "roomId") List<UUID> roomIds,
                                  @RequestParam(required = false, name = "participantId") List<UUID> participantIds,
                                  @RequestParam(required = false) Long minDuration,
                                  @RequestParam(required = false) Long maxDuration,
                                  @RequestParam(required = false, defaultValue = "0") int limit,
                                  @RequestParam(required = false) String cursor,
                                  @CurrentUser UserPrincipal currentUser) {
        // Second guard behind @PreAuthorize, so getId below is never called on a null principal.
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // Scope and Sort are parsed from raw strings here, so an unknown value is handled by their
        // parse methods, not by Spring binding. For example from=1700000000000 becomes new
        // Date(1700000000000L).
        RecordingLibraryPageDto page = recordingsLibraryService.list(
                currentUser.getId(),
                new RecordingsLibraryService.Query(
                        RecordingsLibraryService.Scope.parse(scope),
                        RecordingsLibraryService.Sort.parse(sort),
                        text,
                        from == null ? null : new Date(from),
                        to == null ? null : new Date(to),
                        roomIds, participantIds,
                        minDuration, maxDuration,
                        limit, cursor));
        return ResponseEntity.ok(page);
    }

    /**
     * Looks up a recording by id alone, with no paging or cursor needed.
     */
    @GetMapping("/{recordingId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Одна запись",
            description = "Та же строка, что и в списке, но по ссылке — без перебора чужих страниц.")
    public ResponseEntity<?> one(@PathVariable UUID recordingId,
                                 @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // A null result covers both a missing recording and one the service will not show this
        // caller, and both map to 404.
        RecordingLibraryItemDto item = recordingsLibraryService.one(recordingId, currentUser.getId());
        return item == null ? ResponseEntity.status(HttpStatus.NOT_FOUND).build() : ResponseEntity.ok(item);
    }

    /**
     * Reads the new name from a JSON object's title key; any other keys in the body are ignored.
     */
    @PatchMapping("/{recordingId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Переименовать запись",
            description = "Новое имя видно и в списке, и на файле записи — это одно и то же имя.")
    public ResponseEntity<?> rename(@PathVariable UUID recordingId,
                                    @RequestBody Map<String, String> body,
                                    @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        // A missing body or missing key both yield null, so they get the same 400 as an empty
        // title.
        String title = body == null ? null : body.get("title");
        // isBlank also rejects whitespace-only names such as three spaces. A valid title is passed
        // on untrimmed, so " Q3 review " keeps its spaces at this layer.
        if (title == null || title.isBlank()) {
            return ResponseEntity.badRequest().body(
                    Map.of("code", "ERR_TITLE_REQUIRED", "message", "Укажите название записи"));
        }
        // 204 on success; false from the service is reported as 404.
        return recordingsLibraryService.rename(recordingId, currentUser.getId(), title)
                ? ResponseEntity.noContent().build()
                : ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }

    /**
     * Removes the recording from the caller's list; as with rename, false from the service becomes
     * 404.
     */
    @DeleteMapping("/{recordingId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Убрать запись из списка",
            description = "Страница итогов, решения и заведённые задачи остаются: они уже живут своей жизнью.")
    public ResponseEntity<?> remove(@PathVariable UUID recordingId,
                                    @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        return recordingsLibraryService.remove(recordingId, currentUser.getId())
                ? ResponseEntity.noContent().build()
                : ResponseEntity.status(HttpStatus.NOT_FOUND).build();
    }
}
