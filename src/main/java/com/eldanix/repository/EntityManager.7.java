package com.eldanix.repository;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.dto.CommentDTO;
import com.eldanix.dto.FavoriteDTO;
import com.eldanix.dto.FlowDTO;
import com.eldanix.dto.FolderDTO;
import com.eldanix.dto.FormDTO;
import com.eldanix.dto.GroupDTO;
import com.eldanix.dto.MilestoneDTO;
import com.eldanix.dto.PageDTO;
import com.eldanix.dto.PermissionDTO;
import com.eldanix.dto.ProjectDTO;
import com.eldanix.dto.ProjectTaskDTO;
import com.eldanix.dto.RoleDTO;
import com.eldanix.dto.SprintDTO;
import com.eldanix.dto.UserDTO;
import com.eldanix.dto.WorkspaceDTO;
import com.eldanix.log.LoggingService;
import com.eldanix.mapper.DtoMapper;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.CommentResolution;
import com.eldanix.model.CustomField;
import com.eldanix.model.Favorite;
import com.eldanix.model.FieldOption;
import com.eldanix.model.FileStorageType;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Group;
import com.eldanix.model.ItemStatus;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Priority;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectStatus;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Role;
import com.eldanix.model.Sprint;
import com.eldanix.model.SprintStatus;
import com.eldanix.model.Tag;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.TaskLink;
import com.eldanix.model.TaskType;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.service.ChangeLogService;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import org.springframework.beans.factory.annotation.Autowired;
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
    private RoleRepository roleRepository;

    @Autowired
    private FavoriteRepository favoriteRepository;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private DtoMapper dtoMapper;

    @Autowired
    private CommentRepository commentRepository;

    @Autowired
    private AttachmentRepository attachmentRepository;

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

    public void applyCreateChange(String entityType, UUID entityId, String data, UUID userId, UUID deviceId, Long clientVersion) throws Exception {
        ParentType pts = getParentTypeForEntityType(entityType);
        if(pts != null) {
            switch (entityType.toUpperCase(java.util.Locale.ROOT).trim()) {
            case "PAGE":
                PageDTO pDto = objectMapper.readValue(data, PageDTO.class);
                if (pDto.getParentType() == null) {
                    if (pDto.getParentId() != null) {
                        loggingService.logInfo("ParentType error " + pDto.getParentType() + " " + pDto.getParentId());
                        throw new IllegalArgumentException("ParentType is null, but parentId is set: " + pDto.getParentId());
                    } else {
                        pDto.setParentType(ParentType.NONE);
                    }
                }
                Page newPage = dtoMapper.dtoToPage(pDto);
                newPage.setId(entityId);
                newPage.setVersion(clientVersion != null ? clientVersion : (pDto.getVersion() != null ? pDto.getVersion() : 0L));
                Page created = createWorkspaceItemForSync(newPage, userId, deviceId);
                break;
            case "PROJECT":
                ProjectDTO projDto = objectMapper.readValue(data, ProjectDTO.class);
                Project newProj = dtoMapper.dtoToProject(projDto);
                newProj.setId(entityId);
                newProj.setVersion(clientVersion != null ? clientVersion : (projDto.getVersion() != null ? projDto.getVersion() : 0L));
                createWorkspaceItemForSync(newProj, userId, deviceId);
                break;
            case "FOLDER":
                FolderDTO fDto = objectMapper.readValue(data, FolderDTO.class);
                Folder folder = dtoMapper.dtoToFolder(fDto);
                folder.setId(entityId);
                folder.setVersion(clientVersion != null ? clientVersion : (fDto.getVersion() != null ? fDto.getVersion() : 0L));
                createWorkspaceItemForSync(folder, userId, deviceId);
                break;
            case "FORM":
                FormDTO formDto = objectMapper.readValue(data, FormDTO.class);
                Form form = dtoMapper.dtoToForm(formDto);
                form.setId(entityId);
                form.setVersion(clientVersion != null ? clientVersion : (formDto.getVersion() != null ? formDto.getVersion() : 0L));
                createWorkspaceItemForSync(form, userId, deviceId);
                break;
            case "WORKSPACE":
                WorkspaceDTO wDto = objectMapper.readValue(data, WorkspaceDTO.class);
                Workspace w = dtoMapper.dtoToWorkspace(wDto);
                w.setId(entityId);
                w.setVersion(clientVersion != null ? clientVersion : (wDto.getVersion() != null ? wDto.getVersion() : 0L));
                createWorkspaceItemForSync(w, userId, deviceId);
                break;
            case "SPRINT":
                SprintDTO sDto = objectMapper.readValue(data, SprintDTO.class);
                Sprint s = dtoMapper.dtoToSprint(sDto);
                s.setId(entityId);
                s.setVersion(clientVersion != null ? clientVersion : (sDto.getVersion() != null ? sDto.getVersion() : 0L));
                createWorkspaceItemForSync(s, userId, deviceId);
                break;
            case "MILESTONE":
                MilestoneDTO msDto = objectMapper.readValue(data, MilestoneDTO.class);
                Milestone milestone = dtoMapper.dtoToMilestone(msDto);
                milestone.setId(entityId);
                milestone.setVersion(clientVersion != null ? clientVersion : (msDto.getVersion() != null ? msDto.getVersion() : 0L));
                createWorkspaceItemForSync(milestone, userId, deviceId);
                break;
            case "PROJECTTASK":
                ProjectTaskDTO tDto = objectMapper.readValue(data, ProjectTaskDTO.class);
                ProjectTask pt = dtoMapper.dtoToProjectTask(tDto);
                pt.setId(entityId);
                pt.setVersion(clientVersion != null ? clientVersion : (tDto.getVersion() != null ? tDto.getVersion() : 0L));
                createWorkspaceItemForSync(pt, userId, deviceId);
                break;
            case "FLOW":
                FlowDTO flDto = objectMapper.readValue(data, FlowDTO.class);
                Flow flow = dtoMapper.dtoToFlow(flDto);
                flow.setId(entityId);
                flow.setVersion(clientVersion != null ? clientVersion : (flDto.getVersion() != null ? flDto.getVersion() : 0L));
                createWorkspaceItemForSync(flow, userId, deviceId);
                break;
            default:
                throw new IllegalArgumentException("Unsupported entityType for CREATE: " + entityType);
            }
            return;
        }
        switch (entityType.toUpperCase(java.util.Locale.ROOT).trim()) {
            case "GROUP":
                GroupDTO gDto = objectMapper.readValue(data, GroupDTO.class);
                Group g = dtoMapper.dtoToGroup(gDto);
                g.setId(entityId);
                g.setVersion(clientVersion != null ? clientVersion : 0L);
                groupRepository.save(g);
                break;
            case "ROLE":
                RoleDTO rDto = objectMapper.readValue(data, RoleDTO.class);
                Role r = dtoMapper.dtoToRole(rDto);
                r.setId(entityId);
                r.setVersion(clientVersion != null ? clientVersion : (rDto.getVersion() != null ? rDto.getVersion() : 0L));
                roleRepository.save(r);
                break;
            case "PERMISSION":
                PermissionDTO permDto = objectMapper.readValue(data, PermissionDTO.class);
                Permission perm = dtoMapper.dtoToPermission(permDto);
                perm.setId(entityId);
                perm.setVersion(clientVersion != null ? clientVersion : 0L);
                permissionRepository.save(perm);
                break;
            case "USER":
                UserDTO uDto = objectMapper.readValue(data, UserDTO.class);
                User u = dtoMapper.dtoToUser(uDto);
                u.setId(entityId);
                u.setEmail(resolveUserEmailForSyncCreate(entityId, u.getEmail()));
                u.setVersion(clientVersion != null ? clientVersion : (uDto.getVersion() != null ? uDto.getVersion() : 0L));
                userRepository.save(u);
                break;
            case "FAVORITE":
                FavoriteDTO favDto = objectMapper.readValue(data, FavoriteDTO.class);
                Favorite fav = dtoMapper.dtoToFavorite(favDto);
                fav.setId(entityId);
                fav.setVersion(clientVersion != null ? clientVersion : (favDto.getVersion() != null ? favDto.getVersion() : 0L));
                if (fav.getCreatedAt() == null) fav.setCreatedAt(new java.util.Date());
                if (fav.getUpdatedAt() == null) fav.setUpdatedAt(new java.util.Date());
                favoriteRepository.save(fav);
                break;
            case "COMMENT":
                CommentDTO cDto = objectMapper.readValue(data, CommentDTO.class);
                Comment comment = new Comment();
                comment.setId(entityId);
                comment.setText(cDto.getText());
                comment.setParentType(cDto.getParentType());
                comment.setParentId(UUID.fromString(cDto.getParentId()));
                comment.setAuthorId(cDto.getAuthorId());
                comment.setVersion(clientVersion != null ? clientVersion : 0L);
                comment.setDeleted(cDto.isDeleted());
                comment.setCreatedAt(cDto.getCreatedAt() != null ? cDto.getCreatedAt() : new java.util.Date());
                comment.setUpdatedAt(cDto.getUpdatedAt() != null ? cDto.getUpdatedAt() : new java.util.Date());
                if (cDto.getResolution() != null) {
                    comment.setResolution(CommentResolution.valueOf(cDto.getResolution()));
                } else {
                    comment.setResolution(CommentResolution.NONE);
                }
                comment.setResolvedByUserId(cDto.getResolvedByUserId());
                comment.setCommentType(cDto.getCommentType());
                comment.setResolvedAt(cDto.getResolvedAt() != null ? cDto.getResolvedAt() : new java.util.Date(0L));
                comment.setEdited(cDto.isEdited());
                commentRepository.save(comment);
                break;
            case "ATTACHMENT": {
                JsonNode n = objectMapper.readTree(data);
                Attachment attachment = attachmentRepository.findById(entityId).orElseGet(Attachment::new);
                boolean preserveLocalBytes = hasLocalAttachmentFile(attachment);
                boolean applyingRemoteToDesktopMirror = ChangeLogService.isLocalOnlyContext();
                attachment.setId(entityId);
                attachment.setOriginalFileName(n.path("originalFileName").asText(null));
                attachment.setContentType(n.path("contentType").asText(null));
                if (!n.path("fileSize").isMissingNode() && !n.path("fileSize").isNull()) {
                    attachment.setFileSize(n.path("fileSize").asLong());
                }
                String st = n.path("storageType").asText(null);
                FileStorageType parsedStorageType = null;
                if (st != null && !st.isBlank()) {
                    try {
                        parsedStorageType = FileStorageType.valueOf(st.trim().toUpperCase(java.util.Locale.ROOT));
                    } catch (Exception ignore) {
                        parsedStorageType = null;
                    }
                }
                if (!applyingRemoteToDesktopMirror && !preserveLocalBytes && attachment.getStorageType() == null) {
                    // Outside the desktop mirror, a record without a storage type takes no storage fields from the payload.
                    attachment.setStorageType(null);
                    attachment.setStoragePath(null);
                } else if (preserveLocalBytes) {
                    // Preserve local bytes regardless of remote storage fields.
                    attachment.setStorageType(FileStorageType.LOCAL);
                    setLocalAttachmentStoragePath(attachment);
                } else if (parsedStorageType == FileStorageType.LOCAL) {
                    attachment.setStorageType(FileStorageType.LOCAL);
                    // storagePath is local filesystem path; never trust remote value.
                    setLocalAttachmentStoragePath(attachment);
                } else if (parsedStorageType == FileStorageType.S3) {
                    attachment.setStorageType(FileStorageType.S3);
                    String sp = n.path("storagePath").asText(null);
                    if (sp == null || sp.isBlank()) sp = externalConfig.getS3BucketName();
                    attachment.setStoragePath(sp);
                } else {
                    attachment.setStorageType(parsedStorageType);
                    attachment.setStoragePath(null);
                }
                attachment.setFileName(resolveLocalAttachmentFileName(attachment, n.path("fileName").asText(null), preserveLocalBytes));

                String parentIdStr = n.path("parentId").asText(null);
                if (parentIdStr != null && !parentIdStr.isBlank()) {
                    attachment.setParentId(UUID.fromString(parentIdStr));
                }
                attachment.setParentType(n.path("parentType").asText("WORKSPACE"));
                String ownerIdStr = n.path("ownerId").asText(null);
                if (ownerIdStr != null && !ownerIdStr.isBlank()) {
                    attachment.setOwnerId(UUID.fromString(ownerIdStr));
                } else {
                    attachment.setOwnerId(userId);
                }
                attachment.setVersion(clientVersion != null ? clientVersion :
                        (n.path("version").isMissingNode() || n.path("version").isNull() ? 0L : n.path("version").asLong()));
                attachment.setDeleted(n.path("deleted").asBoolean(false));
                Date dateFallback = applyingRemoteToDesktopMirror ? new Date(0L) : new Date();
                attachment.setCreatedAt(parseIsoDate(n.path("createdAt").asText(null), dateFallback));
                attachment.setUpdatedAt(parseIsoDate(n.path("updatedAt").asText(null), dateFallback));
                attachment.setDeletedAt(parseIsoDate(n.path("deletedAt").asText(null), new Date(0L)));
                attachmentRepository.save(attachment);
                break;
            }
            case "ITEMSTATUS": {
                ItemStatus st = itemStatusRepository.findById(entityId).orElse(null);
                if (st != null) {
                    Long sv = st.getVersion() == null ? 0L : st.getVersion();
                    if (clientVersion != null && sv >= clientVersion) {
                        return;
                    }
                } else {
                    st = new ItemStatus();
                }
                st.setId(entityId);
                updateFromSyncPayload(st, data);
                st.setId(entityId);
                if (clientVersion != null) st.setVersion(clientVersion);
                if (st.getCreatedAt() == null) st.setCreatedAt(new java.util.Date());
                if (st.getUpdatedAt() == null) st.setUpdatedAt(new java.util.Date());
                if (st.getDeletedAt() == null) st.setDeletedAt(new java.util.Date(0L));
                if (st.isDeleted() && st.getDeletedAt().getTime() == 0L) st.setDeletedAt(new java.util.Date());
                ItemStatus saved = itemStatusRepository.save(st);
                changeLogService.logChange(saved, userId, deviceId, "CREATE",
                        saved.getVersion() != null ? saved.getVersion() : 0L);
                break;
            }
            case "TASKTYPE": {
                TaskType tt = taskTypeRepository.findById(entityId).orElse(null);
                if (tt != null) {
                    Long sv = tt.getVersion() == null ? 0L : tt.getVersion();
                    if (clientVersion != null && sv >= clientVersion) {
                        return;
                    }
                } else {
                    tt = new TaskType();
                }
                tt.setId(entityId);
                updateFromSyncPayload(tt, data);
                tt.setId(entityId);
                if (clientVersion != null) tt.setVersion(clientVersion);
                if (tt.getCreatedAt() == null) tt.setCreatedAt(new java.util.Date());
                if (tt.getUpdatedAt() == null) tt.setUpdatedAt(new java.util.Date());
                if (tt.getDeletedAt() == null) tt.setDeletedAt(new java.util.Date(0L));
                if (tt.isDeleted() && tt.getDeletedAt().getTime() == 0L) tt.setDeletedAt(new java.util.Date());
                TaskType saved = taskTypeRepository.save(tt);
                changeLogService.logChange(saved, userId, deviceId, "CREATE",
                        saved.getVersion() != null ? saved.getVersion() : 0L);
                break;
            }
            case "TAG": {
                Tag tag = tagRepository.findById(entityId).orElse(null);
                if (tag != null) {
                    Long sv = tag.getVersion() == null ? 0L : tag.getVersion();
                    if (clientVersion != null && sv >= clientVersion) {
                        return;
                    }
                } else {
                    tag = new Tag();
                }
                tag.setId(entityId);
                updateFromSyncPayload(tag, data);
                tag.setId(entityId);
                if (clientVersion != null) tag.setVersion(clientVersion);
                if (tag.getCreatedAt() == null) tag.setCreatedAt(new java.util.Date());
                if (tag.getUpdatedAt() == null) tag.setUpdatedAt(new java.util.Date());
                if (tag.getDeletedAt() == null) tag.setDeletedAt(new java.util.Date(0L));
                if (tag.isDeleted() && tag.getDeletedAt().getTime() == 0L) tag.setDeletedAt(new java.util.Date());
                Tag saved = tagRepository.save(tag);
                changeLogService.logChange(saved, userId, deviceId, "CREATE",
                        saved.getVersion() != null ? saved.getVersion() : 0L);
                break;
            }
            case "PRIORITY": {
                Priority p = readSyncPayload(data, Priority.class);
                p.setId(entityId);
                if (clientVersion != null) p.setVersion(clientVersion);
                priorityRepository.save(p);
                break;
            }
            case "PROJECTSTATUS": {
                ProjectStatus s = readSyncPayload(data, ProjectStatus.class);
                s.setId(entityId);
                if (clientVersion != null) s.setVersion(clientVersion);
                projectStatusRepository.save(s);
                break;
            }
            case "SPRINTSTATUS": {
                SprintStatus s = readSyncPayload(data, SprintStatus.class);
                s.setId(entityId);
                if (clientVersion != null) s.setVersion(clientVersion);
                sprintStatusRepository.save(s);
                break;
            }
            case "CUSTOMFIELD": {
                CustomField cf = readSyncPayload(data, CustomField.class);
                cf.setId(entityId);
                if (clientVersion != null) cf.setVersion(clientVersion);
                customFieldRepository.save(cf);
                break;
            }
            case "FIELDOPTION": {
                FieldOption fo = readSyncPayload(data, FieldOption.class);
                fo.setId(entityId);
                if (clientVersion != null) fo.setVersion(clientVersion);
                fieldOptionRepository.save(fo);
                break;
            }
            case "TASKATTRIBUTEVALUE": {
                TaskAttributeValue v = readSyncPayload(data, TaskAttributeValue.class);
                v.setId(entityId);
                if (clientVersion != null) v.setVersion(clientVersion);
                taskAttributeValueRepository.save(v);
                break;
            }
            case "TASKLINK": {
                TaskLink l = readSyncPayload(data, TaskLink.class);
                l.setId(entityId);
                if (clientVersion != null) l.setVersion(clientVersion);
                taskLinkRepository.save(l);
                break;
            }
            default:
                loggingService.logInfo("Unsupported entityType for CREATE: " + entityType);
                break;
        }
    }


    private Date parseIsoDate(String iso, Date fallback) {
        try {
            if (iso == null || iso.isBlank()) return fallback;
            try {
                return Date.from(Instant.parse(iso));
            } catch (Exception ignore) {
                return Date.from(OffsetDateTime.parse(iso).toInstant());
            }
        } catch (Exception ignored) {
            return fallback;
        }
    }

}
