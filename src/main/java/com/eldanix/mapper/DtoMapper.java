/*
 * Converts between persistence entities and the DTOs the API exchanges, in both directions, for
 * users, groups, permissions, roles, favorites, comments, attachments and the workspace item tree.
 * Entity-to-DTO conversion of tree items funnels through convertToWorkspaceItemDTO, which picks a
 * per-type builder by runtime class. The builders that carry children send each child back through
 * that dispatcher, so a whole subtree is converted in one call. The DTO-to-entity methods start
 * from a new entity and do not rebuild children. Access methods cross the boundary as a
 * comma-separated string written by buildAccessMethodsString and read back by
 * parseAccessMethodsString. The only shared state is the injected default content storage type
 * that dtoToPage reads.
 */
package com.eldanix.mapper;

import com.eldanix.dto.AttachmentDTO;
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
import com.eldanix.dto.WorkspaceItemDTO;
import com.eldanix.dto.WorkspaceItemMetaDTO;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Attachment;
import com.eldanix.model.Comment;
import com.eldanix.model.ContentStorageType;
import com.eldanix.model.Favorite;
import com.eldanix.model.Flow;
import com.eldanix.model.Folder;
import com.eldanix.model.Form;
import com.eldanix.model.Group;
import com.eldanix.model.Milestone;
import com.eldanix.model.Page;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.Project;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.Role;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.User;
import com.eldanix.model.Workspace;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.model.WorkspaceItemMetaH;
import com.eldanix.service.CommentHtmlSanitizer;
import com.eldanix.util.UserAvatarUrl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * DtoMapper - centralized bi-directional mapping (in essentials) between
 * model entities and API DTOs.
 */
@Component
public class DtoMapper {


    /**
     * Full Project-to-DTO conversion for direct callers. It maps the same fields as
     * createProjectDTO but also accepts a null child list. Children are converted through
     * convertToWorkspaceItemDTO, so nested items come back as their specific DTO subclasses inside
     * one List<WorkspaceItemDTO>.
     */
    public ProjectDTO convertToProjectDto(Project project) {
        ProjectDTO projectDTO = new ProjectDTO();

        projectDTO.setId(project.getId());
        projectDTO.setName(project.getName());
        projectDTO.setParentId(project.getParentId());
        // A null version is sent as 0, so the DTO always carries a number.
        projectDTO.setVersion(project.getVersion() != null ? project.getVersion() : 0L);
        projectDTO.setCreatedAt(project.getCreatedAt());
        projectDTO.setUpdatedAt(project.getUpdatedAt());
        projectDTO.setDeleted(project.isDeleted());
        projectDTO.setDeletedAt(project.getDeletedAt());
        projectDTO.setParentType(project.getParentType());
        projectDTO.setDescription(project.getDescription());
        projectDTO.setColor(project.getColor());
        projectDTO.setImageId(project.getImageId());
        projectDTO.setKey(project.getKey());
        projectDTO.setExternalId(project.getExternalId());
        projectDTO.setCustomerId(project.getCustomerId());
        projectDTO.setPtype(project.getPrtype());
        projectDTO.setOwnerId(project.getOwnerId());
        projectDTO.setOrder(project.getOrder());
        projectDTO.setIcon(project.getIcon());
        projectDTO.setFlags(project.getFlags());
        projectDTO.setTemplateId(project.getTemplateId());
        projectDTO.setStatus(project.getStatus());
        projectDTO.setTimestamp(project.getTimestamp());
        projectDTO.setAccessType(project.getAccessType());
        projectDTO.setUserIds(project.getUserIds());

        // аккуратно начитаем
        projectDTO.setTaskCounter(project.getTaskCounter());

        // дети проекта
        if (project.getChildren() != null) {
            // Each child goes through the type dispatcher, which recurses into that child's own
            // children. The walk therefore goes as deep as the tree, and a child list that led
            // back to an ancestor would recurse until the stack overflows.
            List<WorkspaceItemDTO> childDtos = project.getChildren().stream()
                .map(this::convertToWorkspaceItemDTO)     // рекурсивно через универсальный маппер
                .collect(Collectors.toList());
            projectDTO.setChildren(childDtos);
        } else {
            // A null child list becomes an empty list rather than null, so readers of the DTO can
            // iterate children without a null check.
            projectDTO.setChildren(Collections.emptyList());
        }

        // service fields
        projectDTO.setAccessMethods(buildAccessMethodsString(project.getAccessMethodList()));
        projectDTO.setInheritAccess(project.isInheritAccess());
        projectDTO.setInheritRoles(project.isInheritRoles());
        projectDTO.setCreatedBy(project.getCreatedBy());
        projectDTO.setUpdatedBy(project.getUpdatedBy());
        projectDTO.setRootId(project.getRootId());
        projectDTO.setPublicRootId(project.getPublicRootId());
        projectDTO.setPublic(project.isPublic());

        // тип универсальный
        projectDTO.setType("PROJECT");

        return projectDTO;
    }



    // user dto and return
    public UserDTO convertToUserDTO (User user) {
        // Copies the user's profile, settings and status flags one by one. On the way out it turns
        // the entity's string-typed active workspace id and group ids into UUIDs, and dtoToUser
        // reverses both conversions.
        UserDTO dto = new UserDTO();
        dto.setId(user.getId());
        dto.setName(user.getName());
        dto.setEmail(user.getEmail());
        dto.setDarkMode(user.isDarkMode());
        dto.setMetaData(user.getMetaData());
        dto.setNickname(user.getNickname());
        dto.setMood(user.getMood());
        dto.setTimeZone(user.getTimeZone());
        dto.setCountry(user.getCountry());
        dto.setRegion(user.getRegion());
        dto.setTwoFactorEnabled(user.isTwoFactorEnabled());
        dto.setTotpSecret(user.getTotpSecret());
        dto.setProfilePictureUrl(user.getProfilePictureUrl());
        dto.setLang(user.getLang());
        dto.setCreatedAt(user.getCreatedAt());
        dto.setUpdatedAt(user.getUpdatedAt());
        dto.setConfirmed(user.isConfirmed());
        // The entity stores the active workspace id as text. Null or blank text becomes a null
        // UUID. Any other text must be a valid UUID, or UUID.fromString throws
        // IllegalArgumentException and the whole conversion fails.
        if (user.getActiveWorkspaceId() != null && !user.getActiveWorkspaceId().isBlank()) {
            dto.setActiveWorkspaceId(UUID.fromString(user.getActiveWorkspaceId()));
        } else {
            dto.setActiveWorkspaceId(null);
        }
        dto.setVersion(user.getVersion() != null ? user.getVersion() : 0L);
        dto.setDeleted(user.isDeleted());
        dto.setDeletedAt(user.getDeletedAt());
        dto.setAccessDisabled(user.isAccessDisabled());
        dto.setAccessDisabledAt(user.getAccessDisabledAt());

        // Group ids are stored as strings and parsed into a Set of UUIDs, so equal ids collapse
        // into one entry. The entity's collection must not be null and each entry must parse,
        // otherwise the stream throws.
        dto.setGroupIds(
            user.getGroupIds().stream().map(UUID::fromString).collect(Collectors.toSet())
        );
        dto.setDeviceId(user.getDeviceId());

        return dto;
    }


    // permission
    public PermissionDTO convertToPermissionDTO(Permission permission) {
        // Maps a Permission one field at a time. Access right and access type leave as enum
        // constant names, so dtoToPermission can turn them back with valueOf. A null version is
        // sent as 0.
        PermissionDTO dto = new PermissionDTO();
        dto.setId(permission.getId());
        dto.setWorkspaceItemId(permission.getWorkspaceItemId());
        dto.setUserId(permission.getUserId());
        dto.setGroupId(permission.getGroupId());
        // Both enums must be set, because calling name() on a null access right or access type
        // throws NullPointerException.
        dto.setAccessRight(permission.getAccessRight().name());
        dto.setAccessType(permission.getAccessType().name());
        dto.setCreatedAt(permission.getCreatedAt());
        dto.setUpdatedAt(permission.getUpdatedAt());
        dto.setDeleted(permission.isDeleted());
        dto.setVersion(permission.getVersion() != null ? permission.getVersion() : 0L);
        dto.setDeletedAt(permission.getDeletedAt());
        dto.setMethodChain(permission.getMethodChain());
        return dto;
    }


    // + group
    public GroupDTO convertToGroupDTO(Group group) {
        // Copies a group's identity, audit fields and icon, and parses the stored member id
        // strings into a Set of UUIDs. A malformed id string or a null member collection makes the
        // conversion throw.
        GroupDTO groupDto = new GroupDTO();
        groupDto.setId(group.getId());
        groupDto.setName(group.getName());
        groupDto.setCreatedBy(group.getCreatedBy());

        groupDto.setUserIds(
            group.getUserIds().stream().map(UUID::fromString).collect(Collectors.toSet())
        );

        groupDto.setVersion(group.getVersion() != null ? group.getVersion() : 0L);
        groupDto.setCreatedAt(group.getCreatedAt());
        groupDto.setUpdatedAt(group.getUpdatedAt());
        groupDto.setDeleted(group.isDeleted());
        groupDto.setDeletedAt(group.getDeletedAt());
        groupDto.setIcon(group.getIcon());

        return groupDto;
    }

    /**
     * Builds a new Group entity from a DTO and fills in the values the DTO may leave out: an id, a
     * version and a deletion date. Member ids go from UUID back to their string form.
     */
    public Group dtoToGroup(GroupDTO gDto) {
        Group g = new Group();
        // An id from the DTO is kept as is, and only a DTO without one gets a fresh random UUID.
        // Two calls with the same id-less DTO therefore yield groups with different ids.
        if (gDto.getId() != null) {
            g.setId(gDto.getId()); // @Id будет предоставлен (вручную)
        } else {
            g.setId(UUID.randomUUID()); // нужен Id - генерируем
        }
        g.setName(gDto.getName());
        g.setCreatedBy(gDto.getCreatedBy());
        g.setIcon(gDto.getIcon());
        g.setVersion(gDto.getVersion() != null ? gDto.getVersion() : 0L);
        g.setCreatedAt(gDto.getCreatedAt());
        g.setUpdatedAt(gDto.getUpdatedAt());
        g.setDeleted(gDto.isDeleted());
        // A missing deletion date is stored as new Date(0L), the Unix epoch at 0 ms, so the entity
        // never holds null here. A group that was never deleted therefore carries the epoch value
        // rather than an empty one.
        g.setDeletedAt(gDto.getDeletedAt() != null ? gDto.getDeletedAt() : new Date(0L)); // epoch вместо null
        // Member ids are replaced only when the DTO sends a collection; with null, the new entity
        // keeps whatever member collection it was created with. Otherwise the collection is
        // cleared and refilled in the DTO's iteration order with each UUID's hyphenated
        // 36-character text.
        if (gDto.getUserIds() != null) {
            g.getUserIds().clear();
            for (UUID uid : gDto.getUserIds()) {
                g.getUserIds().add(uid.toString());
            }
        }
        return g;
    }



    /**
     * Сериализует список AccessMethod в JSON-строку массива имён enum.
     * Фильтр: NONE удаляем. Дубликаты убираем. Если пусто -> "[]".
     */
    private String buildAccessMethodsJsonString(List<AccessMethod> list) {
        if (list == null || list.isEmpty()) {
            return "[]";
        }
        List<String> out = list.stream()
            .map(Enum::name)
            .filter(name -> !"NONE".equalsIgnoreCase(name))
            .distinct()
            .toList();
        try {
            return new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(out);
        } catch (Exception e) {
            // fallback: имена через запятую
            return out.isEmpty() ? "[]" : String.join(",", out);
        }
    }

    /**
     * Универсальное преобразование любого WorkspaceItem в DTO.
     * Для конкретных типов Workspace/Page/Folder/Form/Project/Sprint/Milestone/Flow/ProjectTask
     * используем их специализированные мапперы.
     */
    public WorkspaceItemDTO convertToWorkspaceItemDTO (WorkspaceItem item) {
        // Single entry point for turning any tree item into a DTO, and the recursion step for
        // every builder that maps children. A null item yields null. Known subclasses go to their
        // dedicated builders. Anything else gets a generic WorkspaceItemDTO with the shared
        // fields, its own children, and a type and additional data found by reflection.
        if (item == null) return null;
        // The instanceof checks run in this order and the first match wins, so a class matching
        // two of them is mapped by the earlier one. Workspace goes to the public
        // convertToWorkspaceDTO, so its rootId fallback also applies inside the tree.
        if (item instanceof Workspace w) return convertToWorkspaceDTO(w);
        if (item instanceof Page p) return createPageDTO(p);
        if (item instanceof Folder f) return createFolderDTO(f);
        if (item instanceof Form fo) return createFormDTO(fo);
        if (item instanceof Project pr) return createProjectDTO(pr);
        if (item instanceof Sprint sp) return createSprintDTO(sp);
        if (item instanceof Milestone m) return createMilestoneDTO(m);
        if (item instanceof Flow fl) return createFlowDTO(fl);
        if (item instanceof ProjectTask pt) return createProjectTaskDTO(pt);
        // fallback
        WorkspaceItemDTO dto = new WorkspaceItemDTO();
        // Generic fallback for a subclass without a dedicated builder: only the fields every
        // WorkspaceItem exposes are copied.
        dto.setId(item.getId());
        dto.setName(item.getName());
        dto.setParentId(item.getParentId());
        dto.setVersion(item.getVersion() != null ? item.getVersion() : 0L);
        dto.setCreatedAt(item.getCreatedAt());
        dto.setUpdatedAt(item.getUpdatedAt());
        dto.setDeleted(item.isDeleted());
        dto.setDeletedAt(item.getDeletedAt());
        // Children use the same dispatcher, so a generic item can still contain fully specific
        // child DTOs. A null child list becomes an empty list.
        dto.setChildren(item.getChildren() == null ? Collections.emptyList() : item.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));
        dto.setAccessMethods(buildAccessMethodsString(item.getAccessMethodList()));
        dto.setInheritAccess(item.isInheritAccess());
        dto.setInheritRoles(item.isInheritRoles());
        dto.setCreatedBy(item.getCreatedBy());
        dto.setUpdatedBy(item.getUpdatedBy());
        dto.setRootId(item.getRootId());
        dto.setPublicRootId(item.getPublicRootId());
        dto.setPublic(item.isPublic());
        String type;
        // getMethod finds only public methods. Any failure leaves type null, whether the method is
        // absent, throws, or returns a non-String value that fails the cast.
        try { type = (String) item.getClass().getMethod("getType").invoke(item); } catch (Exception ignore) { type = null; }
        // A null or blank type falls back to the simple class name upper-cased with Locale.ROOT,
        // which keeps the result the same under any default locale. For a class named Note, the
        // type would be NOTE.
        if (type == null || type.isBlank()) type = item.getClass().getSimpleName().toUpperCase(java.util.Locale.ROOT);
        dto.setType(type);
        try {
            // Additional data is copied only when a public getAdditionalData exists and returns a
            // String. A null or non-String result, or any reflective failure, leaves the DTO field
            // untouched.
            Object ad = item.getClass().getMethod("getAdditionalData").invoke(item);
            if (ad instanceof String s) dto.setAdditionalData(s);
        } catch (Exception ignore) {}
        return dto;
    }




    /**
     * Packs one item with its permissions and groups into a meta DTO. The item part is a shallow
     * copy of identity, type, additional data, timestamps and deletion state only. No children,
     * access settings or version are copied, so the item's version stays at whatever a new
     * WorkspaceItemDTO starts with.
     */
    public WorkspaceItemMetaDTO convertToWorkspaceItemMetaDTOH(WorkspaceItemMetaH meta) {
        WorkspaceItemMetaDTO dto = new WorkspaceItemMetaDTO();

        // Конвертация самого элемента — минимальная (или полная, по аналогу с convertToWorkspaceItemDTO)
        WorkspaceItemDTO itemDTO = new WorkspaceItemDTO();
        // The item must be non-null, since every line below dereferences it; a meta without an
        // item throws NullPointerException on the first access.
        itemDTO.setId(meta.getItem().getId());
        itemDTO.setName(meta.getItem().getName());
        itemDTO.setParentId(meta.getItem().getParentId());
        itemDTO.setType(meta.getItem().getType());
        itemDTO.setAdditionalData(meta.getItem().getAdditionalData());
        itemDTO.setCreatedAt(meta.getItem().getCreatedAt());
        itemDTO.setUpdatedAt(meta.getItem().getUpdatedAt());
        itemDTO.setDeleted(meta.getItem().isDeleted());
        itemDTO.setDeletedAt(meta.getItem().getDeletedAt());

        dto.setItem(itemDTO);
        // Permissions and groups go through the same converters used elsewhere, so the enum-name
        // and UUID-parsing rules are identical. Both lists must be non-null; empty lists simply
        // give empty lists.
        dto.setPermissions(
            meta.getPermissions().stream().map(this::convertToPermissionDTO).collect(Collectors.toList()));
        dto.setGroups(
            meta.getGroups().stream().map(this::convertToGroupDTO).collect(Collectors.toList()));

        return dto;
    }

    /**
     * Flow -> FlowDTO
     */
    private FlowDTO createFlowDTO(Flow flow) {
        // Maps a Flow's nodes and edges as the entity returns them, plus its description, display
        // switches and access settings, onto a FlowDTO tagged FLOW. Being private, it is reached
        // only from the dispatcher.
        FlowDTO dto = new FlowDTO();
        dto.setId(flow.getId());
        dto.setName(flow.getName());
        dto.setParentId(flow.getParentId());
        dto.setParentType(flow.getParentType());
        dto.setNodes(flow.getNodes());
        dto.setEdges(flow.getEdges());
        dto.setDescription(flow.getDescription());
        dto.setVersion(flow.getVersion() != null ? flow.getVersion() : 0L);
        dto.setCreatedAt(flow.getCreatedAt());
        dto.setUpdatedAt(flow.getUpdatedAt());
        dto.setDeleted(flow.isDeleted());
        dto.setDeletedAt(flow.getDeletedAt());
        dto.setOrder(flow.getOrder());

        // These four switches are copied the same way in createPageDTO, dtoToFlow and dtoToPage. A
        // switch added to one mapping has to be added to its counterpart for its value to survive
        // a round trip.
        dto.setCanDuplicate(flow.isCanDuplicate());
        dto.setCanCopySelection(flow.isCanCopySelection());
        dto.setShowSidebar(flow.isShowSidebar());
        dto.setShowHeader(flow.isShowHeader());

        dto.setAccessMethods(buildAccessMethodsString(flow.getAccessMethodList()));
        dto.setInheritAccess(flow.isInheritAccess());
        dto.setInheritRoles(flow.isInheritRoles());
        dto.setCreatedBy(flow.getCreatedBy());
        dto.setUpdatedBy(flow.getUpdatedBy());
        dto.setRootId(flow.getRootId());
        dto.setPublicRootId(flow.getPublicRootId());
        dto.setPublic(flow.isPublic());
        dto.setType("FLOW");
        return dto;
    }

    // === FlowDTO -> Flow ===
    public Flow dtoToFlow(FlowDTO dto) {
        // Rebuilds a Flow from its DTO field by field. The id is taken unchanged, so a null id
        // stays null and nothing is generated. The access methods string is parsed back into enum
        // constants by parseAccessMethodsString.
        Flow flow = new Flow();

        flow.setId(dto.getId());                 // берем из DTO (не обнуляем)
        flow.setName(dto.getName());
        flow.setParentId(dto.getParentId());
        flow.setParentType(dto.getParentType());
        flow.setNodes(dto.getNodes());
        flow.setEdges(dto.getEdges());
        flow.setDescription(dto.getDescription());
        flow.setVersion(dto.getVersion() != null ? dto.getVersion() : 0L);
        flow.setCreatedAt(dto.getCreatedAt());
        flow.setUpdatedAt(dto.getUpdatedAt());
        flow.setDeleted(dto.isDeleted());
        flow.setDeletedAt(dto.getDeletedAt());
        flow.setOrder(dto.getOrder());

        flow.setCanDuplicate(dto.isCanDuplicate());
        flow.setCanCopySelection(dto.isCanCopySelection());
        flow.setShowSidebar(dto.isShowSidebar());
        flow.setShowHeader(dto.isShowHeader());

        // === extra fields ===
        flow.setAccessMethodList(parseAccessMethodsString(dto.getAccessMethods()));
        flow.setInheritAccess(dto.isInheritAccess());
        flow.setInheritRoles(dto.isInheritRoles());
        flow.setCreatedBy(dto.getCreatedBy());
        flow.setUpdatedBy(dto.getUpdatedBy());
        flow.setRootId(dto.getRootId());
        flow.setPublicRootId(dto.getPublicRootId());
        flow.setPublic(dto.isPublic());
        return flow;
    }

    private long optVer(Long v) { return v != null ? v : 0L; }

    /**
     * Page -> PageDTO
     */
    public PageDTO createPageDTO(Page page) {
        // Maps a Page onto a PageDTO tagged PAGE: its content and drafts, storage location, layout
        // flags and sharing fields. It then converts the page's children through the dispatcher.
        PageDTO dto = new PageDTO();
        dto.setId(page.getId());
        dto.setTitle(page.getTitle());
        dto.setName(page.getName());
        dto.setVersion(page.getVersion() != null ? page.getVersion() : 0L);
        dto.setCreatedAt(page.getCreatedAt());
        dto.setUpdatedAt(page.getUpdatedAt());

        dto.setDeleted(page.isDeleted());
        dto.setDeletedAt(page.getDeletedAt());

        dto.setParentId(page.getParentId());
        dto.setHasChildren(page.isHasChildren());

        dto.setIcon(page.getIcon());
        dto.setCoverPictureUrl(page.getCoverPictureUrl());

        dto.setIscrypted(page.isIscrypted());

        dto.setContentText(page.getContentText());
        dto.setPlainText(page.getPlainText());
        dto.setDraftContent(page.getDraftContent());
        dto.setDraftPlain(page.getDraftPlain());

        dto.setStorageType(page.getStorageType());
        dto.setFilePath(page.getFilePath());

        dto.setFavorite(page.getFavorite());
        dto.setPath(page.getPath());

        dto.setVerticalPosition(page.getVerticalPosition());
        dto.setReference(page.getReference());

        dto.setFont(page.getFont());
        dto.setSmallText(page.isSmallText());
        dto.setFullWidth(page.isFullWidth());
        dto.setLock(page.isLock());

        dto.setCanDuplicate(page.isCanDuplicate());
        dto.setCanCopySelection(page.isCanCopySelection());
        dto.setShowSidebar(page.isShowSidebar());
        dto.setShowHeader(page.isShowHeader());

        dto.setOrder(page.getOrder());
        dto.setPublic(page.isPublic());

        dto.setShortUrl(page.getShortUrl());

        // The page's child list must be non-null, or stream() throws NullPointerException. An
        // empty list gives an empty child list.
        dto.setChildren(
            page.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList())

        );

        dto.setAccessMethods(buildAccessMethodsString(page.getAccessMethodList()));
        dto.setInheritAccess(page.isInheritAccess());
        dto.setInheritRoles(page.isInheritRoles());
        dto.setCreatedBy(page.getCreatedBy());
        dto.setUpdatedBy(page.getUpdatedBy());
        dto.setRootId(page.getRootId());
        dto.setPublicRootId(page.getPublicRootId());
        dto.setType("PAGE");
        dto.setParentType(page.getParentType());

        return dto;
    }

// === PageDTO -> Page
    @Value("${content.storage.default:DATABASE}")
    private String defaultContentStorageType;


    /**
     * Builds a Page entity from its DTO, without children. It depends on
     * defaultContentStorageType, which Spring fills from content.storage.default, with DATABASE as
     * the fallback text. That injection only happens when the mapper is a Spring-managed bean, so
     * a DTO without a storage type needs the bean rather than a hand-made instance.
     */
    public Page dtoToPage (PageDTO dto) {
        Page p = new Page();
        p.setId(dto.getId());
        p.setTitle(dto.getTitle());
        // A page with no name takes its title as its name, so a DTO that only sends a title still
        // produces a named entity. When both are null, the name stays null.
        String effectiveName = dto.getName() != null ? dto.getName() : dto.getTitle();
        p.setName(effectiveName);
        p.setIcon(dto.getIcon());
        p.setCoverPictureUrl(dto.getCoverPictureUrl());
        p.setIscrypted(dto.isIscrypted());
        p.setParentId(dto.getParentId());
        p.setCreatedAt(dto.getCreatedAt());
        p.setUpdatedAt(dto.getUpdatedAt());
        p.setDeleted(dto.isDeleted());
        p.setDeletedAt(dto.getDeletedAt());
        p.setHasChildren(dto.isHasChildren());

        p.setContentText(dto.getContentText());
        p.setPlainText(dto.getPlainText());
        p.setDraftContent(dto.getDraftContent());
        p.setDraftPlain(dto.getDraftPlain());

        // storageType: если null -> значение content.storage.default (по умолчанию DATABASE)
        ContentStorageType st = dto.getStorageType();
        // Only a missing storage type falls back to the configured default. The configured text is
        // upper-cased and must then equal a ContentStorageType constant name exactly, or valueOf
        // throws IllegalArgumentException. For instance, the fallback text DATABASE is unchanged
        // by upper-casing and is looked up as is.
        if (st == null) {
            st = ContentStorageType.valueOf(defaultContentStorageType.toUpperCase());
        }
        p.setStorageType(st);
        p.setFilePath(dto.getFilePath());

        p.setFavorite(dto.getFavorite());
        p.setPath(dto.getPath());

        p.setVerticalPosition(dto.getVerticalPosition());
        p.setReference(dto.getReference());

        p.setFont(dto.getFont());
        p.setSmallText(dto.isSmallText());
        p.setFullWidth(dto.isFullWidth());
        p.setLock(dto.isLock());

        p.setCanDuplicate(dto.isCanDuplicate());
        p.setCanCopySelection(dto.isCanCopySelection());
        p.setShowSidebar(dto.isShowSidebar());
        p.setShowHeader(dto.isShowHeader());

        p.setOrder(dto.getOrder());
        p.setPublic(dto.isPublic());

        p.setShortUrl(dto.getShortUrl());

        p.setVersion(dto.getVersion() != null ? dto.getVersion() : 0L);

        p.setParentType(dto.getParentType());

        // The comma-separated access methods string is split back into constants. Names that match
        // no constant are dropped silently, and a null or blank string gives an empty list.
        List<AccessMethod> parsedMethods = parseAccessMethodsString(dto.getAccessMethods());
        p.setAccessMethodList(parsedMethods);

        p.setInheritAccess(dto.isInheritAccess());
        p.setInheritRoles(dto.isInheritRoles());

        p.setCreatedBy(dto.getCreatedBy());
        p.setUpdatedBy(dto.getUpdatedBy());
        p.setRootId(dto.getRootId());
        p.setPublicRootId(dto.getPublicRootId());

        // Children здесь не мапятся
        return p;
    }

    /**
     * Folder -> FolderDTO
     */
    private FolderDTO createFolderDTO(Folder folder) {
        // Maps a Folder's display, state and sizing fields plus its system type onto a FolderDTO
        // tagged FOLDER, converting its children through the dispatcher.
        FolderDTO dto = new FolderDTO();
        dto.setId(folder.getId());
        dto.setParentType(folder.getParentType());
        dto.setName(folder.getName());
        dto.setParentId(folder.getParentId());
        dto.setVersion(folder.getVersion() != null ? folder.getVersion() : 0L);
        dto.setCreatedAt(folder.getCreatedAt());
        dto.setUpdatedAt(folder.getUpdatedAt());
        dto.setDeleted(folder.isDeleted());
        dto.setDeletedAt(folder.getDeletedAt());
        dto.setIcon(folder.getIcon());
        dto.setColor(folder.getColor());
        dto.setPinned(folder.isPinned());
        dto.setArchived(folder.isArchived());
        dto.setShared(folder.isShared());
        dto.setSortOrder(folder.getSortOrder());
        dto.setOrder(folder.getOrder());
        dto.setLastOpened(folder.getLastOpened());
        dto.setSize(folder.getSize());
        dto.setDescription(folder.getDescription());
        dto.setSystemType(folder.getSystemType());
        // The folder's child list must be non-null here. Each child is converted recursively
        // according to its runtime type.
        dto.setChildren(folder.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));
        dto.setAccessMethods(buildAccessMethodsString(folder.getAccessMethodList()));
        dto.setInheritAccess(folder.isInheritAccess());
        dto.setInheritRoles(folder.isInheritRoles());
        dto.setCreatedBy(folder.getCreatedBy());
        dto.setUpdatedBy(folder.getUpdatedBy());
        dto.setRootId(folder.getRootId());
        dto.setPublicRootId(folder.getPublicRootId());
        dto.setPublic(folder.isPublic());
        dto.setType("FOLDER");
        return dto;
    }

    /**
     * FolderDTO -> Folder
     */
    public Folder dtoToFolder(FolderDTO fDto) {
        // Rebuilds a Folder entity from its DTO. The id is copied unchanged, only a null version
        // is defaulted (to 0), and children are not rebuilt.
        Folder folder = new Folder();
        folder.setId(fDto.getId());
        folder.setName(fDto.getName());
        folder.setVersion(fDto.getVersion() != null ? fDto.getVersion() : 0L);
        folder.setParentId(fDto.getParentId());
        folder.setCreatedAt(fDto.getCreatedAt());
        folder.setUpdatedAt(fDto.getUpdatedAt());
        folder.setParentType(fDto.getParentType());
        folder.setDeleted(fDto.isDeleted());
        folder.setDeletedAt(fDto.getDeletedAt());
        folder.setIcon(fDto.getIcon());
        folder.setColor(fDto.getColor());
        folder.setPinned(fDto.isPinned());
        folder.setArchived(fDto.isArchived());
        folder.setShared(fDto.isShared());
        folder.setSortOrder(fDto.getSortOrder());
        folder.setOrder(fDto.getOrder());
        folder.setLastOpened(fDto.getLastOpened());
        folder.setSize(fDto.getSize());
        folder.setDescription(fDto.getDescription());
        folder.setSystemType(fDto.getSystemType());

        List<AccessMethod> parsedMethods = parseAccessMethodsString(fDto.getAccessMethods());
        folder.setAccessMethodList(parsedMethods);
        folder.setInheritAccess(fDto.isInheritAccess());
        folder.setInheritRoles(fDto.isInheritRoles());
        folder.setCreatedBy(fDto.getCreatedBy());
        folder.setUpdatedBy(fDto.getUpdatedBy());
        folder.setRootId(fDto.getRootId());
        folder.setPublicRootId(fDto.getPublicRootId());
        folder.setPublic(fDto.isPublic());
        // дети здесь не мапятся
        return folder;
    }


    /**
     * Form -> FormDTO
     */
    private FormDTO createFormDTO(Form form) {
        // Maps a Form onto a FormDTO tagged FORM: its stored form data, editor configuration and
        // UI configuration, together with parent, order and access settings. The child list must
        // be non-null and is converted through the dispatcher.
        FormDTO dto = new FormDTO();
        dto.setId(form.getId());
        dto.setIcon(form.getIcon());
        dto.setName(form.getName());
        dto.setParentId(form.getParentId());
        dto.setParentType(form.getParentType());
        dto.setCreatedAt(form.getCreatedAt());
        dto.setUpdatedAt(form.getUpdatedAt());
        dto.setVersion(form.getVersion() != null ? form.getVersion() : 0L);
        dto.setDeleted(form.isDeleted());
        dto.setDeletedAt(form.getDeletedAt());
        dto.setFormData(form.getFormData());
        dto.setEditorConfig(form.getEditorConfig());
        dto.setUiConfig(form.getUiConfig());
        dto.setChildren(form.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));
        dto.setOrder(form.getOrder());
        dto.setAccessMethods(buildAccessMethodsString(form.getAccessMethodList()));
        dto.setInheritAccess(form.isInheritAccess());
        dto.setInheritRoles(form.isInheritRoles());
        dto.setCreatedBy(form.getCreatedBy());
        dto.setUpdatedBy(form.getUpdatedBy());
        dto.setRootId(form.getRootId());
        dto.setPublicRootId(form.getPublicRootId());
        dto.setPublic(form.isPublic());
        dto.setType("FORM");
        return dto;
    }

    /**
     * FormDTO -> Form
     */
    public Form dtoToForm(FormDTO formDto) {
        // Rebuilds a Form entity from its DTO, without children. Form data and both configurations
        // are passed across exactly as received, and a null version becomes 0.
        Form form = new Form();
        form.setId(formDto.getId());
        form.setName(formDto.getName());
        form.setVersion(formDto.getVersion() != null ? formDto.getVersion() : 0L);
        form.setFormData(formDto.getFormData());
        form.setEditorConfig(formDto.getEditorConfig());
        form.setUiConfig(formDto.getUiConfig());

        form.setParentId(formDto.getParentId());
        form.setParentType(formDto.getParentType());

        form.setCreatedAt(formDto.getCreatedAt());
        form.setUpdatedAt(formDto.getUpdatedAt());
        form.setDeleted(formDto.isDeleted());
        form.setDeletedAt(formDto.getDeletedAt());
        form.setOrder(formDto.getOrder());

        List<AccessMethod> parsed = parseAccessMethodsString(formDto.getAccessMethods());
        form.setAccessMethodList(parsed);

        form.setInheritAccess(formDto.isInheritAccess());
        form.setInheritRoles(formDto.isInheritRoles());
        form.setCreatedBy(formDto.getCreatedBy());
        form.setUpdatedBy(formDto.getUpdatedBy());
        form.setRootId(formDto.getRootId());
        form.setPublicRootId(formDto.getPublicRootId());
        form.setPublic(formDto.isPublic());
        form.setIcon(formDto.getIcon());
        return form;
    }

    /**
     * Project -> ProjectDTO
     */
    private ProjectDTO createProjectDTO(Project project) {
        // Tree-walk counterpart of convertToProjectDto, reached through the dispatcher, and it
        // maps the same fields. It calls stream() on the child list directly, so a project reached
        // in the tree must have a non-null child list.
        ProjectDTO dto = new ProjectDTO();
        dto.setId(project.getId());
        dto.setName(project.getName());
        dto.setVersion(project.getVersion() != null ? project.getVersion() : 0L);
        dto.setDescription(project.getDescription());
        dto.setColor(project.getColor());
        dto.setImageId(project.getImageId());
        dto.setKey(project.getKey());
        dto.setExternalId(project.getExternalId());
        dto.setCustomerId(project.getCustomerId());
        dto.setPtype(project.getPrtype());
        dto.setOwnerId(project.getOwnerId());
        dto.setParentId(project.getParentId());
        dto.setParentType(project.getParentType());
        dto.setOrder(project.getOrder());
        dto.setIcon(project.getIcon());
        dto.setFlags(project.getFlags());
        dto.setTemplateId(project.getTemplateId());
        dto.setStatus(project.getStatus());
        dto.setTimestamp(project.getTimestamp());
        dto.setCreatedAt(project.getCreatedAt());
        dto.setUpdatedAt(project.getUpdatedAt());
        dto.setDeleted(project.isDeleted());
        dto.setDeletedAt(project.getDeletedAt());
        dto.setTaskCounter(project.getTaskCounter());
        // Recursion goes through convertToWorkspaceItemDTO, so nested items of any supported type
        // come back as their specific DTOs.
        dto.setChildren(project.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));
        dto.setUserIds(project.getUserIds());
        dto.setAccessType(project.getAccessType());

        dto.setAccessMethods(buildAccessMethodsString(project.getAccessMethodList()));
        dto.setInheritAccess(project.isInheritAccess());
        dto.setInheritRoles(project.isInheritRoles());
        dto.setCreatedBy(project.getCreatedBy());
        dto.setUpdatedBy(project.getUpdatedBy());
        dto.setRootId(project.getRootId());
        dto.setPublicRootId(project.getPublicRootId());
        dto.setPublic(project.isPublic());
        dto.setType("PROJECT");
        return dto;
    }

    /**
     * ProjectDTO -> Project
     */
    public Project dtoToProject(ProjectDTO dto) {
        // Builds a Project entity from its DTO, without children. The DTO's ptype is written to
        // the entity's prtype, and the userIds collection is handed over as the DTO returns it.
        Project proj = new Project();

        proj.setId(dto.getId());
        proj.setName(dto.getName());
        proj.setDescription(dto.getDescription());
        proj.setColor(dto.getColor());
        proj.setImageId(dto.getImageId());
        proj.setKey(dto.getKey());
        proj.setExternalId(dto.getExternalId());
        proj.setCustomerId(dto.getCustomerId());
        proj.setPrtype(dto.getPtype());
        proj.setOwnerId(dto.getOwnerId());
        proj.setParentId(dto.getParentId());
        proj.setOrder(dto.getOrder());
        proj.setIcon(dto.getIcon());
        proj.setFlags(dto.getFlags());
        proj.setTemplateId(dto.getTemplateId());
        proj.setStatus(dto.getStatus());
        proj.setTimestamp(dto.getTimestamp());
        proj.setUpdatedAt(dto.getUpdatedAt());
        proj.setParentType(dto.getParentType());

        // version (защищаемся от null)))
        proj.setVersion(dto.getVersion() != null ? dto.getVersion() : 0L);

        // createdAt / deleted*
        proj.setCreatedAt(dto.getCreatedAt());
        proj.setDeleted(dto.isDeleted());
        proj.setDeletedAt(dto.getDeletedAt());

        // аккуратно taskCounter
        if (dto.getTaskCounter() != null) {
            // The task counter is written only when the DTO sends one. With null, the new Project
            // keeps its own initial value instead of being overwritten with null.
            proj.setTaskCounter(dto.getTaskCounter());
        }

        // userIds (ElementCollection)
        proj.setUserIds(dto.getUserIds());

        proj.setAccessType(dto.getAccessType());

        // access methods
        List<AccessMethod> parsedList = parseAccessMethodsString(dto.getAccessMethods());
        proj.setAccessMethodList(parsedList);

        proj.setInheritAccess(dto.isInheritAccess());
        proj.setInheritRoles(dto.isInheritRoles());
        proj.setCreatedBy(dto.getCreatedBy());
        proj.setUpdatedBy(dto.getUpdatedBy());
        proj.setRootId(dto.getRootId());
        proj.setPublicRootId(dto.getPublicRootId());
        proj.setPublic(dto.isPublic());

        return proj;
    }

    /**
     * Sprint -> SprintDTO
     */
    private SprintDTO createSprintDTO(Sprint sprint) {
        // Maps a Sprint onto a SprintDTO tagged SPRINT: its project id, start and end dates,
        // flags, status and sprint type. Children are converted through the dispatcher, and the
        // child list must be non-null.
        SprintDTO dto = new SprintDTO();
        dto.setId(sprint.getId());
        dto.setName(sprint.getName());
        dto.setVersion(sprint.getVersion() != null ? sprint.getVersion() : 0L);
        dto.setColor(sprint.getColor());
        dto.setProjectId(sprint.getProjectId());
        dto.setDescription(sprint.getDescription());
        dto.setStartDate(sprint.getStartDate());
        dto.setEndDate(sprint.getEndDate());
        dto.setFlags(sprint.getFlags());
        dto.setStatus(sprint.getStatus());
        dto.setParentId(sprint.getParentId());
        dto.setParentType(sprint.getParentType());
        dto.setSptype(sprint.getSptype());
        dto.setCreatedAt(sprint.getCreatedAt());
        dto.setUpdatedAt(sprint.getUpdatedAt());
        dto.setDeletedAt(sprint.getDeletedAt());
        dto.setDeleted(sprint.isDeleted());
        dto.setIcon(sprint.getIcon());
        dto.setOrder(sprint.getOrder());
        dto.setChildren(sprint.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));

        dto.setAccessMethods(buildAccessMethodsString(sprint.getAccessMethodList()));
        dto.setInheritAccess(sprint.isInheritAccess());
        dto.setInheritRoles(sprint.isInheritRoles());
        dto.setCreatedBy(sprint.getCreatedBy());
        dto.setUpdatedBy(sprint.getUpdatedBy());
        dto.setRootId(sprint.getRootId());
        dto.setPublicRootId(sprint.getPublicRootId());
        dto.setPublic(sprint.isPublic());
        dto.setType("SPRINT");
        return dto;
    }


    /**
     * SprintDTO -> Sprint
     */
    public Sprint dtoToSprint(SprintDTO sDto) {
        // Rebuilds a Sprint entity from its DTO and parses the access methods string back into
        // constants. Children are not rebuilt, and a null version becomes 0.
        Sprint s = new Sprint();
        s.setId(sDto.getId());
        s.setColor(sDto.getColor());
        s.setName(sDto.getName());
        s.setProjectId(sDto.getProjectId());
        s.setParentId(sDto.getParentId());
        s.setDescription(sDto.getDescription());
        s.setStartDate(sDto.getStartDate());
        s.setEndDate(sDto.getEndDate());
        s.setFlags(sDto.getFlags());
        s.setStatus(sDto.getStatus());
        s.setSptype(sDto.getSptype());
        s.setUpdatedAt(sDto.getUpdatedAt());
        s.setParentType(sDto.getParentType());
        s.setVersion(sDto.getVersion() != null ? sDto.getVersion() : 0L);
        s.setCreatedAt(sDto.getCreatedAt());
        s.setDeleted(sDto.isDeleted());
        s.setDeletedAt(sDto.getDeletedAt());
        s.setIcon(sDto.getIcon());
        s.setOrder(sDto.getOrder());

        List<AccessMethod> methodList = parseAccessMethodsString(sDto.getAccessMethods());
        s.setAccessMethodList(methodList);

        s.setInheritAccess(sDto.isInheritAccess());
        s.setInheritRoles(sDto.isInheritRoles());
        s.setCreatedBy(sDto.getCreatedBy());

        s.setUpdatedBy(sDto.getUpdatedBy());

        s.setRootId(sDto.getRootId());
        s.setPublicRootId(sDto.getPublicRootId());

        s.setPublic(sDto.isPublic());
        return s;
    }

    /**
     * Milestone -> MilestoneDTO
     */
    private MilestoneDTO createMilestoneDTO(Milestone milestone) {
        // Adds children to the flat DTO built by convertToMilestoneDTO. Keeping the two steps
        // apart means convertToMilestoneDTO on its own returns a milestone without walking its
        // subtree. A null child list becomes an empty list.
        MilestoneDTO dto = convertToMilestoneDTO(milestone);
        if (dto == null) return null;
        dto.setChildren(milestone.getChildren() == null ? Collections.emptyList() : milestone.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));
        return dto;
    }

    /**
     * Flat Milestone conversion with no children: planned and actual start and end dates, the
     * responsible user, access settings and the type MILESTONE. A null milestone yields null,
     * which createMilestoneDTO passes on.
     */
    public MilestoneDTO convertToMilestoneDTO(Milestone milestone) {
        if (milestone == null) return null;
        MilestoneDTO dto = new MilestoneDTO();
        dto.setId(milestone.getId());
        dto.setName(milestone.getName());
        dto.setProjectId(milestone.getProjectId());
        dto.setParentId(milestone.getParentId());
        dto.setParentType(milestone.getParentType());
        dto.setOrder(milestone.getOrder());
        dto.setStatus(milestone.getStatus());
        dto.setStartDatePlan(milestone.getStartDatePlan());
        dto.setStartDateFact(milestone.getStartDateFact());
        dto.setEndDatePlan(milestone.getEndDatePlan());
        dto.setEndDateFact(milestone.getEndDateFact());
        dto.setResponsibleUserId(milestone.getResponsibleUserId());
        dto.setDescription(milestone.getDescription());
        dto.setIcon(milestone.getIcon());
        dto.setVersion(milestone.getVersion() != null ? milestone.getVersion() : 0L);
        dto.setCreatedAt(milestone.getCreatedAt());
        dto.setUpdatedAt(milestone.getUpdatedAt());
        dto.setDeleted(milestone.isDeleted());
        dto.setDeletedAt(milestone.getDeletedAt());
        dto.setAccessMethods(buildAccessMethodsString(milestone.getAccessMethodList()));
        dto.setInheritAccess(milestone.isInheritAccess());
        dto.setInheritRoles(milestone.isInheritRoles());
        dto.setCreatedBy(milestone.getCreatedBy());
        dto.setUpdatedBy(milestone.getUpdatedBy());
        dto.setRootId(milestone.getRootId());
        dto.setPublicRootId(milestone.getPublicRootId());
        dto.setPublic(milestone.isPublic());
        dto.setType("MILESTONE");
        return dto;
    }


    /**
     * MilestoneDTO -> Milestone
     */
    public Milestone dtoToMilestone(MilestoneDTO dto) {
        // Rebuilds a Milestone entity from its DTO; a null DTO yields null. Planned and actual
        // dates are copied unchanged.
        if (dto == null) return null;
        Milestone m = new Milestone();
        m.setId(dto.getId());
        m.setName(dto.getName());
        m.setProjectId(dto.getProjectId());
        m.setParentId(dto.getParentId());
        m.setParentType(dto.getParentType());
        m.setOrder(dto.getOrder());
        m.setStatus(dto.getStatus());
        m.setStartDatePlan(dto.getStartDatePlan());
        m.setStartDateFact(dto.getStartDateFact());
        m.setEndDatePlan(dto.getEndDatePlan());
        m.setEndDateFact(dto.getEndDateFact());
        m.setResponsibleUserId(dto.getResponsibleUserId());
        m.setDescription(dto.getDescription());
        m.setIcon(dto.getIcon());
        m.setVersion(dto.getVersion() != null ? dto.getVersion() : 0L);
        m.setCreatedAt(dto.getCreatedAt());
        m.setUpdatedAt(dto.getUpdatedAt());
        m.setDeleted(dto.isDeleted());
        // A missing deletion date is stored as new Date(0L), the Unix epoch, as in dtoToGroup and
        // dtoToWorkspace. A milestone sent without a deletion date therefore comes back from
        // convertToMilestoneDTO with the epoch value rather than null.
        m.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : new Date(0L));
        m.setAccessMethodList(parseAccessMethodsString(dto.getAccessMethods()));
        m.setInheritAccess(dto.isInheritAccess());
        m.setInheritRoles(dto.isInheritRoles());
        m.setCreatedBy(dto.getCreatedBy());
        m.setUpdatedBy(dto.getUpdatedBy());
        m.setRootId(dto.getRootId());
        m.setPublicRootId(dto.getPublicRootId());
        m.setPublic(dto.isPublic());
        return m;
    }



    /**
     * ProjectTask -> ProjectTaskDTO
     */
    public ProjectTaskDTO createProjectTaskDTO(ProjectTask task) {
        // Maps a ProjectTask onto a ProjectTaskDTO tagged PROJECTTASK: its assignment, planning,
        // time tracking and flag fields. Its children go through the dispatcher, and the child
        // list must be non-null.
        ProjectTaskDTO dto = new ProjectTaskDTO();
        dto.setId(task.getId());
        dto.setTypeId(task.getTypeId());
        dto.setAuthorId(task.getAuthorId());
        dto.setParentId(task.getParentId());
        dto.setPerformerId(task.getPerformerId());
        dto.setPerformerIds(task.getPerformerIds());
        dto.setPerformerRoleId(task.getPerformerRoleId());
        dto.setPriority(task.getPriority());
        dto.setOrder(task.getOrder());
        dto.setSortOrder(task.getSortOrder());
        dto.setStatus(task.getStatus());
        dto.setKey(task.getKey());
        dto.setTitle(task.getTitle());
        // The DTO name is taken from the title, and dtoToProjectTask applies the same rule in
        // reverse. Name and title therefore match after either conversion.
        dto.setName(task.getTitle());
        dto.setDescription(task.getDescription());
        dto.setSprintId(task.getSprintId());
        dto.setMilestoneId(task.getMilestoneId());
        dto.setProjectId(task.getProjectId());
        dto.setParentType(task.getParentType());
        dto.setVersion(task.getVersion() != null ? task.getVersion() : 0L);
        dto.setTimestamp(task.getTimestamp());
        dto.setUpdatedAt(task.getUpdatedAt());
        dto.setStartDate(task.getStartDate());
        dto.setEndDate(task.getEndDate());
        dto.setDueDate(task.getDueDate());
        dto.setStartDateHasTime(task.getStartDateHasTime());
        dto.setEndDateHasTime(task.getEndDateHasTime());
        dto.setDueDateHasTime(task.getDueDateHasTime());
        dto.setEstimated(task.getEstimated());
        dto.setTimeLeft(task.getTimeLeft());
        dto.setTimeSpent(task.getTimeSpent());
        dto.setActualResourceHours(task.getActualResourceHours());
        dto.setHasLinks(task.isHasLinks());
        dto.setHasAttributes(task.isHasAttributes());
        dto.setHasAttachments(task.isHasAttachments());
        dto.setHasChildren(task.isHasChildren());
        dto.setSequence(task.getSequence());
        dto.setTopParentId(task.getTopParentId());
        dto.setTags(task.getTags());
        dto.setDeleted(task.isDeleted());
        dto.setCreatedAt(task.getCreatedAt());
        dto.setUpdatedAt(task.getUpdatedAt());
        dto.setDeletedAt(task.getDeletedAt());
        dto.setChildren(task.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));

        dto.setAccessMethods(buildAccessMethodsString(task.getAccessMethodList()));
        dto.setInheritAccess(task.isInheritAccess());
        dto.setInheritRoles(task.isInheritRoles());
        dto.setCreatedBy(task.getCreatedBy());
        dto.setUpdatedBy(task.getUpdatedBy());
        dto.setRootId(task.getRootId());
        dto.setPublicRootId(task.getPublicRootId());
        dto.setPublic(task.isPublic());
        dto.setType("PROJECTTASK");
        return dto;
    }



// ProjectTaskDTO -> ProjectTask
    public ProjectTask dtoToProjectTask(ProjectTaskDTO tDto) {
        // Builds a ProjectTask entity from its DTO, without children. It supplies defaults for
        // order, sort order and version when they are missing.
        ProjectTask t = new ProjectTask();

        t.setId(tDto.getId());                    //  используем UUID из DTO
        t.setTypeId(tDto.getTypeId());
        t.setAuthorId(tDto.getAuthorId());
        t.setParentId(tDto.getParentId());

        t.setPerformerId(tDto.getPerformerId());
        t.setPerformerIds(tDto.getPerformerIds());
        t.setPerformerRoleId(tDto.getPerformerRoleId());
        t.setPriority(tDto.getPriority());
        // Order must be settled first, because the sort order fallback reads it back from the
        // entity. Without a DTO sort order, the task gets (max(order, 0) + 1) * 65535, computed in
        // long arithmetic. Order 2 gives 3 * 65535 = 196605. A missing order becomes 0 and gives
        // 65535. A negative order such as -4 is clamped to 0 and also gives 65535.
        t.setOrder(tDto.getOrder() != null ? tDto.getOrder() : 0);
        // без sortOrder: (order + 1) * 65535
        t.setSortOrder(tDto.getSortOrder() != null
            ? tDto.getSortOrder()
            : (Math.max(t.getOrder(), 0) + 1) * 65535L);
        t.setStatus(tDto.getStatus());

        t.setKey(tDto.getKey());
        t.setTitle(tDto.getTitle());
        t.setName(tDto.getTitle());       // name === title
        t.setDescription(tDto.getDescription());

        t.setSprintId(tDto.getSprintId());
        t.setMilestoneId(tDto.getMilestoneId());
        t.setProjectId(tDto.getProjectId());

        t.setTimestamp(tDto.getTimestamp());
        t.setUpdatedAt(tDto.getUpdatedAt());
        t.setStartDate(tDto.getStartDate());
        t.setEndDate(tDto.getEndDate());
        t.setDueDate(tDto.getDueDate());
        t.setStartDateHasTime(tDto.getStartDateHasTime());
        t.setEndDateHasTime(tDto.getEndDateHasTime());
        t.setDueDateHasTime(tDto.getDueDateHasTime());
        t.setEstimated(tDto.getEstimated());
        t.setTimeLeft(tDto.getTimeLeft());
        t.setTimeSpent(tDto.getTimeSpent());
        t.setActualResourceHours(tDto.getActualResourceHours());
        t.setHasLinks(tDto.isHasLinks());
        t.setHasAttributes(tDto.isHasAttributes());
        t.setHasAttachments(tDto.isHasAttachments());
        t.setHasChildren(tDto.isHasChildren());
        t.setSequence(tDto.getSequence());
        t.setTopParentId(tDto.getTopParentId());
        t.setTags(tDto.getTags());
        // после того как parentId ранее установлен —parentType
        t.setParentType(tDto.getParentType());

        // version: берём если пришёл, иначе 0
        t.setVersion(tDto.getVersion() != null ? tDto.getVersion() : 0L);

        t.setCreatedAt(tDto.getCreatedAt());
        t.setUpdatedAt(tDto.getUpdatedAt());
        t.setDeleted(tDto.isDeleted());
        t.setDeletedAt(tDto.getDeletedAt());

        List<AccessMethod> methodList = parseAccessMethodsString(tDto.getAccessMethods());
        t.setAccessMethodList(methodList);

        t.setInheritAccess(tDto.isInheritAccess());
        t.setInheritRoles(tDto.isInheritRoles());
        t.setCreatedBy(tDto.getCreatedBy());
        t.setUpdatedBy(tDto.getUpdatedBy());
        t.setRootId(tDto.getRootId());
        t.setPublicRootId(tDto.getPublicRootId());
        t.setPublic(tDto.isPublic());

        return t;
    }


// RoleDTO -> Role
    public Role dtoToRole(RoleDTO rDto) {
        // Builds a Role entity from its DTO. The role type arrives as text and must be the exact
        // name of a RoleType constant. Other text throws IllegalArgumentException and null throws
        // NullPointerException, so a bad role type fails the whole conversion.
        Role r = new Role();
        r.setId(rDto.getId());
        r.setRoleType(RoleType.valueOf(rDto.getRoleType()));
        r.setVersion(rDto.getVersion() != null ? rDto.getVersion() : 0L);
        r.setWorkspaceItemId(rDto.getWorkspaceItemId());
        r.setUserId(rDto.getUserId());
        r.setGroupId(rDto.getGroupId());
        r.setCreatedAt(rDto.getCreatedAt());
        r.setUpdatedAt(rDto.getUpdatedAt());
        r.setDeleted(rDto.isDeleted());
        r.setDeletedAt(rDto.getDeletedAt());

        return r;
    }

    // Role -> RoleDTO
    public RoleDTO convertToRoleDTO(Role r) {
        // Reverse of dtoToRole: the role type leaves as its constant name, so the string survives
        // a round trip unchanged. A null role type makes name() throw NullPointerException, and a
        // null version is sent as 0.
        RoleDTO dto = new RoleDTO();
        dto.setId(r.getId());
        dto.setWorkspaceItemId(r.getWorkspaceItemId());
        dto.setUserId(r.getUserId());
        dto.setGroupId(r.getGroupId());
        dto.setRoleType(r.getRoleType().name());
        dto.setVersion(r.getVersion() != null ? r.getVersion() : 0L);
        dto.setDeleted(r.isDeleted());
        dto.setDeletedAt(r.getDeletedAt());
        dto.setCreatedAt(r.getCreatedAt());
        dto.setUpdatedAt(r.getUpdatedAt());
        return dto;
    }

    // PermissionDTO -> Permission
    public Permission dtoToPermission(PermissionDTO pDto) {
        // Builds a Permission entity from its DTO, turning the access right and access type text
        // back into enum constants with valueOf. Both must be exact, case-sensitive constant
        // names, as convertToPermissionDTO produces, or the conversion throws. The method chain is
        // copied unchanged.
        Permission p = new Permission();
        p.setId(pDto.getId());
        p.setWorkspaceItemId(pDto.getWorkspaceItemId());
        p.setAccessRight(AccessRight.valueOf(pDto.getAccessRight()));
        p.setAccessType(AccessType.valueOf(pDto.getAccessType()));
        p.setVersion(pDto.getVersion() != null ? pDto.getVersion() : 0L);
        p.setUserId(pDto.getUserId());
        p.setGroupId(pDto.getGroupId());
        p.setCreatedAt(pDto.getCreatedAt());
        p.setUpdatedAt(pDto.getUpdatedAt());
        p.setDeleted(pDto.isDeleted());
        p.setDeletedAt(pDto.getDeletedAt());
        p.setMethodChain(pDto.getMethodChain());
        return p;
    }

// WorkspaceDTO -> Workspace
    public Workspace dtoToWorkspace(WorkspaceDTO wDto) {
        // Builds a Workspace entity from its DTO; a null DTO yields null. Gaps are filled with
        // defaults: parent type ParentType.NONE when none is sent, version 0, and the Unix epoch
        // as the deletion date.
        if (wDto == null) return null;
        Workspace w = new Workspace();
        w.setId(wDto.getId());
        w.setName(wDto.getName());
        w.setVersion(wDto.getVersion() != null ? wDto.getVersion() : 0L);
        w.setParentId(wDto.getParentId());
        // если DTO не прислал parentType -> NONE
        w.setParentType(wDto.getParentType() != null ? wDto.getParentType() : ParentType.NONE);
        w.setCreatedAt(wDto.getCreatedAt());
        w.setUpdatedAt(wDto.getUpdatedAt());
        // A missing deletion date becomes new Date(0L). convertToWorkspaceDTO copies deletedAt
        // back as is, so clients later see the epoch value rather than null.
        w.setDeletedAt(wDto.getDeletedAt() != null ? wDto.getDeletedAt() : new Date(0L));
        // epoch вместо null
        w.setDeleted(wDto.isDeleted());
        w.setCreatedBy(wDto.getCreatedBy());
        w.setUpdatedBy(wDto.getUpdatedBy());
        w.setRootId(wDto.getRootId());
        w.setPublicRootId(wDto.getPublicRootId());
        w.setInheritAccess(wDto.isInheritAccess());
        w.setInheritRoles(wDto.isInheritRoles());

        List<AccessMethod> parsed = parseAccessMethodsString(wDto.getAccessMethods());
        w.setAccessMethodList(parsed);

        w.setPublic(wDto.isPublic());
        w.setMetadata(wDto.getMetadata());
        w.setAvatarUrl(wDto.getAvatarUrl());
        w.setIcon(wDto.getIcon());
        w.setCustomizationAsString(wDto.getCustomizationAsString());
        return w;
    }

    // UserDTO -> User
    public User dtoToUser (UserDTO uDto) {
        // Builds a User entity from its DTO, converting the UUID-typed active workspace id and
        // group ids into the string forms the entity stores. The avatar URL passes through
        // UserAvatarUrl.storable before it is kept.
        User u = new User();
        u.setId(uDto.getId());
        u.setName(uDto.getName());
        u.setEmail(uDto.getEmail());
        u.setDarkMode(uDto.isDarkMode());
        u.setMetaData(uDto.getMetaData());
        u.setNickname(uDto.getNickname());
        u.setMood(uDto.getMood());
        u.setTimeZone(uDto.getTimeZone());
        u.setCountry(uDto.getCountry());
        u.setRegion(uDto.getRegion());
        u.setTwoFactorEnabled(uDto.isTwoFactorEnabled());
        u.setTotpSecret(uDto.getTotpSecret());
        // storable receives the incoming URL and the value already on the newly created User.
        // Nothing has been set on u yet, so that second argument is whatever a new User holds for
        // its profile picture.
        final String incomingAvatar = UserAvatarUrl.storable(uDto.getProfilePictureUrl(), u.getProfilePictureUrl());
        u.setProfilePictureUrl(incomingAvatar);
        u.setLang(uDto.getLang());
        u.setConfirmed(uDto.isConfirmed());

        // A null UUID clears the active workspace. Any other value is stored in its standard
        // hyphenated text form, which convertToUserDTO parses back with UUID.fromString.
        if (uDto.getActiveWorkspaceId() != null) {
            u.setActiveWorkspaceId(uDto.getActiveWorkspaceId().toString());
        } else {
            u.setActiveWorkspaceId(null);
        }

        u.setVersion(uDto.getVersion() != null ? uDto.getVersion() : 0L);
        u.setDeleted(uDto.isDeleted());
        u.setDeletedAt(uDto.getDeletedAt());
        u.setAccessDisabled(uDto.isAccessDisabled());
        u.setAccessDisabledAt(uDto.getAccessDisabledAt());

        u.setDeviceId(uDto.getDeviceId());
        u.setCreatedAt(uDto.getCreatedAt());
        u.setUpdatedAt(uDto.getUpdatedAt());

        // groupIds
        u.getGroupIds().clear();
        // The DTO's group ids must be non-null, because the loop iterates them without a check.
        // The entity's collection is cleared first and then filled with each id's string form, so
        // a DTO with two distinct ids leaves two strings.
        for (UUID gId : uDto.getGroupIds()) {
            u.getGroupIds().add(gId.toString());
        }

        return u;
    }


    public Favorite dtoToFavorite(FavoriteDTO fDto) {
        // Builds a Favorite entity linking a user, a workspace and an item. Ids and timestamps are
        // copied unchanged, and only a null version is defaulted (to 0).
        Favorite f = new Favorite();
        f.setId(fDto.getId());
        f.setUserId(fDto.getUserId());
        f.setWorkspaceId(fDto.getWorkspaceId());
        f.setWorkspaceItemId(fDto.getWorkspaceItemId());
        f.setDeleted(fDto.isDeleted());
        f.setCreatedAt(fDto.getCreatedAt());
        f.setUpdatedAt(fDto.getUpdatedAt());
        f.setDeletedAt(fDto.getDeletedAt());
        f.setVersion(fDto.getVersion() != null ? fDto.getVersion() : 0L);
        return f;
    }

    public FavoriteDTO favoriteToDto(Favorite f) {
        // Reverse of dtoToFavorite, with the type FAVORITE added. The version is passed through
        // exactly as the entity returns it.
        FavoriteDTO dto = new FavoriteDTO();
        dto.setId(f.getId());
        dto.setUserId(f.getUserId());
        dto.setWorkspaceId(f.getWorkspaceId());
        dto.setWorkspaceItemId(f.getWorkspaceItemId());
        dto.setDeleted(f.isDeleted());
        dto.setCreatedAt(f.getCreatedAt());
        dto.setUpdatedAt(f.getUpdatedAt());
        dto.setVersion(f.getVersion());
        dto.setDeletedAt(f.getDeletedAt());
        dto.setType("FAVORITE");
        return dto;
    }

    public CommentDTO convertToCommentDTO(Comment c) {
        // Maps a Comment for output, passing its HTML text through CommentHtmlSanitizer.clean on
        // the way. Only the DTO receives the cleaned text; the entity's own text string is not
        // changed.
        CommentDTO dto = new CommentDTO();
        dto.setId(c.getId());
        dto.setText(CommentHtmlSanitizer.clean(c.getText()));
        dto.setParentType(c.getParentType());
        // The parent id is turned into text with String.valueOf, so a null parent id becomes the
        // four-letter string "null" rather than a null field.
        dto.setParentId(String.valueOf(c.getParentId()));
        dto.setAuthorId(c.getAuthorId());
        dto.setDeleted(c.isDeleted());
        dto.setVersion(c.getVersion());
        dto.setCreatedAt(c.getCreatedAt());
        dto.setUpdatedAt(c.getUpdatedAt());
        dto.setDeletedAt(c.getDeletedAt());
        // A comment without a resolution is reported as the text NONE, so the DTO never carries a
        // null resolution. Otherwise the enum constant's name is sent.
        if (c.getResolution() != null) {
            dto.setResolution(c.getResolution().name());

        } else {
            dto.setResolution("NONE");
        }
        dto.setResolvedByUserId(c.getResolvedByUserId());
        dto.setCommentType(c.getCommentType());
        dto.setResolvedAt(c.getResolvedAt());
        dto.setEdited(c.isEdited());
        return dto;
    }





    public AttachmentDTO convertToAttachmentDTO(Attachment a) {
        // Maps an Attachment's file metadata and storage location to a DTO. The parent id is
        // rendered with String.valueOf, and the version is passed through as the entity returns
        // it.
        AttachmentDTO dto = new AttachmentDTO();
        dto.setId(a.getId());
        dto.setOriginalFileName(a.getOriginalFileName());
        dto.setContentType(a.getContentType());
        dto.setFileSize(a.getFileSize());
        dto.setStorageType(a.getStorageType());
        dto.setStoragePath(a.getStoragePath());
        dto.setFileName(a.getFileName());
        dto.setParentType(a.getParentType());
        dto.setParentId(String.valueOf(a.getParentId()));
        dto.setOwnerId(a.getOwnerId());
        dto.setDeleted(a.isDeleted());
        dto.setVersion(a.getVersion());
        dto.setCreatedAt(a.getCreatedAt());
        dto.setUpdatedAt(a.getUpdatedAt());
        dto.setDeletedAt(a.getDeletedAt());
        return dto;
    }

    public Attachment convertToAttachment(AttachmentDTO dto) {
        // Builds an Attachment entity from its DTO. It generates a random id when none is sent and
        // fills a missing created or updated time with the moment of conversion.
        Attachment a = new Attachment();
        // если id не пришёл — генерируем
        a.setId(dto.getId() != null ? dto.getId() : java.util.UUID.randomUUID());
        a.setOriginalFileName(dto.getOriginalFileName());
        a.setContentType(dto.getContentType());
        a.setFileSize(dto.getFileSize());
        a.setStorageType(dto.getStorageType());
        a.setStoragePath(dto.getStoragePath());
        a.setFileName(dto.getFileName());
        a.setParentType(dto.getParentType());
        // The DTO's parent id text must be a valid UUID. Null or malformed text makes
        // UUID.fromString throw, and no entity is returned.
        a.setParentId(java.util.UUID.fromString(dto.getParentId()));
        a.setOwnerId(dto.getOwnerId());
        a.setDeleted(dto.isDeleted());
        a.setVersion(dto.getVersion());
        // Each fallback timestamp is a separate new Date(), taken at the moment its line runs.
        a.setCreatedAt(dto.getCreatedAt() != null ? dto.getCreatedAt() : new java.util.Date());
        a.setUpdatedAt(dto.getUpdatedAt() != null ? dto.getUpdatedAt() : new java.util.Date());
        a.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : new java.util.Date());
        return a;
    }



    // Workspace -> WorkspaceDTO
    public WorkspaceDTO convertToWorkspaceDTO(Workspace workspace) {
        // Maps a Workspace for output, both for direct callers and for the dispatcher when a
        // workspace sits in the tree; a null workspace yields null. Children go through the
        // dispatcher, and additional data is looked up by reflection as in the generic fallback.
        if (workspace == null) return null;
        WorkspaceDTO dto = new WorkspaceDTO();

        dto.setType("WORKSPACE");
        dto.setId(workspace.getId());
        dto.setName(workspace.getName());
        dto.setParentId(workspace.getParentId());
        dto.setParentType(workspace.getParentType());
        dto.setVersion(workspace.getVersion() != null ? workspace.getVersion() : 0L);
        dto.setCreatedAt(workspace.getCreatedAt());
        dto.setUpdatedAt(workspace.getUpdatedAt());
        dto.setDeleted(workspace.isDeleted());
        dto.setDeletedAt(workspace.getDeletedAt());

        dto.setPublic(workspace.isPublic());
        // A workspace with no root id reports its own id as root, so in the DTO a workspace
        // without a root id is its own root. For example, a workspace with id W and a null rootId
        // is sent with rootId W.
        dto.setRootId(workspace.getRootId() != null ? workspace.getRootId() : workspace.getId());
        dto.setPublicRootId(workspace.getPublicRootId());
        dto.setCreatedBy(workspace.getCreatedBy());
        dto.setUpdatedBy(workspace.getUpdatedBy());
        dto.setInheritAccess(workspace.isInheritAccess());
        dto.setInheritRoles(workspace.isInheritRoles());
        dto.setAccessMethods(buildAccessMethodsString(workspace.getAccessMethodList()));
        dto.setAvatarUrl(workspace.getAvatarUrl());
        dto.setIcon(workspace.getIcon());
        dto.setMetadata(workspace.getMetadata());
        dto.setCustomizationAsString(workspace.getCustomizationAsString());

        // Children
        dto.setChildren(workspace.getChildren() == null ? Collections.emptyList() : workspace.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));
        // getAdditionalData is read reflectively and copied only when it returns a String. A
        // missing public method or any exception is swallowed and leaves the field unset.
        try {
            Object ad = workspace.getClass().getMethod("getAdditionalData").invoke(workspace);
            if (ad instanceof String s) dto.setAdditionalData(s);
        } catch (Exception ignore) {}
        return dto;
    }

    /**
     * Sprint conversion for direct callers; a null sprint yields null. It copies identity,
     * timestamps, scheduling, status and visibility fields and converts children through the
     * dispatcher.
     */
    public SprintDTO convertToSprintDTO(Sprint sprint) {
        if (sprint == null) return null;
        SprintDTO dto = new SprintDTO();
        dto.setId(sprint.getId());
        dto.setName(sprint.getName());
        dto.setParentId(sprint.getParentId());
        dto.setVersion(sprint.getVersion() != null ? sprint.getVersion() : 0L);
        dto.setCreatedAt(sprint.getCreatedAt());
        dto.setUpdatedAt(sprint.getUpdatedAt());
        dto.setDeleted(sprint.isDeleted());
        dto.setDeletedAt(sprint.getDeletedAt());
        // A non-null sprint must also have a non-null child list. Children are converted
        // recursively according to their runtime type.
        dto.setChildren(sprint.getChildren().stream().map(this::convertToWorkspaceItemDTO).collect(Collectors.toList()));
        dto.setParentType(sprint.getParentType());
        dto.setOrder(sprint.getOrder());
        dto.setColor(sprint.getColor());
        dto.setProjectId(sprint.getProjectId());
        dto.setDescription(sprint.getDescription());
        dto.setStartDate(sprint.getStartDate());
        dto.setEndDate(sprint.getEndDate());
        dto.setFlags(sprint.getFlags());
        dto.setStatus(sprint.getStatus());
        dto.setSptype(sprint.getSptype());
        dto.setPublic(sprint.isPublic());
        return dto;
    }

    /**
     * Разбирает строку имён AccessMethod через запятую; неизвестные значения пропускаются.
     */
    private List<AccessMethod> parseAccessMethodsString(String raw) {
        // Inverse of buildAccessMethodsString. Null or blank input gives an empty, immutable list.
        // Otherwise the result is a new mutable ArrayList in input order, with duplicates kept.
        if (raw == null || raw.isBlank()) return java.util.Collections.emptyList();
        List<AccessMethod> result = new java.util.ArrayList<>();
        // Splitting on commas and trimming each piece tolerates spaces and empty entries. For text
        // with a space after each comma and a trailing comma, every name is still found and the
        // empty piece is skipped.
        for (String s : raw.split(",")) {
            String trimmed = s.trim();
            if (trimmed.isEmpty()) continue;
            // valueOf is case-sensitive, so a name written in a different case from the constant
            // is dropped like any unknown value instead of failing the conversion.
            try { result.add(AccessMethod.valueOf(trimmed)); } catch (IllegalArgumentException ignore) { /* пропускаем неизвестные */ }
        }
        return result;
    }

    private String buildAccessMethodsString(List<AccessMethod> list) {
        // Joins constant names with commas and no spaces, keeping list order and duplicates. A
        // null or empty list yields null, not an empty string. An empty list therefore comes back
        // from parseAccessMethodsString as an empty list, while the DTO in between holds null.
        if (list == null || list.isEmpty()) return null;
        return list.stream().map(Enum::name).collect(Collectors.joining(","));
    }

}
