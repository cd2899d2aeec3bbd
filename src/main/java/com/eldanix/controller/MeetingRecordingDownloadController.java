/*
 * Streams a meeting video's source file to an authenticated caller as a download. The flow checks
 * view rights on the video, follows the video's source attachment id to an attachment, opens that
 * attachment's content stream, and wraps the stream with a content type and an attachment
 * filename. A failed rights check answers 403 before any lookup. A missing video, a missing
 * attachment or a stream that cannot be opened each answer 404. The two helpers supply fallbacks,
 * so odd attachment metadata still yields a usable type and file name.
 */
package com.eldanix.controller;

import com.eldanix.model.Attachment;
import com.eldanix.model.VideoAsset;
import com.eldanix.repository.VideoAssetRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.AttachmentService;
import com.eldanix.service.StreamedContent;
import com.eldanix.service.VideoStatusService;

import io.swagger.v3.oas.annotations.Operation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * Recording export. The recording itself is reached through the video's
 * {@code sourceAttachmentId} and streamed as a file download.
 */
@RestController
@RequiredArgsConstructor
public class MeetingRecordingDownloadController {

    private final VideoStatusService videoStatusService;
    private final VideoAssetRepository videos;
    private final AttachmentService attachments;

    @GetMapping("/v1/videos/{videoId}/export/recording")
    @PreAuthorize("isAuthenticated()")
    @io.swagger.v3.oas.annotations.Operation(summary = "Скачать запись встречи файлом")
    public ResponseEntity<?> download(@PathVariable UUID videoId, @CurrentUser UserPrincipal currentUser)
            throws IOException {
        // The rights check runs before any lookup, so a caller without access cannot tell from the
        // response whether the video exists.
        if (currentUser == null || !videoStatusService.canViewVideoAsset(videoId, currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Each map or flatMap step empties the Optional when its input is absent, and map also
        // yields empty for a null source id, so one isEmpty test covers a missing video, a missing
        // source id and an unknown attachment.
        Optional<Attachment> source = videos.findById(videoId)
                .map(VideoAsset::getSourceAttachmentId)
                .flatMap(attachments::findAttachmentById);
        if (source.isEmpty()) {
            // No video or no source attachment for it.
            return ResponseEntity.notFound().build();
        }
        Attachment attachment = source.get();
        Optional<StreamedContent> content = attachments.openAttachmentContentStream(attachment, false);
        if (content.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(contentType(attachment));
        // Passing UTF-8 to filename makes Spring add an encoded filename* parameter, so non-ASCII
        // names survive in the header.
        headers.set(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment()
                        .filename(fileName(attachment), StandardCharsets.UTF_8)
                        .build()
                        .toString());
        StreamedContent stream = content.get();
        // The resource reports the stream's length; the builder sets Content-Length only when it is known.
        InputStreamResource body = new InputStreamResource(stream.stream()) {
            @Override
            public long contentLength() {
                return stream.contentLength();
            }
        };
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok().headers(headers);
        // Zero passes this test, so an empty file is still sent with Content-Length 0; only a
        // negative value is treated as unknown.
        if (stream.contentLength() >= 0) {
            builder.contentLength(stream.contentLength());
        }
        return builder.body(body);
    }

    /**
     * Falls back to application/octet-stream for a null or blank type, and also when
     * parseMediaType rejects the text, since InvalidMediaTypeException is a RuntimeException.
     */
    private static MediaType contentType(Attachment attachment) {
        String type = attachment.getContentType();
        try {
            return type == null || type.isBlank() ? MediaType.APPLICATION_OCTET_STREAM : MediaType.parseMediaType(type);
        } catch (RuntimeException ex) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }

    /**
     * Prefers the original upload name, then the stored file name, then a made-up name picked by
     * content type: "audio/ogg" gives meeting.ogg, while a null type or "video/webm" gives
     * meeting.mp4.
     */
    static String fileName(Attachment attachment) {
        String name = attachment.getOriginalFileName();
        if (name == null || name.isBlank()) {
            name = attachment.getFileName();
        }
        if (name == null || name.isBlank()) {
            String type = attachment.getContentType() == null ? "" : attachment.getContentType();
            name = "meeting" + (type.toLowerCase(java.util.Locale.ROOT).contains("ogg") ? ".ogg" : ".mp4");
        }
        return name;
    }
}
