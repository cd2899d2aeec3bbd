package com.eldanix.repository;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.dto.AttachmentDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.CustomField;
import com.eldanix.model.Favorite;
import com.eldanix.model.FieldOption;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Group;
import com.eldanix.model.HierarchyEntity;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Priority;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.Role;
import com.eldanix.model.SprintStatus;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskLink;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.service.AttachmentsDeletedEvent;
import com.eldanix.service.ChangeLogSeqService;
import com.eldanix.service.ChangeLogService;
import com.eldanix.service.ParentTypeCacheService;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class EntityManager {

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private ChangeLogService changeLogService;
    @Autowired
    private LoggingService loggingService;
    @Autowired
    private PermissionRepository permissionRepository;
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private HierarchyRepository hierarchyRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private FavoriteRepository favoriteRepository;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private CommentRepository commentRepository;
    @Autowired
    private AttachmentRepository attachmentRepository;
    @Autowired
    private ParentTypeCacheService parentTypeCache;
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private ChangeLogSeqService changeLogSeqService;
    @Autowired
    private ItemStatusRepository itemStatusRepository;
    @Autowired
    private TaskTypeRepository taskTypeRepository;
    @Autowired
    private TagRepository tagRepository;
    @Autowired
    private PriorityRepository priorityRepository;
    @Autowired
    private ProjectStatusRepository projectStatusRepository;
    @Autowired
    private SprintStatusRepository sprintStatusRepository;
    @Autowired
    private CustomFieldRepository customFieldRepository;
    @Autowired
    private FieldOptionRepository fieldOptionRepository;
    @Autowired
    private TaskAttributeValueRepository taskAttributeValueRepository;
    @Autowired
    private TaskLinkRepository taskLinkRepository;
    @Autowired
    private ExternalConfig externalConfig;

    private final Map<UUID, UUID> topWorkspaceCache = new ConcurrentHashMap<>();

    /**
     * Applies a DELETE received through sync. Types with a parent type are workspace items: they
     * get a tombstone in the hierarchy table and a sequenced change log entry. Every other type
     * goes through the switch below. A missing entity is skipped without error, and an unknown
     * non-workspace type throws IllegalArgumentException.
     */
    public void applyDeleteChange(String entityType, UUID entityId, String data, UUID userId, UUID deviceId, Long clientVersion) throws Exception {
        ParentType pts = getParentTypeForEntityType(entityType);
        if (pts != null) {
            Optional<? extends WorkspaceItem> opt = findWorkspaceItemById(entityId, pts);
            // With no local row but a non-blank payload, the item is created first so the delete
            // still leaves a tombstone. A failure here is only logged, so one bad payload cannot
            // abort the whole apply.
            if (opt.isEmpty() && data != null && !data.isBlank()) {
                try {
                    applyCreateChange(entityType, entityId, data, userId, deviceId, clientVersion);
                    opt = findWorkspaceItemById(entityId, pts);
                } catch (Exception ex) {
                    loggingService.logInfo("DELETE materialization failed for " + entityType + " id=" + entityId + ": " + ex.getMessage());
                }
            }
            // This covers both cases: no payload, or materialization that failed or still found
            // nothing.
            if (opt.isEmpty()) {
                loggingService.logInfo("Skip DELETE apply for missing " + entityType + " id=" + entityId + " (no local row and no usable payload)");
                return;
            }

            // The cached top-workspace lookup for this id must not outlive the delete.
            if (entityId != null) {
                topWorkspaceCache.remove(entityId);
            }
            WorkspaceItem item = opt.get();
            Long currentVersion = item.getVersion();
            // In a local-only context, an incoming version older than the stored one leaves the
            // row untouched.
            if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersion, clientVersion)) {
                return;
            }
            item.setDeleted(true);
            // An earlier deletion time is kept. A zero epoch timestamp counts as unset.
            if (item.getDeletedAt() == null || item.getDeletedAt().getTime() == 0) {
                item.setDeletedAt(new Date());
            }
            item.setUpdatedAt(new Date());
            // A null result leaves the stored version as it was.
            Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
            if (resolvedVersion != null) item.setVersion(resolvedVersion);
            saveWorkspaceItem(item);

            // One sequence number is shared by the hierarchy tombstone and the change log entry,
            // so both describe the same step.
            long seq = changeLogSeqService.nextSeq();
            // The hierarchy row may not exist yet. In that case it is rebuilt from the item, and
            // the item's class name stands in for a missing name.
            HierarchyEntity he = hierarchyRepository.findById(item.getId()).orElseGet(HierarchyEntity::new);
            he.setId(item.getId());
            he.setName(item.getName() != null ? item.getName() : item.getClass().getSimpleName());
            he.setParentId(item.getParentId());
            he.setType(item.getClass().getSimpleName().toUpperCase(Locale.ROOT));
            if (he.getAdditionalData() == null) he.setAdditionalData(buildDefaultAdditionalData(item));
            if (he.getCreatedAt() == null) he.setCreatedAt(item.getCreatedAt() != null ? item.getCreatedAt() : new Date());
            he.setUpdatedAt(new Date());
            he.setDeleted(true);
            he.setDeletedAt(new Date());
            // A zero createdSeq means it was never set. An existing creation sequence is
            // preserved, while the updated and deleted sequences always move to this one.
            if (he.getCreatedSeq() == 0) he.setCreatedSeq(seq);
            he.setUpdatedSeq(seq);
            he.setDeletedSeq(seq);
            saveHierarchyEntity(he);

            // Evicted after both saves, so the next lookup reads the deleted state rather than a
            // cached parent type.
            parentTypeCache.evictParentTypeCacheFor(item.getId());
            // A null version is logged as 0.
            changeLogService.logChangeWithSeq(item, userId, deviceId, "DELETE", item.getVersion() != null ? item.getVersion() : 0L, seq);
            return;
        }

        // Unlike workspace items, non-workspace entities are never materialized from the payload.
        // If there is no local row, nothing happens.
        Object ent = findNonWorkspaceEntityById(entityType, entityId);
        if (ent == null) {
            return;
        }

        // The type name is upper-cased with the root locale and trimmed before matching, so "tag "
        // and "Tag" both reach the TAG case.
        switch (entityType.toUpperCase(Locale.ROOT).trim()) {
            // For these simple cases only the deleted flag and the version change. No deletedAt,
            // no updatedAt and no change log entry are written.
            case "USER": {
                User u = (User) ent;
                Long currentVersion = u.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, u.isDeleted())) return;
                u.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) u.setVersion(resolvedVersion);
                userRepository.save(u);
                break;
            }
            case "GROUP": {
                Group g = (Group) ent;
                Long currentVersion = g.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, g.isDeleted())) return;
                g.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) g.setVersion(resolvedVersion);
                groupRepository.save(g);
                break;
            }
            case "ROLE": {
                Role r = (Role) ent;
                Long currentVersion = r.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, r.isDeleted())) return;
                r.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) r.setVersion(resolvedVersion);
                roleRepository.save(r);
                break;
            }
            case "PERMISSION": {
                Permission perm = (Permission) ent;
                Long currentVersion = perm.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, perm.isDeleted())) return;
                perm.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) perm.setVersion(resolvedVersion);
                permissionRepository.save(perm);
                break;
            }
            case "FAVORITE": {
                Favorite existingFav = (Favorite) ent;
                Long currentVersion = existingFav.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, existingFav.isDeleted())) return;
                existingFav.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) existingFav.setVersion(resolvedVersion);
                favoriteRepository.save(existingFav); // update existing record
                break;
            }
            case "COMMENT": {
                Comment comment = (Comment) ent;
                Long currentVersion = comment.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, comment.isDeleted())) return;
                comment.setDeleted(true);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) comment.setVersion(resolvedVersion);
                commentRepository.save(comment);
                break;
            }
            case "ATTACHMENT": {
                // The payload is parsed before the skip check, so an ATTACHMENT delete needs valid
                // JSON in data. A parse error propagates as an exception.
                AttachmentDTO aDto = objectMapper.readValue(data, AttachmentDTO.class);
                    Attachment attachment = (Attachment) ent;
                    // This is checked before any field is overwritten. An attachment whose bytes
                    // are still on local disk stays LOCAL, whatever storage type the payload
                    // claims.
                    boolean preserveLocalBytes = hasLocalAttachmentFile(attachment);
                    Long currentVersion = attachment.getVersion();
                    if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, attachment.isDeleted())) return;
                    // The tombstone also takes its metadata from the payload, so the deleted row
                    // matches the sender's view.
                    attachment.setOriginalFileName(aDto.getOriginalFileName());
                    attachment.setContentType(aDto.getContentType());
                    attachment.setFileSize(aDto.getFileSize());

                    if (preserveLocalBytes) {
                        attachment.setStorageType(FileStorageType.LOCAL);
                        setLocalAttachmentStoragePath(attachment);
                    } else if (aDto.getStorageType() != null) {
                        attachment.setStorageType(aDto.getStorageType());
                        if (attachment.getStorageType() == FileStorageType.LOCAL) {
                            setLocalAttachmentStoragePath(attachment);
                        } else if (attachment.getStorageType() == FileStorageType.S3) {
                            // For S3 the payload's storage path is treated as the bucket name. A
                            // blank or missing path falls back to the configured bucket.
                            String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank())
                                    ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                            attachment.setStoragePath(bucket);
                        } else {
                            attachment.setStoragePath(null);
                        }
                    } else if (attachment.getStorageType() == FileStorageType.LOCAL) {
                        setLocalAttachmentStoragePath(attachment);
                    } else if (attachment.getStorageType() == FileStorageType.S3) {
                        String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank())
                                ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                        attachment.setStoragePath(bucket);
                    } else {
                        attachment.setStoragePath(null);
                    }
                    // How the name is resolved depends on whether local bytes were preserved. It
                    // must run after the storage fields above are set.
                    attachment.setFileName(resolveLocalAttachmentFileName(attachment, aDto.getFileName(), preserveLocalBytes));
                    // parentId must be a valid UUID string. A null or malformed value throws here,
                    // before anything is saved.
                    attachment.setParentId(java.util.UUID.fromString(aDto.getParentId()));
                    attachment.setParentType(aDto.getParentType());
                    attachment.setOwnerId(aDto.getOwnerId());
                    attachment.setDeleted(true);
                    Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                    if (resolvedVersion != null) attachment.setVersion(resolvedVersion);
                    if (aDto.getCreatedAt() != null) attachment.setCreatedAt(aDto.getCreatedAt());
                    // updatedAt falls back to now when the payload has none.
                    attachment.setUpdatedAt(aDto.getUpdatedAt() != null ? aDto.getUpdatedAt() : new Date());
                    attachmentRepository.save(attachment);
                    // The event is published only after the save, and only when an id exists, so
                    // listeners see the attachment already marked deleted.
                    if (attachment.getId() != null) {
                        publisher.publishEvent(new AttachmentsDeletedEvent(List.of(attachment.getId())));
                    }
                break;
            }
            case "ITEMSTATUS": {
                com.eldanix.model.ItemStatus st = (com.eldanix.model.ItemStatus) ent;
                Long currentVersion = st.getVersion();
                // A null stored version is treated through safeVersion so it can be compared with
                // clientVersion.
                long sv = safeVersion(currentVersion);
                // A row that is already deleted at the same or a newer version is skipped in every
                // context, not only local-only. For example, stored version 5 skips client 4 or 5,
                // but client 6 goes on. These three types are also the only switch cases that
                // write a change log entry.
                if (clientVersion != null && st.isDeleted() && sv >= clientVersion) return;
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, st.isDeleted())) return;
                st.setDeleted(true);
                st.setUpdatedAt(new Date());
                if (st.getDeletedAt() == null || st.getDeletedAt().getTime() == 0) st.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) st.setVersion(resolvedVersion);
                // The change log records the saved instance, so it carries the version that was
                // actually persisted.
                com.eldanix.model.ItemStatus savedItemStatus = itemStatusRepository.save(st);
                changeLogService.logChange(savedItemStatus, userId, deviceId, "DELETE", savedItemStatus.getVersion() != null ? savedItemStatus.getVersion() : 0L);
                break;
            }
            case "TASKTYPE": {
                com.eldanix.model.TaskType tt = (com.eldanix.model.TaskType) ent;
                Long currentVersion = tt.getVersion();
                // Same rule as ITEMSTATUS: a deletion already stored at an equal or higher version
                // is not applied again.
                long sv = safeVersion(currentVersion);
                if (clientVersion != null && tt.isDeleted() && sv >= clientVersion) return;
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, tt.isDeleted())) return;
                tt.setDeleted(true);
                tt.setUpdatedAt(new Date());
                if (tt.getDeletedAt() == null || tt.getDeletedAt().getTime() == 0) tt.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) tt.setVersion(resolvedVersion);
                com.eldanix.model.TaskType savedTaskType = taskTypeRepository.save(tt);
                changeLogService.logChange(savedTaskType, userId, deviceId, "DELETE", savedTaskType.getVersion() != null ? savedTaskType.getVersion() : 0L);
                break;
            }
            case "TAG": {
                com.eldanix.model.Tag tag = (com.eldanix.model.Tag) ent;
                Long currentVersion = tag.getVersion();
                // Same rule as ITEMSTATUS: a deletion already stored at an equal or higher version
                // is not applied again.
                long sv = safeVersion(currentVersion);
                if (clientVersion != null && tag.isDeleted() && sv >= clientVersion) return;
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, tag.isDeleted())) return;
                tag.setDeleted(true);
                tag.setUpdatedAt(new Date());
                if (tag.getDeletedAt() == null || tag.getDeletedAt().getTime() == 0) tag.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) tag.setVersion(resolvedVersion);
                com.eldanix.model.Tag savedTag = tagRepository.save(tag);
                changeLogService.logChange(savedTag, userId, deviceId, "DELETE", savedTag.getVersion() != null ? savedTag.getVersion() : 0L);
                break;
            }
            case "PRIORITY": {
                Priority p = (Priority) ent;
                Long currentVersion = p.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, p.isDeleted())) return;
                // Best-effort field sync before marking deleted.
                if (data != null && !data.isBlank()) updateFromSyncPayload(p, data);
                p.setDeleted(true);
                if (p.getDeletedAt() == null || p.getDeletedAt().getTime() == 0) p.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) p.setVersion(resolvedVersion);
                // The id is set again after the payload merge, so the save targets the row that
                // was looked up whatever id the payload carried.
                p.setId(entityId);
                priorityRepository.save(p);
                break;
            }
            case "PROJECTSTATUS": {
                ProjectStatus s = (ProjectStatus) ent;
                Long currentVersion = s.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, s.isDeleted())) return;
                // The payload merge runs before the deleted flag and version are set, so those
                // values win over anything in the payload.
                if (data != null && !data.isBlank()) updateFromSyncPayload(s, data);
                s.setDeleted(true);
                if (s.getDeletedAt() == null || s.getDeletedAt().getTime() == 0) s.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) s.setVersion(resolvedVersion);
                // The id is set again after the merge so the save updates the looked-up row.
                s.setId(entityId);
                projectStatusRepository.save(s);
                break;
            }
            case "SPRINTSTATUS": {
                SprintStatus s = (SprintStatus) ent;
                Long currentVersion = s.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, s.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(s, data);
                s.setDeleted(true);
                if (s.getDeletedAt() == null || s.getDeletedAt().getTime() == 0) s.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) s.setVersion(resolvedVersion);
                // The id is set again after the merge so the save updates the looked-up row.
                s.setId(entityId);
                sprintStatusRepository.save(s);
                break;
            }
            case "CUSTOMFIELD": {
                CustomField cf = (CustomField) ent;
                Long currentVersion = cf.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, cf.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(cf, data);
                cf.setDeleted(true);
                if (cf.getDeletedAt() == null || cf.getDeletedAt().getTime() == 0) cf.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) cf.setVersion(resolvedVersion);
                // The id is set again after the merge so the save updates the looked-up row.
                cf.setId(entityId);
                customFieldRepository.save(cf);
                break;
            }
            case "FIELDOPTION": {
                FieldOption fo = (FieldOption) ent;
                Long currentVersion = fo.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, fo.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(fo, data);
                fo.setDeleted(true);
                if (fo.getDeletedAt() == null || fo.getDeletedAt().getTime() == 0) fo.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) fo.setVersion(resolvedVersion);
                // The id is set again after the merge so the save updates the looked-up row.
                fo.setId(entityId);
                fieldOptionRepository.save(fo);
                break;
            }
            case "TASKATTRIBUTEVALUE": {
                TaskAttributeValue v = (TaskAttributeValue) ent;
                Long currentVersion = v.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, v.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(v, data);
                v.setDeleted(true);
                if (v.getDeletedAt() == null || v.getDeletedAt().getTime() == 0) v.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) v.setVersion(resolvedVersion);
                // The id is set again after the merge so the save updates the looked-up row.
                v.setId(entityId);
                taskAttributeValueRepository.save(v);
                break;
            }
            case "TASKLINK": {
                TaskLink l = (TaskLink) ent;
                Long currentVersion = l.getVersion();
                if (shouldSkipDeleteForLocalApply(currentVersion, clientVersion, l.isDeleted())) return;
                if (data != null && !data.isBlank()) updateFromSyncPayload(l, data);
                l.setDeleted(true);
                if (l.getDeletedAt() == null || l.getDeletedAt().getTime() == 0) l.setDeletedAt(new Date());
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) l.setVersion(resolvedVersion);
                // The id is set again after the merge so the save updates the looked-up row.
                l.setId(entityId);
                taskLinkRepository.save(l);
                break;
            }
            // Reached only for a type that has neither a parent type nor a case here, yet still
            // resolved to an entity.
            default:
                throw new IllegalArgumentException("Unsupported entityType for DELETE: " + entityType);
        }
    }


}
