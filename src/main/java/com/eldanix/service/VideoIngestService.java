/*
 * Starts a video upload by validating the request, checking that the caller may edit the parent,
 * enforcing the per-mode size cap and charging the declared size to the parent's top workspace
 * quota. It then creates an Attachment with default owner access and a VideoAsset in UPLOADING
 * state that points at it. The response carries upload and status paths built from the new video
 * id, the current capabilities, the status read back through VideoStatusService, and quota figures
 * when a workspace was found. reserveQuota resolves the parent through the lookup helpers at the
 * bottom, following comment chains up to a workspace item, and everything runs inside the one
 * @Transactional init call.
 */
package com.eldanix.service;

import com.eldanix.dto.video.VideoInitRequestDTO;
import com.eldanix.dto.video.VideoInitResponseDTO;
import com.eldanix.dto.video.VideoStatusDTO;
import com.eldanix.exception.StorageLimitExceededException;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.ParentType;
import com.eldanix.model.RoleType;
import com.eldanix.model.VideoAsset;
import com.eldanix.model.VideoPipelineMode;
import com.eldanix.model.VideoState;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.CommentRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.VideoAssetRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class VideoIngestService {

    private final VideoCapabilitiesService capabilitiesService;
    private final VideoStatusService statusService;
    private final AttachmentRepository attachmentRepository;
    private final VideoAssetRepository videoAssetRepository;
    private final CommentRepository commentRepository;
    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final ChangeLogService changeLogService;
    private final WorkspaceQuotaService workspaceQuotaService;
    private final WorkspaceRecalcManager workspaceRecalcManager;

    /**
     * Figures after the reservation: availableBytes stays Long.MAX_VALUE when the limit is
     * Long.MAX_VALUE, and is otherwise limit minus used, clamped at zero.
     */
    private record StorageQuota(long usedBytes, long limitBytes, long availableBytes) {}

    @Transactional
    public VideoInitResponseDTO init(VideoInitRequestDTO req, UUID userId, UUID deviceId) {
        // The file is checked first, then parentId, then parentType, and all three checks run
        // before any lookup or write.
        if (req == null || req.getFile() == null) {
            throw new IllegalArgumentException("file is required");
        }
        if (req.getParentId() == null || req.getParentId().isBlank()) {
            throw new IllegalArgumentException("parentId is required");
        }
        if (req.getParentType() == null || req.getParentType().isBlank()) {
            throw new IllegalArgumentException("parentType is required");
        }

        // UUID.fromString throws IllegalArgumentException for a malformed parentId before any
        // access check, quota change or save.
        UUID parentId = UUID.fromString(req.getParentId());

        // --- ACL check ---
        boolean canEditParent = accessManager.hasPermission(
                userId.toString(),
                parentId,
                AccessRight.EDIT
        );
        // Permission is checked on the parent, because the attachment being created does not exist
        // yet.
        if (!canEditParent) {
            throw new SecurityException("Access denied");
        }

        Long total = req.getFile().getBytesTotal();
        // The boxed Long rejects a null value and also zero or negative sizes, so reserveQuota
        // below always receives a positive size from this method.
        if (total == null || total <= 0) {
            throw new IllegalArgumentException("file.bytesTotal must be > 0");
        }

        VideoPipelineMode pipeline = capabilitiesService.effectivePipelineMode();

        // Enforce upload limits based on mode
        long maxBytes = pipeline == VideoPipelineMode.FULL
                ? capabilitiesService.fullMaxBytes()
                : capabilitiesService.uploadOnlyMaxBytes();
        // A cap of zero or below means no cap: total=600 with maxBytes=500 throws, while
        // maxBytes=0 lets any size through.
        if (maxBytes > 0 && total > maxBytes) {
            throw new IllegalArgumentException(
                    "File is too large for this mode. bytesTotal=" + total + ", maxBytes=" + maxBytes
            );
        }

        // Reserve workspace quota immediately (upload size is known up-front).
        StorageQuota quota = reserveQuota(parentId, req.getParentType(), total);

        String originalName = req.getFile().getOriginalFileName();
        // extOf takes the text after the last dot, then sanitizeExt lowercases it, strips
        // non-alphanumerics and caps it at 10 characters, so "Clip.M-P4" gives "mp4" and "video"
        // gives "" and falls back to "bin".
        String ext = sanitizeExt(extOf(originalName));
        if (ext.isBlank()) {
            ext = "bin";
        }

        // Always create an Attachment immediately
        Date now = new Date();
        UUID attachmentId = UUID.randomUUID();
        // The stored name comes from the random id plus the sanitized extension, never from the
        // client's file name.
        String safeName = attachmentId + "." + ext;

        Attachment att = new Attachment();
        att.setId(attachmentId);
        att.setOriginalFileName(originalName);
        att.setContentType(req.getFile().getContentType());
        att.setFileSize(total);

        // Storage type and path stay null here, because this method writes no file bytes.
        att.setStorageType(null);
        att.setStoragePath(null);
        att.setFileName(safeName);

        // Parent scope
        att.setParentId(parentId);
        att.setParentType(req.getParentType());

        // Owner
        att.setOwnerId(userId);
        // The version starts at 0, and that value is what the change log entry below records.
        att.setVersion(0L);
        att.setDeleted(false);
        // deletedAt holds the epoch instead of null while deleted is false.
        att.setDeletedAt(new Date(0L));
        att.setCreatedAt(now);
        att.setUpdatedAt(now);

        // Saved before the access rows and the change log entry, which are all keyed by this
        // attachment's id.
        attachmentRepository.save(att);

        // --- default access: creator=OWNER(EDIT). Everyone else must be invited explicitly. ---
        assignDefaultAccess(att, userId, deviceId);

        // changeLogService is optional
        if (changeLogService != null) {
            changeLogService.logChange(att, userId, deviceId, "CREATE", att.getVersion());
        }

        VideoAsset v = new VideoAsset();
        v.setId(UUID.randomUUID());
        // The asset links to the attachment through sourceAttachmentId, which is the key
        // VideoPreviewService uses for previews and covers.
        v.setSourceAttachmentId(att.getId());
        v.setOwnerId(userId);
        v.setParentId(parentId);
        v.setParentType(req.getParentType());
        v.setOriginalFileName(originalName);
        v.setContentType(req.getFile().getContentType());
        v.setExt(ext);
        v.setBytesTotal(total);
        // Upload progress starts at zero against the bytesTotal taken from the request.
        v.setBytesReceived(0L);
        v.setUploadStartedAt(now);
        v.setUploadUpdatedAt(now);

        v.setPipelineMode(pipeline);
        v.setState(VideoState.UPLOADING);
        // A null or false flag from the request both become false.
        v.setAutogenDisabled(Boolean.TRUE.equals(req.getAutogenDisabled()));

        v.setCreatedAt(now);
        v.setUpdatedAt(now);

        videoAssetRepository.save(v);

        // Build response
        VideoInitResponseDTO resp = new VideoInitResponseDTO();
        resp.setVideoId(v.getId());
        resp.setSourceAttachmentId(att.getId());
        // Both paths use the video id, not the attachment id.
        resp.setUploadUrl("/v1/videos/" + v.getId() + "/upload");
        resp.setStatusUrl("/v1/videos/" + v.getId() + "/status");
        resp.setCapabilities(capabilitiesService.getCapabilities());

        // Provide the current status.
        VideoStatusDTO status = statusService.getStatus(v.getId(), userId);
        // The status is read only after the asset is saved, so getStatus looks up an asset that is
        // already stored.
        resp.setStatus(status);

        // Include storage quota info.
        if (quota != null) {
            // quota is null when the parent resolves to no workspace. In that case the storage
            // fields are left unset.
            resp.setStorageUsedBytes(quota.usedBytes);
            resp.setStorageLimitBytes(quota.limitBytes);
            resp.setStorageAvailableBytes(quota.availableBytes);
        }

        return resp;
    }

    /**
     * Writes two access entries keyed by the attachment id: an OWNER role for the creator, and an
     * EDIT permission of type PRIVATE whose method chain holds only NONE.
     */
    private void assignDefaultAccess(Attachment attachment, UUID userId, UUID deviceId) {
        // Creator gets OWNER role
        accessManager.createRole(
                attachment.getId(),
                userId,
                null,
                RoleType.OWNER,
                deviceId
        );

        // Explicitly store NONE for everyone else
        List<AccessMethod> chain = new ArrayList<>();
        chain.add(AccessMethod.NONE);

        accessManager.createPermission(
                attachment.getId(),
                userId,
                null,
                AccessRight.EDIT,
                AccessType.PRIVATE,
                chain,
                deviceId
        );
    }

    /**
     * Returns "" for null, for a name with no dot, or for a name with a trailing dot; "a.tar.gz"
     * gives "gz", and ".mp4" gives "mp4" because a dot at index 0 still counts.
     */
    private static String extOf(String name) {
        if (name == null) return "";
        int p = name.lastIndexOf('.');
        if (p < 0 || p == name.length() - 1) return "";
        return name.substring(p + 1);
    }

    /**
     * Lowercasing with Locale.ROOT keeps locale rules from changing letters, and the 10-character
     * cap is applied after stripping, so "ABCDEFGHIJKL" becomes "abcdefghij".
     */
    private static String sanitizeExt(String ext) {
        if (ext == null) return "";
        String e = ext.trim().toLowerCase(Locale.ROOT);
        e = e.replaceAll("[^a-z0-9]", "");
        if (e.length() > 10) e = e.substring(0, 10);
        return e;
    }

    /**
     * Returns null and reserves nothing when no workspace resolves for the parent, whatever type
     * the client declared. Otherwise it charges the upload to the top workspace, or throws
     * StorageLimitExceededException if used + new > limit. For example, used=900, new=200,
     * limit=1000 throws.
     */
    private StorageQuota reserveQuota(UUID parentId, String parentTypeRaw, long bytesToReserve) {
        // A null id or type skips quota handling and reserves nothing.
        if (parentId == null || parentTypeRaw == null) return null;

        ParentType pt;
        try {
            // Any parse failure, such as an unknown name, leaves pt null, which sends the lookup
            // to the any-type search.
            pt = ParentType.valueOf(parentTypeRaw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            pt = null;
        }

        // The declared type is not trusted alone: an unparsable, USER or mismatched type is
        // resolved against the stored items.
        WorkspaceItem parentItem = (pt == null || pt == ParentType.USER)
                ? null
                : findRealParentItem(parentId, pt);
        // Also covers a declared type that parses but finds no item under that type.
        if (parentItem == null) parentItem = findParentItemAnyType(parentId);
        if (parentItem == null) return null;

        // The charge goes to the top workspace of the item's tree, not to the workspace nearest
        // the parent; if that workspace is missing, nothing is reserved.
        UUID topWsId = entityManager.findTopWorkspaceIdForItem(parentItem);
        Workspace ws = entityManager.findWorkspaceById(topWsId).orElse(null);
        if (ws == null) return null;

        // A negative stored usage is treated as zero.
        long used = Math.max(0L, ws.getStorageUsedBytes());
        long limit = workspaceQuotaService.resolveStorageLimitBytes(ws);

        // Check required quota: used + new must be <= limit.
        if (bytesToReserve > 0 && used + bytesToReserve > limit) {
            throw new StorageLimitExceededException(
                "Storage limit exceeded (used=" + used + ", new=" + bytesToReserve + ", limit=" + limit + ")"
            );
        }

        // When bytesToReserve is zero or negative, usedAfter equals used and nothing is written.
        long usedAfter = used + Math.max(0L, bytesToReserve);
        if (bytesToReserve > 0) {
            // The workspace counter is raised in place and saved, then a recalculation is
            // scheduled for that workspace id.
            ws.setStorageUsedBytes(usedAfter);
            entityManager.saveWorkspace(ws);
            // Schedule a recalc of the workspace stats.
            workspaceRecalcManager.scheduleRecalc(ws.getId());
        }

        // For example, limit=1000 and usedAfter=700 give 300 available.
        long available = (limit == Long.MAX_VALUE) ? Long.MAX_VALUE : Math.max(0L, limit - usedAfter);
        return new StorageQuota(usedAfter, limit, available);
    }

    /**
     * Comment ids are checked first so that they resolve through their parent chain; otherwise
     * each ParentType except USER and COMMENT is tried in declaration order, and the first match
     * wins.
     */
    WorkspaceItem findParentItemAnyType(UUID parentId) {
        if (commentRepository.findById(parentId).isPresent()) {
            return findRealParentForComment(parentId);
        }
        for (ParentType t : ParentType.values()) {
            if (t == ParentType.USER || t == ParentType.COMMENT) continue;
            WorkspaceItem item = entityManager.findWorkspaceItemById(parentId, t).orElse(null);
            if (item != null) return item;
        }
        return null;
    }

    private WorkspaceItem findRealParentItem(UUID parentId, ParentType parentType) {
        if (parentType == ParentType.COMMENT) {
            return findRealParentForComment(parentId);
        }
        return entityManager.findWorkspaceItemById(parentId, parentType).orElse(null);
    }

    /**
     * Follows the parent links recursively while the parent type is COMMENT. A missing comment
     * throws NoSuchElementException out of init, while an unknown or USER parent type returns
     * null, so no quota is reserved.
     */
    private WorkspaceItem findRealParentForComment(UUID commentId) {
        Comment c = commentRepository.findById(commentId)
                .orElseThrow(() -> new NoSuchElementException("Comment not found: " + commentId));
        // The comparison ignores case, so "comment" also recurses.
        if ("COMMENT".equalsIgnoreCase(c.getParentType())) {
            return findRealParentForComment(c.getParentId());
        }
        ParentType pt;
        try {
            pt = ParentType.valueOf(c.getParentType().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (pt == ParentType.USER) return null;
        return entityManager.findWorkspaceItemById(c.getParentId(), pt).orElse(null);
    }
}
