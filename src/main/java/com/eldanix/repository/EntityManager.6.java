package com.eldanix.repository;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.dto.AttachmentDTO;
import com.eldanix.dto.CommentDTO;
import com.eldanix.dto.FavoriteDTO;
import com.eldanix.dto.GroupDTO;
import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.RoleDTO;
import com.eldanix.dto.UserDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.CommentResolution;
import com.eldanix.model.CustomField;
import com.eldanix.model.Favorite;
import com.eldanix.model.FieldOption;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Group;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Priority;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.SprintStatus;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskLink;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.service.ChangeLogService;
import com.eldanix.util.UserAvatarUrl;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EntityManager {

    @Autowired
    private ChangeLogService changeLogService;
    @Autowired
    private AttachmentRepository attachmentRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private LoggingService loggingService;
    @Autowired
    private PermissionRepository permissionRepository;
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private FavoriteRepository favoriteRepository;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private CommentRepository commentRepository;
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

    public void applyUpdateChange(String entityType, UUID entityId, String data, UUID userId, UUID deviceId, Long clientVersion) throws Exception {
        ParentType parentType = getParentTypeForEntityType(entityType);
        if (parentType != null) {
            Optional<? extends WorkspaceItem> opt = findWorkspaceItemById(entityId, parentType);
            if (opt.isEmpty()) {
                applyCreateChange(entityType, entityId, data, userId, deviceId, clientVersion);
                return;
            }
            WorkspaceItem existing = opt.get();
            Long currentVersion = existing.getVersion();
            Boolean incomingDeleted = extractIncomingDeletedFlag(data);
            if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersion, clientVersion)) {
                return;
            }
            // A deleted item is not revived by a non-deleting update that is not newer than the tombstone.
            if (ChangeLogService.isLocalOnlyContext() && existing.isDeleted() && !Boolean.TRUE.equals(incomingDeleted)
                    && (clientVersion == null || clientVersion <= safeVersion(currentVersion))) {
                loggingService.logInfo("Skip stale tombstone revive for " + entityType + " id=" + entityId
                        + " incomingVersion=" + clientVersion + " currentVersion=" + currentVersion);
                return;
            }
            updateFromSyncPayload(existing, data);
            existing.setId(entityId);
            Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
            if (resolvedVersion != null) {
                existing.setVersion(resolvedVersion);
            }
            updateWorkspaceItemForSync(existing, userId, deviceId);
            return;
        }
        Object entity = findNonWorkspaceEntityById(entityType, entityId);
        if (entity == null) {
            applyCreateChange(entityType, entityId, data, userId, deviceId, clientVersion);
            return;
        }
        switch (entityType.toUpperCase(Locale.ROOT).trim()) {
            case "USER":
                UserDTO uDto = objectMapper.readValue(data, UserDTO.class);
                User u = (User) entity;
                Long currentVersion = u.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersion, clientVersion)) {
                    return;
                }
                u.setName(uDto.getName());
                applyUserEmailFromSync(u, uDto.getEmail(), entityId);
                u.setDarkMode(uDto.isDarkMode());
                u.setMetaData(uDto.getMetaData());
                u.setNickname(uDto.getNickname());
                u.setTimeZone(uDto.getTimeZone());
                u.setCountry(uDto.getCountry());
                u.setRegion(uDto.getRegion());
                u.setTwoFactorEnabled(uDto.isTwoFactorEnabled());
                u.setTotpSecret(uDto.getTotpSecret());
                u.setProfilePictureUrl(UserAvatarUrl.storable(uDto.getProfilePictureUrl(), u.getProfilePictureUrl()));
                u.setLang(uDto.getLang());
                u.setConfirmed(uDto.isConfirmed());
                u.setActiveWorkspaceId(uDto.getActiveWorkspaceId() != null ? uDto.getActiveWorkspaceId().toString() : null);
                Long resolvedVersion = resolveVersionForSyncApply(entityType, entityId, currentVersion, clientVersion, deviceId, data);
                if (resolvedVersion != null) {
                    u.setVersion(resolvedVersion);
                }
                u.setDeleted(uDto.isDeleted());
                u.setAccessDisabled(uDto.isAccessDisabled());
                u.getGroupIds().clear();
                for (java.util.UUID gId : uDto.getGroupIds()) {
                    u.getGroupIds().add(gId.toString());
                }
                u.setDeviceId(uDto.getDeviceId());
                u.setCreatedAt(uDto.getCreatedAt());
                u.setUpdatedAt(uDto.getUpdatedAt());
                userRepository.save(u);
                break;
            case "GROUP":
                GroupDTO gDto = objectMapper.readValue(data, GroupDTO.class);
                Group grp = (Group) entity;
                Long currentVersionGrp = grp.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionGrp, clientVersion)) {
                    return;
                }
                grp.setName(gDto.getName());
                grp.getUserIds().clear();
                grp.setUpdatedAt(gDto.getUpdatedAt());
                grp.setCreatedAt(gDto.getCreatedAt());
                grp.setDeleted(gDto.isDeleted());
                if (gDto.getUserIds() != null) {
                    for (java.util.UUID uid : gDto.getUserIds()) {
                        grp.getUserIds().add(uid.toString());
                    }
                }
                Long resolvedVersionGrp = resolveVersionForSyncApply(entityType, entityId, currentVersionGrp, clientVersion, deviceId, data);
                if (resolvedVersionGrp != null) {
                    grp.setVersion(resolvedVersionGrp);
                }
                groupRepository.save(grp);
                break;
            case "ROLE":
                RoleDTO rDto = objectMapper.readValue(data, RoleDTO.class);
                Role role = (Role) entity;
                Long currentVersionRole = role.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionRole, clientVersion)) {
                    return;
                }
                role.setRoleType(RoleType.valueOf(rDto.getRoleType()));
                role.setWorkspaceItemId(rDto.getWorkspaceItemId());
                role.setUserId(rDto.getUserId());
                role.setGroupId(rDto.getGroupId());
                role.setUpdatedAt(rDto.getUpdatedAt());
                role.setCreatedAt(rDto.getCreatedAt());
                role.setDeleted(rDto.isDeleted());
                Long resolvedVersionRole = resolveVersionForSyncApply(entityType, entityId, currentVersionRole, clientVersion, deviceId, data);
                if (resolvedVersionRole != null) {
                    role.setVersion(resolvedVersionRole);
                }
                roleRepository.save(role);
                break;
            case "PERMISSION":
                PermissionDTO permDto = objectMapper.readValue(data, PermissionDTO.class);
                Permission perm = (Permission) entity;
                Long currentVersionPerm = perm.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionPerm, clientVersion)) {
                    return;
                }
                perm.setWorkspaceItemId(permDto.getWorkspaceItemId());
                perm.setUserId(permDto.getUserId());
                perm.setGroupId(permDto.getGroupId());
                perm.setAccessRight(AccessRight.valueOf(permDto.getAccessRight()));
                perm.setAccessType(AccessType.valueOf(permDto.getAccessType()));
                perm.setUpdatedAt(permDto.getUpdatedAt());
                perm.setCreatedAt(permDto.getCreatedAt());
                perm.setDeleted(permDto.isDeleted());
                perm.setMethodChain(permDto.getMethodChain());
                Long resolvedVersionPerm = resolveVersionForSyncApply(entityType, entityId, currentVersionPerm, clientVersion, deviceId, data);
                if (resolvedVersionPerm != null) {
                    perm.setVersion(resolvedVersionPerm);
                }
                permissionRepository.save(perm);
                break;
            case "FAVORITE":
                FavoriteDTO favDto = objectMapper.readValue(data, FavoriteDTO.class);
                Favorite existingFav = (Favorite) entity;
                Long currentVersionFav = existingFav.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionFav, clientVersion)) {
                    return;
                }
                existingFav.setUserId(favDto.getUserId());
                existingFav.setWorkspaceId(favDto.getWorkspaceId());
                existingFav.setWorkspaceItemId(favDto.getWorkspaceItemId());
                existingFav.setDeleted(favDto.isDeleted());
                existingFav.setCreatedAt(favDto.getCreatedAt() != null ? favDto.getCreatedAt() : existingFav.getCreatedAt());
                existingFav.setUpdatedAt(favDto.getUpdatedAt() != null ? favDto.getUpdatedAt() : new Date());
                Long resolvedVersionFav = resolveVersionForSyncApply(entityType, entityId, currentVersionFav, clientVersion, deviceId, data);
                if (resolvedVersionFav != null) {
                    existingFav.setVersion(resolvedVersionFav);
                }
                favoriteRepository.save(existingFav);
                break;
            case "COMMENT":
                CommentDTO cDto = objectMapper.readValue(data, CommentDTO.class);
                Comment comment = (Comment) entity;
                Long currentVersionComment = comment.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionComment, clientVersion)) {
                    return;
                }
                comment.setText(cDto.getText());
                comment.setParentType(cDto.getParentType());
                comment.setParentId(UUID.fromString(cDto.getParentId()));
                comment.setAuthorId(cDto.getAuthorId());
                comment.setDeleted(cDto.isDeleted());
                Long resolvedVersionComment = resolveVersionForSyncApply(entityType, entityId, currentVersionComment, clientVersion, deviceId, data);
                if (resolvedVersionComment != null) {
                    comment.setVersion(resolvedVersionComment);
                }
                if (cDto.getCreatedAt() != null) {
                    comment.setCreatedAt(cDto.getCreatedAt());
                }
                comment.setUpdatedAt(cDto.getUpdatedAt() != null ? cDto.getUpdatedAt() : new Date());
                if (cDto.getResolution() != null) {
                    comment.setResolution(CommentResolution.valueOf(cDto.getResolution()));
                } else {
                    comment.setResolution(CommentResolution.NONE);
                }
                comment.setResolvedByUserId(cDto.getResolvedByUserId());
                comment.setCommentType(cDto.getCommentType());
                comment.setResolvedAt(cDto.getResolvedAt() != null ? cDto.getResolvedAt() : new Date(0));
                comment.setEdited(cDto.isEdited());
                commentRepository.save(comment);
                break;
            case "ATTACHMENT":
                AttachmentDTO aDto = objectMapper.readValue(data, AttachmentDTO.class);
                Attachment attachment = (Attachment) entity;
                boolean preserveLocalBytes = hasLocalAttachmentFile(attachment);
                boolean applyingRemoteToDesktopMirror = ChangeLogService.isLocalOnlyContext();
                Long currentVersionAttachment = attachment.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionAttachment, clientVersion)) {
                    return;
                }
                attachment.setOriginalFileName(aDto.getOriginalFileName());
                attachment.setContentType(aDto.getContentType());
                attachment.setFileSize(aDto.getFileSize());
                // Storage location and file name are only touched for the local mirror or when a local file exists.
                if (applyingRemoteToDesktopMirror || preserveLocalBytes) {
                    if (preserveLocalBytes) {
                        attachment.setStorageType(FileStorageType.LOCAL);
                        setLocalAttachmentStoragePath(attachment);
                    } else if (aDto.getStorageType() != null) {
                        attachment.setStorageType(aDto.getStorageType());
                        if (attachment.getStorageType() == FileStorageType.LOCAL) {
                            setLocalAttachmentStoragePath(attachment);
                        } else if (attachment.getStorageType() == FileStorageType.S3) {
                            String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank()) ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                            attachment.setStoragePath(bucket);
                        } else {
                            attachment.setStoragePath(null);
                        }
                    } else if (attachment.getStorageType() == FileStorageType.LOCAL) {
                        setLocalAttachmentStoragePath(attachment);
                    } else if (attachment.getStorageType() == FileStorageType.S3) {
                        String bucket = (aDto.getStoragePath() != null && !aDto.getStoragePath().isBlank()) ? aDto.getStoragePath() : externalConfig.getS3BucketName();
                        attachment.setStoragePath(bucket);
                    } else {
                        attachment.setStoragePath(null);
                    }
                }
                if (aDto.getFileName() != null && (applyingRemoteToDesktopMirror || preserveLocalBytes)) {
                    attachment.setFileName(resolveLocalAttachmentFileName(attachment, aDto.getFileName(), preserveLocalBytes));
                }
                attachment.setParentId(UUID.fromString(aDto.getParentId()));
                attachment.setParentType(aDto.getParentType());
                attachment.setOwnerId(aDto.getOwnerId());
                attachment.setDeleted(aDto.isDeleted());
                attachment.setDeletedAt(aDto.getDeletedAt() != null ? aDto.getDeletedAt() : new Date(0));
                Long resolvedVersionAttachment = resolveVersionForSyncApply(entityType, entityId, currentVersionAttachment, clientVersion, deviceId, data);
                if (resolvedVersionAttachment != null) {
                    attachment.setVersion(resolvedVersionAttachment);
                }
                if (aDto.getCreatedAt() != null) {
                    attachment.setCreatedAt(aDto.getCreatedAt());
                }
                attachment.setUpdatedAt(aDto.getUpdatedAt() != null ? aDto.getUpdatedAt() : new Date());
                attachmentRepository.save(attachment);
                break;
            case "ITEMSTATUS":
                ItemStatus st = (ItemStatus) entity;
                Long currentVersionIs = st.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionIs, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(st, data);
                st.setId(entityId);
                Long resolvedVersionIs = resolveVersionForSyncApply(entityType, entityId, currentVersionIs, clientVersion, deviceId, data);
                if (resolvedVersionIs != null) {
                    st.setVersion(resolvedVersionIs);
                }
                if (st.getUpdatedAt() == null) st.setUpdatedAt(new java.util.Date());
                if (st.getDeletedAt() == null) st.setDeletedAt(new java.util.Date(0));
                if (st.isDeleted() && st.getDeletedAt().getTime() == 0) st.setDeletedAt(new java.util.Date());
                ItemStatus saved = itemStatusRepository.save(st);
                changeLogService.logChange(saved, userId, deviceId, "UPDATE", saved.getVersion() != null ? saved.getVersion() : 0);
                break;
            case "TASKTYPE":
                TaskType tt = (TaskType) entity;
                Long currentVersionTt = tt.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTt, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(tt, data);
                tt.setId(entityId);
                Long resolvedVersionTt = resolveVersionForSyncApply(entityType, entityId, currentVersionTt, clientVersion, deviceId, data);
                if (resolvedVersionTt != null) {
                    tt.setVersion(resolvedVersionTt);
                }
                if (tt.getUpdatedAt() == null) tt.setUpdatedAt(new java.util.Date());
                if (tt.getDeletedAt() == null) tt.setDeletedAt(new java.util.Date(0));
                if (tt.isDeleted() && tt.getDeletedAt().getTime() == 0) tt.setDeletedAt(new java.util.Date());
                TaskType savedTt = taskTypeRepository.save(tt);
                changeLogService.logChange(savedTt, userId, deviceId, "UPDATE", savedTt.getVersion() != null ? savedTt.getVersion() : 0);
                break;
            case "TAG":
                Tag tag = (Tag) entity;
                Long currentVersionTag = tag.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTag, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(tag, data);
                tag.setId(entityId);
                Long resolvedVersionTag = resolveVersionForSyncApply(entityType, entityId, currentVersionTag, clientVersion, deviceId, data);
                if (resolvedVersionTag != null) {
                    tag.setVersion(resolvedVersionTag);
                }
                if (tag.getUpdatedAt() == null) tag.setUpdatedAt(new java.util.Date());
                if (tag.getDeletedAt() == null) tag.setDeletedAt(new java.util.Date(0));
                if (tag.isDeleted() && tag.getDeletedAt().getTime() == 0) tag.setDeletedAt(new java.util.Date());
                Tag savedTag = tagRepository.save(tag);
                changeLogService.logChange(savedTag, userId, deviceId, "UPDATE", savedTag.getVersion() != null ? savedTag.getVersion() : 0);
                break;
            case "PRIORITY":
                Priority p = (Priority) entity;
                Long currentVersionP = p.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionP, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(p, data);
                p.setId(entityId);
                Long resolvedVersionP = resolveVersionForSyncApply(entityType, entityId, currentVersionP, clientVersion, deviceId, data);
                if (resolvedVersionP != null) {
                    p.setVersion(resolvedVersionP);
                }
                priorityRepository.save(p);
                break;
            case "PROJECTSTATUS":
                ProjectStatus s = (ProjectStatus) entity;
                Long currentVersionPs = s.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionPs, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(s, data);
                s.setId(entityId);
                Long resolvedVersionPs = resolveVersionForSyncApply(entityType, entityId, currentVersionPs, clientVersion, deviceId, data);
                if (resolvedVersionPs != null) {
                    s.setVersion(resolvedVersionPs);
                }
                projectStatusRepository.save(s);
                break;
            case "SPRINTSTATUS":
                SprintStatus s2 = (SprintStatus) entity;
                Long currentVersionSs = s2.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionSs, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(s2, data);
                s2.setId(entityId);
                Long resolvedVersionSs = resolveVersionForSyncApply(entityType, entityId, currentVersionSs, clientVersion, deviceId, data);
                if (resolvedVersionSs != null) {
                    s2.setVersion(resolvedVersionSs);
                }
                sprintStatusRepository.save(s2);
                break;
            case "CUSTOMFIELD":
                CustomField cf = (CustomField) entity;
                Long currentVersionCf = cf.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionCf, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(cf, data);
                cf.setId(entityId);
                Long resolvedVersionCf = resolveVersionForSyncApply(entityType, entityId, currentVersionCf, clientVersion, deviceId, data);
                if (resolvedVersionCf != null) {
                    cf.setVersion(resolvedVersionCf);
                }
                customFieldRepository.save(cf);
                break;
            case "FIELDOPTION":
                FieldOption fo = (FieldOption) entity;
                Long currentVersionFo = fo.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionFo, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(fo, data);
                fo.setId(entityId);
                Long resolvedVersionFo = resolveVersionForSyncApply(entityType, entityId, currentVersionFo, clientVersion, deviceId, data);
                if (resolvedVersionFo != null) {
                    fo.setVersion(resolvedVersionFo);
                }
                fieldOptionRepository.save(fo);
                break;
            case "TASKATTRIBUTEVALUE":
                TaskAttributeValue v = (TaskAttributeValue) entity;
                Long currentVersionTav = v.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTav, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(v, data);
                v.setId(entityId);
                Long resolvedVersionTav = resolveVersionForSyncApply(entityType, entityId, currentVersionTav, clientVersion, deviceId, data);
                if (resolvedVersionTav != null) {
                    v.setVersion(resolvedVersionTav);
                }
                taskAttributeValueRepository.save(v);
                break;
            case "TASKLINK":
                TaskLink l = (TaskLink) entity;
                Long currentVersionTl = l.getVersion();
                if (ChangeLogService.isLocalOnlyContext() && isStaleForLocalApply(currentVersionTl, clientVersion)) {
                    return;
                }
                updateFromSyncPayload(l, data);
                l.setId(entityId);
                Long resolvedVersionTl = resolveVersionForSyncApply(entityType, entityId, currentVersionTl, clientVersion, deviceId, data);
                if (resolvedVersionTl != null) {
                    l.setVersion(resolvedVersionTl);
                }
                taskLinkRepository.save(l);
                break;
            default:
                throw new IllegalArgumentException("Unsupported entityType for UPDATE: " + entityType);
        }
    }

}
