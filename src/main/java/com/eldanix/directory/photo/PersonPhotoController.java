/*
 * REST endpoints for a person's photo: listing candidates, dismissing one and applying the chosen
 * image. Listing serves stored candidates unless a refresh is requested or nothing is stored; in
 * that case it runs the search service and lets the store merge and persist the results. Dismissal
 * goes to the store and choosing goes to the photo service. Any IllegalArgumentException thrown
 * from a handler here is turned into an error code in the response.
 */
package com.eldanix.directory.photo;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Фото карточки персоны: поиск кандидатов, отзыв варианта и установка выбранного.
 */
@RestController
@RequestMapping("/v1/persons/{personId}/photo")
@Profile("server")
public class PersonPhotoController {

    private final PersonPhotoSearchService search;
    private final PersonPhotoService photos;
    private final PersonPhotoCandidateStore store;

    public PersonPhotoController(
            PersonPhotoSearchService search, PersonPhotoService photos, PersonPhotoCandidateStore store) {
        this.search = search;
        this.photos = photos;
        this.store = store;
    }

    /** Варианты фото: сохранённые, а при refresh или пустом хранилище — свежий поиск. */
    @GetMapping("/candidates")
    public ResponseEntity<List<PersonPhotoCandidate>> candidates(
            @CurrentUser UserPrincipal user,
            @PathVariable UUID personId,
            @RequestParam(required = false) String name,
            @RequestParam(required = false) String hint,
            @RequestParam(defaultValue = "false") boolean refresh) {
        // Свежий поиск ещё и пополняет хранилище новыми вариантами. Без refresh отдаём
        // сохранённое — блок переживает перезагрузку страницы.
        List<PersonPhotoCandidate> saved = store.saved(personId);
        // A person with no stored candidates gets a search even without refresh; no-store keeps
        // browsers from caching a list that changes after every dismissal or refresh.
        if (!refresh && !saved.isEmpty()) {
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(saved);
        }
        var workspace = photos.workspaceOf(personId);
        // The search receives the caller's id, the person's workspace as looked up by the photo
        // service, and the optional name and hint exactly as the client sent them.
        List<PersonPhotoCandidate> found = search.search(user.getId(), workspace, name, hint);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(store.remember(personId, found));
    }

    /** Отзыв варианта из блока: больше не предлагается ни свежим поиском, ни списком. */
    @DeleteMapping("/candidates")
    public ResponseEntity<Map<String, Object>> dismiss(
            @PathVariable UUID personId, @RequestParam String imageUrl) {
        // success is false when the store has no row for that person and URL, or when the URL is
        // blank.
        return ResponseEntity.ok(Map.of("success", store.dismiss(personId, imageUrl)));
    }

    public record Choose(String imageUrl, String sourceUrl) {}

    @PutMapping
    public ResponseEntity<Map<String, Object>> choose(
            @CurrentUser UserPrincipal user, @PathVariable UUID personId, @RequestBody Choose request) {
        // A missing body is not rejected here; both URLs reach the photo service as null.
        UUID attachmentId = photos.apply(
                personId, request == null ? null : request.imageUrl(), request == null ? null : request.sourceUrl(), user.getId());
        return ResponseEntity.ok(Map.of("success", true, "photoAttachmentId", attachmentId.toString()));
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, String>> onInvalid(IllegalArgumentException failure) {
        // Only the PERSON_NOT_FOUND message maps to 404 and any other IllegalArgumentException
        // becomes 400; in both cases the message is returned as the code field.
        HttpStatus status = "PERSON_NOT_FOUND".equals(failure.getMessage())
                ? HttpStatus.NOT_FOUND
                : HttpStatus.BAD_REQUEST;
        return ResponseEntity.status(status).body(Map.of("code", failure.getMessage()));
    }
}
