/*
 * Serves exports of one meeting as downloads: a summary PDF, the transcript as PDF, plain text or
 * SRT subtitles, a ZIP archive, and DOCX minutes. Every endpoint first calls denied, which checks
 * the caller's view right on the video, and answers 403 with no body when it fails. Only then does
 * it ask MeetingExportService for the content and hand the bytes to file, which sets the media
 * type and an attachment header with a fixed filename. The PDF and ZIP builders receive the HTTP
 * request unchanged, text formats come back as strings and are encoded to UTF-8 here, and the
 * minutes take an optional language.
 */
package com.eldanix.controller;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.MeetingExportService;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/videos/{videoId}/export")
@RequiredArgsConstructor
public class MeetingExportController {

        /**
         * Produces every export's content; this controller only checks access and sets headers.
         */
        private final MeetingExportService exportService;
        private final VideoStatusService videoStatusService;

        @GetMapping("/summary.pdf")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Итоги встречи в PDF")
        public ResponseEntity<?> summaryPdf(@PathVariable UUID videoId,
                        HttpServletRequest request,
                        @CurrentUser UserPrincipal currentUser) {
                // A missing user is folded into denied as well, so it also gets a bodiless 403
                // here rather than 401.
                if (denied(videoId, currentUser)) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
                }
                // The servlet request is passed on unchanged to the export service.
                return file(exportService.summaryPdf(videoId, request), "summary.pdf", MediaType.APPLICATION_PDF);
        }

        @GetMapping("/transcript.pdf")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Расшифровка в PDF")
        public ResponseEntity<?> transcriptPdf(@PathVariable UUID videoId,
                        HttpServletRequest request,
                        @CurrentUser UserPrincipal currentUser) {
                if (denied(videoId, currentUser)) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
                }
                return file(exportService.transcriptPdf(videoId, request), "transcript.pdf", MediaType.APPLICATION_PDF);
        }

        @GetMapping("/transcript.txt")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Расшифровка простым текстом", description = "PDF читают, а текст ищут и вставляют — это разные нужды одного человека.")
        public ResponseEntity<?> transcriptText(@PathVariable UUID videoId,
                        @CurrentUser UserPrincipal currentUser) {
                if (denied(videoId, currentUser)) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
                }
                // The string is encoded as UTF-8 here, but the text/plain type sent with it
                // carries no charset parameter.
                return file(exportService.transcriptText(videoId).getBytes(StandardCharsets.UTF_8),
                                "transcript.txt", MediaType.TEXT_PLAIN);
        }

        @GetMapping("/transcript.srt")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Расшифровка субтитрами SRT", description = "Реплика — субтитр «Говорящий: текст» со временем начала и конца. Для видеоредактора, YouTube и плеера с дорожкой субтитров.")
        public ResponseEntity<?> transcriptSrt(@PathVariable UUID videoId,
                        @CurrentUser UserPrincipal currentUser) {
                if (denied(videoId, currentUser)) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
                }
                // Unlike the plain-text export, the SubRip media type names its charset
                // explicitly, matching the UTF-8 bytes.
                return file(exportService.transcriptSrt(videoId).getBytes(StandardCharsets.UTF_8),
                                "transcript.srt", new MediaType("application", "x-subrip", StandardCharsets.UTF_8));
        }

        @GetMapping("/everything.zip")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Архив со встречей", description = "Итоги и расшифровка. Исходное видео и звук сюда не кладутся: см. сервис.")
        public ResponseEntity<?> everything(@PathVariable UUID videoId,
                        HttpServletRequest request,
                        @CurrentUser UserPrincipal currentUser) {
                if (denied(videoId, currentUser)) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
                }
                // The saved filename is meeting.zip even though the route ends in everything.zip,
                // and it is sent as a generic binary stream.
                return file(exportService.everythingZip(videoId, request), "meeting.zip",
                                MediaType.APPLICATION_OCTET_STREAM);
        }

        @GetMapping("/minutes.docx")
        @PreAuthorize("isAuthenticated()")
        @Operation(summary = "Протокол встречи в DOCX по ГОСТ", description = "Решения, поручения с ответственным и сроком; правки человека учтены.")
        public ResponseEntity<?> minutesDocx(@PathVariable UUID videoId,
                        @RequestParam(required = false) String lang,
                        @CurrentUser UserPrincipal currentUser) {
                if (denied(videoId, currentUser)) {
                        return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
                }
                // lang is optional and is passed as is, possibly null; the media type is the
                // standard Word OOXML document type.
                return file(exportService.minutesDocx(videoId, lang), "minutes.docx",
                                MediaType.parseMediaType(
                                                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        }

        /**
         * The null check comes first so getId is never called on a missing user.
         */
        private boolean denied(UUID videoId, UserPrincipal currentUser) {
                return currentUser == null || !videoStatusService.canViewVideoAsset(videoId, currentUser.getId());
        }

        /**
         * Each caller passes a fixed literal name, so the filename is quoted in
         * Content-Disposition without escaping; attachment makes browsers save the file rather
         * than display it.
         */
        private static ResponseEntity<byte[]> file(byte[] body, String name, MediaType type) {
                return ResponseEntity.ok()
                                .contentType(type)
                                .header("Content-Disposition",
                                                "attachment; filename=\"" + name + "\"")
                                .body(body);
        }
}
