/*
 * Returns the release notes shipped with this install as raw JSON, taken unchanged from
 * ReleaseNotesService. With no notes it answers 204 with no body; otherwise 200 with an explicit
 * JSON content type and public caching for one hour.
 */
package com.eldanix.controller;

import com.eldanix.service.ReleaseNotesService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Серверные release notes — то, что поставляется вместе с этой установкой
 * (см. {@link ReleaseNotesService}).
 *
 * <p>Возвращает исходную JSON-строку как есть; если заметок нет — 204.
 */
@RestController
@RequestMapping("/v1/release-notes")
@RequiredArgsConstructor
@Tag(name = "Release notes")
public class ReleaseNotesController {

    /** Интервал, в течение которого прокси/CDN вправе переиспользовать ответ. */
    private static final Duration CACHE_TTL = Duration.ofHours(1);

    /**
     * Source of the notes; a null result means there are none.
     */
    private final ReleaseNotesService releaseNotesService;

    @GetMapping
    @Operation(summary = "Заметки о версиях, поставляемые вместе с этой установкой")
    public ResponseEntity<String> releaseNotes() {
        String json = releaseNotesService.notesJson();
        // Checked before building the cached response, so a 204 carries no Cache-Control header
        // from here.
        if (json == null) {
            return ResponseEntity.noContent().build();
        }
        // Content type is set explicitly because the body is a plain String and would otherwise
        // not be labelled as JSON.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .cacheControl(CacheControl.maxAge(CACHE_TTL).cachePublic())
                .body(json);
    }
}
