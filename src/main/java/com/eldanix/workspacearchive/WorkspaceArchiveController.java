/*
 * Accepts an uploaded zip over HTTP, parses and validates it on the request thread with
 * WorkspaceArchiveReader, then queues the actual import on one background thread and answers 202
 * with a job record that the caller polls. Job records live in an in-memory map keyed by a random
 * UUID. The worker moves each job from QUEUED to RUNNING, then to DONE with the service report or
 * to FAILED with the exception message. Only the user who started a job, and who still passes the
 * import allow-list, can read its status. The executor is shut down when the bean is destroyed.
 */
package com.eldanix.workspacearchive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.log.LoggingService;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v1/workspace-archive")
@Tag(name = "Workspace archive", description = "Import a workspace archive as a new workspace")
public class WorkspaceArchiveController {

    private final WorkspaceArchiveProperties properties;
    private final WorkspaceArchiveImportService importService;
    private final ObjectMapper objectMapper;
    private final TransactionTemplate transactionTemplate;
    private final LoggingService loggingService;

    /**
     * With a single thread, imports run one at a time in submission order, and later jobs stay
     * QUEUED until earlier ones finish; the daemon flag keeps this thread from holding the JVM
     * open at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "workspace-archive-import");
        t.setDaemon(true);
        return t;
    });
    /**
     * Jobs exist only in memory and are gone after a restart; the concurrent map lets request
     * threads and the worker read and replace entries at the same time.
     */
    private final Map<UUID, Job> jobs = new ConcurrentHashMap<>();

    public WorkspaceArchiveController(WorkspaceArchiveProperties properties,
                                      WorkspaceArchiveImportService importService,
                                      ObjectMapper objectMapper,
                                      PlatformTransactionManager transactionManager,
                                      LoggingService loggingService) {
        this.properties = properties;
        this.importService = importService;
        this.objectMapper = objectMapper;
        // The worker thread runs each import through this template, which commits when the
        // callback returns and rolls back when it throws a RuntimeException.
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.loggingService = loggingService;
    }

    /**
     * An immutable snapshot: with() keeps id and importerId and replaces the rest, so every state
     * change swaps the map entry instead of mutating it.
     */
    public record Job(UUID id, UUID importerId, String state, WorkspaceArchiveImportService.Report report, String error) {
        Job with(String state, WorkspaceArchiveImportService.Report report, String error) {
            return new Job(id, importerId, state, report, error);
        }
    }

    @PostMapping(value = "/import", consumes = "multipart/form-data")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Import a layers-workspace-archive v1 zip as a new workspace")
    public ResponseEntity<Object> importArchive(@RequestParam("archive") MultipartFile archive,
                                                @RequestParam("demoDomain") String demoDomain,
                                                @RequestParam(value = "ownerPassword", required = false) String ownerPassword,
                                                @RequestParam(value = "workspaceName", required = false) String workspaceName,
                                                @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // Users outside the allow-list get the same 404 as a missing route rather than a 403.
        if (currentUser == null || !properties.isImportAllowedFor(currentUser.getEmail())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }

        if (!properties.isDemoDomain(demoDomain)) {
            return bad("demoDomain must be a reserved (.example/.test/.invalid) or configured demo domain");
        }
        // An absent or empty password skips the length check, while any non-empty one needs at
        // least 12 characters, so "" passes and "abc" is rejected.
        if (ownerPassword != null && !ownerPassword.isEmpty() && ownerPassword.length() < 12) {
            return bad("ownerPassword must be at least 12 characters");
        }

        WorkspaceArchive parsed;
        // Parsing here means format and reference errors come back at once as 400 instead of
        // ending in a FAILED job; the size cap comes from properties.
        try (InputStream in = archive.getInputStream()) {
            parsed = new WorkspaceArchiveReader(objectMapper, properties.getMaxArchiveBytes()).read(in);
        } catch (WorkspaceArchiveReader.InvalidArchiveException e) {
            return bad(e.getMessage());
        } catch (Exception e) {
            loggingService.logException(e);
            return bad("Archive cannot be read: " + e.getMessage());
        }

        UUID jobId = UUID.randomUUID();
        UUID importer = currentUser.getId();
        // The entry is stored before submission, so the worker's computeIfPresent calls find it
        // and the response below can read it back.
        jobs.put(jobId, new Job(jobId, importer, "QUEUED", null, null));

        WorkspaceArchiveImportService.Request request = new WorkspaceArchiveImportService.Request(
                parsed, importer, demoDomain, ownerPassword, workspaceName);

        executor.submit(() -> {
            jobs.computeIfPresent(jobId, (k, j) -> j.with("RUNNING", null, null));
            try {
                // The service's checked IOException is wrapped so it can leave the callback; as a
                // RuntimeException it makes the template roll back, then it is caught below and
                // recorded as FAILED.
                WorkspaceArchiveImportService.Report report = transactionTemplate.execute(status -> {
                    try {
                        return importService.importArchive(request);
                    } catch (IOException ioe) {
                        throw new UncheckedIOException(ioe);
                    }
                });
                jobs.computeIfPresent(jobId, (k, j) -> j.with("DONE", report, null));
                loggingService.logInfo("Workspace archive imported: " + report.workspaceId() + " " + report.counts());
            } catch (Exception e) {
                loggingService.logException(e);
                // String.valueOf turns a null message into the text "null" instead of storing
                // null.
                jobs.computeIfPresent(jobId, (k, j) -> j.with("FAILED", null, String.valueOf(e.getMessage())));
            }
        });

        // The body is the job as stored at this moment, usually QUEUED, but RUNNING or later if
        // the worker has already picked it up.
        return ResponseEntity.status(HttpStatus.ACCEPTED).body(jobs.get(jobId));
    }

    @GetMapping("/import/{jobId}")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> status(@PathVariable UUID jobId,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        Job job = jobs.get(jobId);
        // A missing job, another user's job and a user outside the allow-list all give the same
        // 404, so a caller cannot tell whether a job id exists.
        if (currentUser == null || !properties.isImportAllowedFor(currentUser.getEmail()) || job == null
                || !job.importerId().equals(currentUser.getId())) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        return ResponseEntity.ok(job);
    }

    @PreDestroy
    void stop() {
        // shutdownNow interrupts a running import and drops queued ones; their map entries keep
        // whatever state they last had.
        executor.shutdownNow();
    }

    /**
     * Shared 400 body with code ERR_BAD_REQUEST, used for both parameter and archive errors.
     */
    private static ResponseEntity<Object> bad(String message) {
        return ResponseEntity.badRequest()
                .body(new ApiErrorResponse(false, message, "ERR_BAD_REQUEST"));
    }
}
