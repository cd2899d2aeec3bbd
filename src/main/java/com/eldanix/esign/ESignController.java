/*
 * REST endpoints for signing Drive files, requesting a confirmation code, checking signatures,
 * reading the signature journal, getting "Signed" marks and the node status. Each handler takes
 * the caller's id from the authenticated principal, reads optional fields from a loosely typed
 * JSON body and hands a lambda to run. run calls ESignService and turns the result into a 200
 * response or maps the exception to an ApiErrorResponse. sign forwards a code from the body; the
 * requestCode endpoint asks the service to send such a code.
 */
package com.eldanix.esign;

import com.eldanix.config.ErrorCodes;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * ЭЦП файлов Диска (CAdES-BES / ГОСТ Р 34.10-2012): подпись, код подтверждения,
 * проверка, журнал подписей и отметки «Подписан».
 */
@RestController
@RequiredArgsConstructor
@Tag(name = "ESign", description = "Электронная подпись файлов Диска")
public class ESignController {

    /**
     * Does all the domain work; this controller only parses input, logs and maps errors.
     */
    private final ESignService service;
    private final LoggingService loggingService;

    @PostMapping("/v1/attachments/{attachmentId}/sign")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Подписать файл (CAdES-BES, ГОСТ Р 34.10-2012) с подтверждением кодом")
    public ResponseEntity<Object> sign(@PathVariable UUID attachmentId,
                                       @RequestBody(required = false) Map<String, Object> body,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                       HttpServletRequest request) {
        // A missing body or missing code becomes an empty string, so the service always gets a
        // non-null code; method stays null when absent, and any non-string value is passed on via
        // toString.
        String code = body != null && body.get("code") != null ? body.get("code").toString() : "";
        String method = body != null && body.get("method") != null ? body.get("method").toString() : null;
        // The work runs inside run, so a thrown exception becomes an error response; the info log
        // below is reached only when service.sign returns without throwing.
        return run(() -> {
            // The client IP is resolved here and passed with the raw request, so the service gets
            // both.
            Map<String, Object> r = service.sign(attachmentId, currentUser.getId(), code, method,
                    ClientIpResolver.resolve(request), request);
            loggingService.logInfo("esign: signed attachment=" + attachmentId + " user=" + currentUser.getId());
            return r;
        });
    }

    @PostMapping("/v1/attachments/{attachmentId}/sign/code")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Отправить код подтверждения подписи на почту (6 цифр, 10 минут)")
    public ResponseEntity<Object> requestCode(@PathVariable UUID attachmentId,
                                              @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        return run(() -> service.requestEmailCode(attachmentId, currentUser.getId()));
    }

    @GetMapping("/v1/attachments/{attachmentId}/signature")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Проверить подписи файла")
    public ResponseEntity<Object> verify(@PathVariable UUID attachmentId,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser,
                                         HttpServletRequest request) {
        return run(() -> service.verify(attachmentId, currentUser.getId(), request));
    }

    @GetMapping("/v1/attachments/{attachmentId}/signature/journal")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Журнал подписей файла: кто, когда, сертификат, хеш, версия")
    public ResponseEntity<Object> signatureJournal(@PathVariable UUID attachmentId,
                                                   @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        return run(() -> service.signatureJournal(attachmentId, currentUser.getId()));
    }

    @PostMapping("/v1/esign/marks")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Отметки «Подписан» для списка файлов")
    public ResponseEntity<Object> marks(@RequestBody(required = false) Map<String, Object> body,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // A missing body or a non-list "ids" gives an empty list, which is still passed to the
        // service. Entries that do not parse as UUIDs are dropped silently; a null entry becomes
        // "null" and is dropped too. Example: ["x", "<valid uuid>"] yields one id.
        List<UUID> ids = new ArrayList<>();
        Object raw = body == null ? null : body.get("ids");
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                try { ids.add(UUID.fromString(String.valueOf(o))); } catch (IllegalArgumentException ignored) { }
            }
        }
        return run(() -> service.marks(ids, currentUser.getId()));
    }

    @GetMapping("/v1/esign/status")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Включена ли подпись на узле")
    public ResponseEntity<Object> status(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        return run(() -> service.status(currentUser.getId()));
    }

    /**
     * Unlike Supplier, this lets the lambdas in the handlers throw checked exceptions into run.
     */
    @FunctionalInterface
    interface Call { Object get() throws Exception; }

    /** Доменные ошибки ЭЦП → ApiErrorResponse с кодом; прочее → общий 500. */
    private ResponseEntity<Object> run(Call call) {
        try {
            // Any returned object, including a Map, is sent as the 200 body.
            return ResponseEntity.ok(call.get());
        } catch (ESignService.ESignException e) {
            // HTTP status, error code and details all come from the exception, so the service
            // picks the status.
            return ResponseEntity.status(e.status())
                    .body(new ApiErrorResponse(false, e.getMessage(), e.code(), null, null, e.details()));
        } catch (StorageLimitExceededException e) {
            // Превышение квоты хранилища отдаём своим кодом, а не общим ERR_ESIGN_INTERNAL.
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE)
                    .body(new ApiErrorResponse(false, e.getMessage(), ErrorCodes.forStorageLimit(e)));
        } catch (Exception e) {
            // Only this branch logs; the client gets a fixed message and code and never the
            // exception text.
            loggingService.logException(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Ошибка подписи", "ERR_ESIGN_INTERNAL"));
        }
    }
}
