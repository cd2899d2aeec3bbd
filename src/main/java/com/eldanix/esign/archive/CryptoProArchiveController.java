/*
 * Exposes the archive operations for signed attachments as REST endpoints and turns their results
 * and failures into HTTP responses. Each handler passes the attachment id, the current user's id
 * and, where needed, the servlet request to CryptoProArchiveService. status, submit and list go
 * through run, which wraps the result in a 200 and routes any exception to error. download builds
 * its own response because it returns zip bytes with headers, but it shares the same error
 * mapping.
 */
package com.eldanix.esign.archive;

import com.eldanix.esign.ESignService;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Передача подписанного файла в «КриптоПро Архив».
 */
@RestController
@Tag(name = "ESign", description = "Электронная подпись файлов Диска")
@AllArgsConstructor
public class CryptoProArchiveController {

    /**
     * Does the archive work; this controller only maps its results and exceptions to HTTP.
     */
    private final CryptoProArchiveService service;
    private final LoggingService loggingService;

    @GetMapping("/v1/esign/archive/status")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Включена ли сдача в КриптоПро Архив для меня на этом узле")
    public ResponseEntity<Object> status(@CurrentUser @Parameter(hidden = true) UserPrincipal currentUser) {
        // A missing principal passes a null user id to the service instead of failing here.
        return run(() -> service.status(currentUser == null ? null : currentUser.getId()));
    }

    @PostMapping("/v1/attachments/{attachmentId}/archive")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Сдать подписанный файл в КриптоПро Архив")
    public ResponseEntity<Object> submit(@PathVariable UUID attachmentId,
                                         @CurrentUser @Parameter(hidden = true) UserPrincipal currentUser,
                                         HttpServletRequest request) {
        return run(() -> {
            Object out = service.submit(attachmentId, currentUser.getId(), request);
            // Logged only after the service returns, so failed submissions are never recorded as
            // submitted.
            loggingService.logInfo("cryptopro-archive: submitted attachment=" + attachmentId
                    + " user=" + currentUser.getId());
            return out;
        });
    }

    @GetMapping("/v1/attachments/{attachmentId}/archive")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Сдачи файла в КриптоПро Архив и их статус")
    public ResponseEntity<Object> list(@PathVariable UUID attachmentId,
                                       @CurrentUser @Parameter(hidden = true) UserPrincipal currentUser,
                                       HttpServletRequest request) {
        return run(() -> service.list(attachmentId, currentUser.getId(), request));
    }

    @GetMapping("/v1/attachments/{attachmentId}/archive/{containerId}/package")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Получить из Архива документ и подписи CAdES-A (zip)")
    public ResponseEntity<Object> download(@PathVariable UUID attachmentId,
                                           @PathVariable String containerId,
                                           @CurrentUser @Parameter(hidden = true) UserPrincipal currentUser,
                                           HttpServletRequest request) {
        // id контейнера приходит из клиента — в URL к Архиву подставляем только так
        if (!containerId.matches("[0-9a-fA-F-]{1,64}")) {
            // A malformed id gets a 404 with the not-found code and never reaches the service.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                    new ApiErrorResponse(false, "Not found", "ERR_ARCHIVE_NOT_FOUND"));
        }
        try {
            CryptoProArchiveService.Package pack
                    = service.download(attachmentId, containerId, currentUser.getId(), request);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.parseMediaType("application/zip"));
            // Passing the UTF-8 charset makes ContentDisposition also emit an encoded filename*
            // parameter, so non-ASCII package names reach the browser intact.
            headers.setContentDisposition(ContentDisposition.attachment()
                    .filename(pack.fileName(), StandardCharsets.UTF_8).build());
            return ResponseEntity.ok().headers(headers).body(pack.zip());
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * Unlike Supplier, get may throw checked exceptions, so service calls can be passed to run as
     * plain lambdas.
     */
    @FunctionalInterface
    interface Call {
        Object get() throws Exception;
    }

    private ResponseEntity<Object> run(Call call) {
        try {
            // Any successful result, even null, becomes the body of a 200 response.
            return ResponseEntity.ok(call.get());
        } catch (Exception e) {
            return error(e);
        }
    }

    private ResponseEntity<Object> error(Exception ex) {
        // Service errors carry their own status, code and details, which are returned to the
        // client unchanged.
        if (ex instanceof ESignService.ESignException e) {
            return ResponseEntity.status(e.status())
                    .body(new ApiErrorResponse(false, e.getMessage(), e.code(), null, null, e.details()));
        }
        // Every other exception, including an ArchiveException that reaches this point, is logged
        // and answered with a generic 500 message and ERR_ARCHIVE_INTERNAL.
        loggingService.logException(ex);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                new ApiErrorResponse(false, "Ошибка сдачи в Архив", "ERR_ARCHIVE_INTERNAL"));
    }
}
