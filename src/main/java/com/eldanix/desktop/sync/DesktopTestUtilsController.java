package com.eldanix.desktop.sync;

import com.eldanix.desktop.model.PendingAttachmentDownload;
import com.eldanix.desktop.model.PendingAttachmentDownloadRepository;
import com.eldanix.dto.AttachmentDTO;
import com.eldanix.dto.CommentDTO;
import com.eldanix.dto.PageDTO;
import com.eldanix.dto.ProjectDTO;
import com.eldanix.dto.ProjectTaskDTO;
import com.eldanix.dto.SprintDTO;
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.Page;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Sprint;
import com.eldanix.model.Workspace;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.SprintRepository;
import com.eldanix.repository.TaskRepository;
import com.eldanix.repository.WorkspaceRepository;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop-only test helpers.
 *
 * These endpoints explicitly trigger local-first workflows (sync/download) and expose
 * stored items for inspection.
 */
@RestController
@RequestMapping("/desktop/test-utils")
@org.springframework.context.annotation.Profile("desktop")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"}, allowCredentials = "true")
@RequiredArgsConstructor
public class DesktopTestUtilsController {

    // Supplied through the Lombok-generated constructor; each read endpoint uses one repository,
    // while seedDownload and clearDownloads share the pending-download repository.
    private final WorkspaceRepository workspaceRepository;
    private final PageRepository pageRepository;
    private final ProjectRepository projectRepository;
    private final SprintRepository sprintRepository;
    private final TaskRepository taskRepository;
    private final CommentRepository commentRepository;
    private final AttachmentRepository attachmentRepository;
    private final PendingAttachmentDownloadRepository pendingAttachmentDownloadRepository;
    private final DesktopAttachmentDownloadService downloadService;
    private final DtoMapper dtoMapper;
    private final LocalSyncService localSyncService;


    /**
     * Triggers a manual sync immediately.
     */
    @PostMapping("/manual-sync")
    public ResponseEntity<Void> manualSync(@RequestParam("serverUrl") String serverUrl) {
        // The 204 is built only after syncNow returns; any exception it throws leaves this method
        // instead of being turned into a response here.
        localSyncService.syncNow(serverUrl, SyncMode.PUSH_THEN_PULL);
        return ResponseEntity.noContent().build();
    }


    /**
     * Test helper: seed a download job into the queue.
     */
    @PostMapping("/downloads/seed")
    public ResponseEntity<SeedDownloadResponse> seedDownload(@RequestBody SeedDownloadRequest req) {
        // A missing body or a blank serverUrl yields 400 with no body; serverUrl is the only field
        // the request must carry.
        if (req == null || req.serverUrl() == null || req.serverUrl().isBlank()) {
            return ResponseEntity.badRequest().build();
        }

        // Blank or malformed ids become null instead of failing the request, and a null
        // workspaceId is stored as is.
        final UUID workspaceId = parseUuidOrNull(req.workspaceId());
        UUID attachmentId = parseUuidOrNull(req.attachmentId());
        if (attachmentId == null) {
            // Generate a fresh id when none (or an invalid one) was given.
            attachmentId = UUID.randomUUID();
        }

        // Matching is case-insensitive after trimming, e.g. " paused " becomes PAUSED; blank or
        // unknown text falls back to QUEUED.
        var st = parseStatusOrDefault(req.status(), PendingAttachmentDownload.Status.QUEUED);
        // Boolean.TRUE.equals treats a missing flag as false.
        boolean requiresApproval = Boolean.TRUE.equals(req.requiresApproval());
        // Blank reason strings are stored as null, not as empty text.
        String reasonCode = (req.reasonCode() != null && !req.reasonCode().isBlank())
                ? req.reasonCode().trim()
                : null;
        String approvalReason = (req.approvalReason() != null && !req.approvalReason().isBlank())
                ? req.approvalReason().trim()
                : null;

        // Jobs that require approval are always paused and carry a reason code.
        if (requiresApproval && st != PendingAttachmentDownload.Status.PAUSED) {
            st = PendingAttachmentDownload.Status.PAUSED;
        }
        // A default is filled in only when the caller gave no reason code; a supplied one is kept
        // even when approval is required.
        if (requiresApproval && (reasonCode == null || reasonCode.isBlank())) {
            reasonCode = "APPROVAL_REQUIRED";
        }

        var d = new PendingAttachmentDownload();
        d.setServerUrl(req.serverUrl().trim());
        d.setWorkspaceId(workspaceId);
        d.setAttachmentId(attachmentId);
        // Without a usable file name the attachment id plus ".bin" is used, e.g. "<attachment
        // uuid>.bin".
        d.setFileName(req.fileName() != null && !req.fileName().isBlank() ? req.fileName().trim() : (attachmentId + ".bin"));
        d.setContentType(req.contentType());
        // Zero or negative expected sizes are ignored, leaving whatever the new entity holds;
        // downloadedBytes accepts zero but not negative values.
        if (req.expectedBytes() != null && req.expectedBytes() > 0) {
            d.setExpectedBytes(req.expectedBytes());
        }
        if (req.downloadedBytes() != null && req.downloadedBytes() >= 0) {
            d.setDownloadedBytes(req.downloadedBytes());
        }
        // A null priority keeps the value the freshly constructed entity already has.
        d.setPriority(req.priority() != null ? req.priority() : d.getPriority());
        d.setStatus(st);
        d.setRequiresApproval(requiresApproval);
        d.setApprovalReason(approvalReason);
        d.setReasonCode(reasonCode);
        d.setLastError(req.lastError());
        d.setUpdatedAt(Instant.now());

        // The returned instance is used for the response so the id assigned on save is reported.
        var saved = pendingAttachmentDownloadRepository.save(d);

        // Kicking comes after the save, so the job already exists when the download service is
        // prompted; any exception from kick is swallowed and the seed still answers 200.
        if (Boolean.TRUE.equals(req.kick())) {
            try {
                downloadService.kick();
            } catch (Exception ignored) {
                // best effort
            }
        }

        // Ids and status go back as strings, null when unset.
        return ResponseEntity.ok(new SeedDownloadResponse(
                saved.getId(),
                saved.getServerUrl(),
                saved.getWorkspaceId() != null ? saved.getWorkspaceId().toString() : null,
                saved.getAttachmentId() != null ? saved.getAttachmentId().toString() : null,
                saved.getStatus() != null ? saved.getStatus().name() : null,
                saved.isRequiresApproval(),
                saved.getReasonCode()
        ));
    }

    /**
     * Test helper: clear all persisted download jobs.
     */
    @PostMapping("/downloads/clear")
    public ResponseEntity<Void> clearDownloads() {
        // Removes every download job, whatever its server or status.
        pendingAttachmentDownloadRepository.deleteAll();
        return ResponseEntity.noContent().build();
    }

    // Trims before parsing; UUID.fromString throws IllegalArgumentException on malformed text,
    // which is caught and turned into null, as are null and blank input.
    private static UUID parseUuidOrNull(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return UUID.fromString(s.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    // Upper-casing before Enum.valueOf lets any casing of a constant name match; anything else,
    // including null or blank, returns def.
    private static PendingAttachmentDownload.Status parseStatusOrDefault(String s, PendingAttachmentDownload.Status def) {
        if (s == null || s.isBlank()) return def;
        try {
            return PendingAttachmentDownload.Status.valueOf(s.trim().toUpperCase());
        } catch (Exception ignored) {
            return def;
        }
    }

    // JSON body for seedDownload; every component may be null, and only serverUrl is checked as
    // required.
    public record SeedDownloadRequest(
            String serverUrl,
            String workspaceId,
            String attachmentId,
            String fileName,
            Long expectedBytes,
            Long downloadedBytes,
            String contentType,
            String status,
            Integer priority,
            Boolean requiresApproval,
            String approvalReason,
            String reasonCode,
            String lastError,
            Boolean kick
    ) {
    }

    // Summary of the stored job as returned by seedDownload; id is the value assigned when the row
    // was saved.
    public record SeedDownloadResponse(
            Long id,
            String serverUrl,
            String workspaceId,
            String attachmentId,
            String status,
            boolean requiresApproval,
            String reasonCode
    ) {
    }

    // Same pattern in every read endpoint below: a missing row and a soft-deleted row both give
    // 404 with no body, so callers cannot tell them apart.
    @GetMapping("/workspace/{id}")
    public ResponseEntity<WorkspaceItemDTO> getWorkspace(@PathVariable UUID id){
        final Optional<Workspace> optional =  workspaceRepository.findById(id);

        if(optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        final Workspace entity = optional.get();

        if(entity.isDeleted()) {
            return ResponseEntity.notFound().build();
        }

        final WorkspaceItemDTO dto = dtoMapper.convertToWorkspaceItemDTO(entity);

        return ResponseEntity.ok(dto);
    }

    @GetMapping("/page/{id}")
    public ResponseEntity<PageDTO> getPage(@PathVariable UUID id){
        final Optional<Page> optional =  pageRepository.findById(id);

        if(optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        final Page entity = optional.get();

        if(entity.isDeleted()) {
            return ResponseEntity.notFound().build();
        }

        // convertToWorkspaceItemDTO is declared to return WorkspaceItemDTO; the cast relies on it
        // producing a PageDTO for a Page and would throw ClassCastException for any other subtype.
        final PageDTO dto = (PageDTO) dtoMapper.convertToWorkspaceItemDTO(entity);

        return ResponseEntity.ok(dto);
    }

    @GetMapping("/project/{id}")
    public ResponseEntity<ProjectDTO> getProject(@PathVariable UUID id){
        final Optional<Project> optional =  projectRepository.findById(id);

        if(optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        final Project entity = optional.get();

        if(entity.isDeleted()) {
            return ResponseEntity.notFound().build();
        }

        // Cast relies on the mapper producing a ProjectDTO for a Project entity.
        final ProjectDTO dto = (ProjectDTO) dtoMapper.convertToWorkspaceItemDTO(entity);

        return ResponseEntity.ok(dto);
    }

    @GetMapping("/sprint/{id}")
    public ResponseEntity<SprintDTO> getSprint(@PathVariable UUID id){
        final Optional<Sprint> optional =  sprintRepository.findById(id);

        if(optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        final Sprint entity = optional.get();

        if(entity.isDeleted()) {
            return ResponseEntity.notFound().build();
        }

        // Cast relies on the mapper producing a SprintDTO for a Sprint entity.
        final SprintDTO dto = (SprintDTO) dtoMapper.convertToWorkspaceItemDTO(entity);

        return ResponseEntity.ok(dto);
    }

    @GetMapping("/task/{id}")
    public ResponseEntity<ProjectTaskDTO> getTask(@PathVariable UUID id){
        final Optional<ProjectTask> optional =  taskRepository.findById(id);

        if(optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        final ProjectTask entity = optional.get();

        if(entity.isDeleted()) {
            return ResponseEntity.notFound().build();
        }

        // Cast relies on the mapper producing a ProjectTaskDTO for a ProjectTask entity.
        final ProjectTaskDTO dto = (ProjectTaskDTO) dtoMapper.convertToWorkspaceItemDTO(entity);

        return ResponseEntity.ok(dto);
    }

    @GetMapping("/comment/{id}")
    public ResponseEntity<CommentDTO> getComment(@PathVariable UUID id){
        final Optional<Comment> optional =  commentRepository.findById(id);

        if(optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        final Comment entity = optional.get();

        if(entity.isDeleted()) {
            return ResponseEntity.notFound().build();
        }

        // Comments and attachments have their own mapper methods, so no cast is needed here or in
        // getAttachment.
        final CommentDTO dto = dtoMapper.convertToCommentDTO(entity);

        return ResponseEntity.ok(dto);
    }

    @GetMapping("/attachment/{id}")
    public ResponseEntity<AttachmentDTO> getAttachment(@PathVariable UUID id){
        final Optional<Attachment> optional =  attachmentRepository.findById(id);

        if(optional.isEmpty()) {
            return ResponseEntity.notFound().build();
        }

        final Attachment entity = optional.get();

        if(entity.isDeleted()) {
            return ResponseEntity.notFound().build();
        }

        final AttachmentDTO dto = dtoMapper.convertToAttachmentDTO(entity);

        return ResponseEntity.ok(dto);
    }

}
