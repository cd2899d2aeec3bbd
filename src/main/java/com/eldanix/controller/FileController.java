/*
 * Serves stored files over HTTP by name. It asks the content storage service for a stream, picks a
 * media type from the file's extension, and returns the stream as an inline response body. A
 * missing file gives a 404 with an error payload. An IOException gives a 500, and both cases go to
 * the logging service.
 */
package com.eldanix.controller;

import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.service.ContentStorageService;
import com.eldanix.service.StreamedContent;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/files")
@Tag(name = "Public Files", description = "Endpoints for serving public files (images, docs, etc.) without auth")
public class FileController {

    private final ContentStorageService contentStorageService;
    private final LoggingService loggingService;

    public FileController(
            ContentStorageService contentStorageService,
            LoggingService loggingService
    ) {
        this.contentStorageService = contentStorageService;
        this.loggingService = loggingService;
    }

    /**
     * Stream a file from local or S3 storage without any auth.
     * Example: GET /v1/files/download/logo.png
     */
    @Operation(summary = "Download file from local or S3 storage (no auth)")
    @GetMapping("/download/{filename}")
    public ResponseEntity<?> downloadFile(@PathVariable String filename) {
        try {
            Optional<StreamedContent> optional = contentStorageService.openFileStreamPublic(filename);
            // An empty Optional is how the storage service reports a missing file, so it maps to
            // 404 rather than to an exception.
            if (optional.isEmpty()) {
                loggingService.logInfo("File not found: " + filename);
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ApiErrorResponse(false, "File not found: " + filename, "File not found"));
            }

            StreamedContent content = optional.get();
            // The extension is the text after the last dot, lowercased. A name with no dot or
            // ending in a dot gives an empty string: "notes." gives "", while "Logo.PNG" gives
            // "png".
            int dotIndex = filename.lastIndexOf('.');
            String ext = (dotIndex >= 0 && dotIndex < filename.length() - 1)
                    ? filename.substring(dotIndex + 1).toLowerCase()
                    : "";
            MediaType mediaType = guessMediaTypeByExtension(ext);

            // Inline disposition lets a browser display the file instead of saving it, and passing
            // UTF-8 lets Spring encode a name outside ASCII.
            ContentDisposition disposition = ContentDisposition.inline()
                    .filename(filename, StandardCharsets.UTF_8)
                    .build();

            // Overriding contentLength reports the size known to storage. The inherited
            // implementation works the size out by reading the stream, which an
            // InputStreamResource can supply only once.
            InputStreamResource resource = new InputStreamResource(content.stream()) {
                @Override
                public long contentLength() {
                    return content.contentLength();
                }
            };

            ResponseEntity.BodyBuilder builder = ResponseEntity
                    .ok()
                    .contentType(mediaType)
                    .header(HttpHeaders.CONTENT_DISPOSITION, disposition.toString());

            // A negative length means the size is unknown, so the Content-Length header is left
            // out.
            if (content.contentLength() >= 0) {
                builder.contentLength(content.contentLength());
            }
            return builder.body(resource);

        } catch (IOException e) {
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Failed to download file: " + filename, "ERR_FILE_IO"));
        }
    }

    /**
     * Maps a lowercased extension to a media type. An empty or unlisted extension, such as "txt"
     * or "webp", falls back to application/octet-stream.
     */
    private MediaType guessMediaTypeByExtension(String ext) {
        if (!StringUtils.hasText(ext)) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        return switch (ext) {
            case "png" -> MediaType.IMAGE_PNG;
            case "jpg", "jpeg" -> MediaType.IMAGE_JPEG;
            case "gif" -> MediaType.IMAGE_GIF;
            case "pdf" -> MediaType.APPLICATION_PDF;
            case "svg" -> MediaType.valueOf("image/svg+xml");
            default -> MediaType.APPLICATION_OCTET_STREAM;
        };
    }
}
