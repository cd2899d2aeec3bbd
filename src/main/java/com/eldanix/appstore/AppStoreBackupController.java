package com.eldanix.appstore;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Backup / restore endpoints for the App Store.
 *
 * <p>Two operations:
 * <ul>
 *   <li>{@code POST /backup} streams a ZIP produced by
 *       {@link AppStoreService#streamBackupZip}.</li>
 *   <li>{@code POST /restore} ingests an uploaded ZIP via
 *       {@link AppStoreService#restoreZip} and reports how many files were
 *       restored and whether the apps were reconciled.</li>
 * </ul>
 */
@RestController
@RequestMapping("/data/auth/admin/api/app-store")
@Profile("server")
@Validated
@RequireAdmin
public class AppStoreBackupController {

    private final AppStoreService appStoreService;

    public AppStoreBackupController(AppStoreService appStoreService) {
        this.appStoreService = appStoreService;
    }

    /**
     * Stream a ZIP backup. The body is written lazily to the servlet
     * container's output stream.
     */
    @PostMapping(value = "/backup", produces = "application/zip")
    @Audited(action = "backup")
    public ResponseEntity<StreamingResponseBody> backup() {
        // The date is LocalDate.now() in the server's default time zone, in ISO year-month-day
        // form, so a backup taken just after local midnight carries the new day.
        String filename = "appstore-backup-" + LocalDate.now() + ".zip";
        // The service method runs only when the container writes the body, after this method has
        // returned, so once bytes are written an error there can no longer change the status or
        // headers.
        StreamingResponseBody body = appStoreService::streamBackupZip;
        return ResponseEntity.ok()
            .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"")
            .contentType(MediaType.valueOf("application/zip"))
            .body(body);
    }

    @PostMapping(value = "/restore", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @Audited(action = "restore")
    public Map<String, Object> restore(@RequestParam("file") MultipartFile file) throws IOException {
        // An empty upload is reported as CONFLICT, which the exception handler turns into 409 with
        // error "conflict".
        if (file == null || file.isEmpty()) {
            throw new AppStoreException(AppStoreException.Kind.CONFLICT, "empty upload");
        }
        // try-with-resources closes the upload stream even when restoreZip throws.
        try (InputStream in = file.getInputStream()) {
            AppStoreService.RestoreResult result = appStoreService.restoreZip(in);
            // Map.of throws on null values, so each RestoreResult component must be non-null.
            return Map.of(
                "filesRestored", result.filesRestored(),
                "composeFilesRestored", result.composeFilesRestored(),
                "reconciled", result.reconciled());
        }
    }
}
