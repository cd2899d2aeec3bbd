/*
 * Turns project and sprint create and update requests into entities and stores them. The build
 * methods copy request fields, parse ids and enum names, find the parent through the passed
 * EntityManager and fill in defaults. The apply methods change only the fields a request supplies
 * that differ from the entity, and report whether anything changed. Project keys are derived from
 * the name and made unique against the non-deleted projects under a workspace root. The save
 * methods merge an incoming entity onto the stored row with the same id, or save it as is when
 * there is none.
 */
package com.eldanix.service;

import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.Sprint;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.ProjectFlags;
import com.eldanix.payload.ProjectSprintStatus;
import com.eldanix.payload.ProjectSprintType;
import com.eldanix.payload.ProjectStatus;
import com.eldanix.payload.ProjectType;
import com.eldanix.payload.request.CreateProjectRequest;
import com.eldanix.payload.request.CreateSprintRequest;
import com.eldanix.payload.request.UpdateProjectRequest;
import com.eldanix.payload.request.UpdateSprintRequest;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.SprintRepository;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class ProjectService {
    /**
     * Returns the string form of the id the resolver settles on, so callers holding a raw device
     * id get one normalized value.
     */
    public String ensureDeviceId(String deviceId) {
        return deviceIdResolver.resolve(deviceId).toString();
    }


    /**
     * Shared message for every parent or workspace lookup that comes back empty, both in the
     * project and sprint builders and in the project parent update.
     */
    private static final String PARENT_NOT_FOUND = "Parent not found";
    /**
     * projectRepository serves both key uniqueness checks and project saves, while
     * sprintRepository is used only for sprint saves.
     */
    private final ProjectRepository projectRepository;
    private final SprintRepository sprintRepository;
    private final DeviceIdResolver deviceIdResolver;

    // ===== Builder Methods =====

    /**
     * Builds a Project entity from CreateProjectRequest and constructs parent relationship
     */
    public Project buildProjectFromRequest(CreateProjectRequest request, EntityManager entityManager) {
        // Nothing is saved here; the caller persists the returned entity. A malformed ownerId,
        // parentId or workspaceId string makes UUID.fromString throw, so bad ids fail before any
        // project is returned.
        Project project = new Project();
        project.setName(request.getName());
        project.setDescription(request.getDescription());
        project.setColor(request.getColor());
        project.setImageId(request.getImageId());
        project.setExternalId(request.getExternalId());
        project.setCustomerId(request.getCustomerId());
        // Inherit access and roles by default
        Boolean inherit = request.getInherit();
        // A missing inherit value means true, and that one value drives both inheritAccess and
        // inheritRoles: inherit null gives true for both, inherit false gives false for both.
        if (inherit == null) inherit = Boolean.TRUE;
        project.setInheritAccess(inherit);
        project.setInheritRoles(inherit);
        // Type, flags and status are set only when given; otherwise the entity keeps its own
        // defaults.
        if (request.getType() != null) {
            project.setPrtype(ProjectType.valueOf(request.getType()));
        }
        if (request.getOwnerId() != null) {
            project.setOwnerId(UUID.fromString(request.getOwnerId()));
        }
        // Handle parent relationship and key
        if (request.getParentId() != null && !request.getParentId().isEmpty()) {
            // The parent type string picks which kind of item is looked up, and the stored parent
            // id is taken from the found item rather than from the request.
            UUID parentId = UUID.fromString(request.getParentId());
            ParentType pType = ParentType.fromValue(request.getParentType());
            WorkspaceItem parent = entityManager.findWorkspaceItemById(parentId, pType)
                    .orElseThrow(() -> new IllegalArgumentException(PARENT_NOT_FOUND));
            project.setParentId(parent.getId());
            // In this branch any key in the request is ignored; the key always comes from the
            // name.
            project.setParentType(pType);
            // Key is workspace-scoped: disambiguate against the projects under the parent's root.
            project.setKey(uniqueKeyInWorkspace(ProjectKeyGenerator.generateKey(request.getName()), parent.getRootId()));
        } else {
            // No parentId: the project sits directly under the workspace given by workspaceId
            UUID workspaceId = UUID.fromString(request.getWorkspaceId());
            // Without a parentId, workspaceId is required: it is parsed and must resolve to a
            // WORKSPACE item, or the lookup throws with PARENT_NOT_FOUND.
            WorkspaceItem workspace = entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE)
                    .orElseThrow(() -> new IllegalArgumentException(PARENT_NOT_FOUND));
            project.setParentId(workspace.getId());
            project.setParentType(ParentType.WORKSPACE);
            // Use the client-provided key if present, else generate a unique one
            if (request.getKey() != null && !request.getKey().isBlank()) {
                // A client key is stored exactly as sent, without the uniqueness check that
                // generated keys go through.
                project.setKey(request.getKey());
            } else {
                // Here the workspace id itself is the root whose non-deleted projects' keys are
                // avoided.
                project.setKey(uniqueKeyInWorkspace(ProjectKeyGenerator.generateKey(request.getName()), workspaceId));
            }
        }
        
        // Order defaults to 0
        int safeOrder = Objects.requireNonNullElse(request.getOrder(), 0);
        project.setOrder(safeOrder);
        project.setIcon(request.getIcon());
        if (request.getFlags() != null) {
            project.setFlags(ProjectFlags.valueOf(request.getFlags()));
        }
        project.setTemplateId(request.getTemplateId());
        if (request.getStatus() != null) {
            project.setStatus(ProjectStatus.valueOf(request.getStatus()));
        }
        // Default dates
        project.setCreatedAt(new Date());
        // Project timestamps always come from the server clock, and the entity starts out not
        // deleted.
        project.setUpdatedAt(new Date());
        project.setDeleted(false);
        return project;
    }

    /** Disambiguate a project key against the sibling projects of a workspace. */
    private String uniqueKeyInWorkspace(String baseKey, UUID workspaceId) {
        // A null root leaves nothing to compare against, so the base key comes back unchanged;
        // this happens when the parent item has no rootId.
        if (workspaceId == null) return baseKey;
        // Only non-deleted projects under that root count as taken. Projects without a key are
        // dropped, so the set holds real keys only. Choosing a free variant is left to
        // ProjectKeyGenerator.disambiguate.
        Set<String> taken = projectRepository.findByRootIdAndDeletedFalse(workspaceId).stream()
                .map(Project::getKey).filter(Objects::nonNull).collect(Collectors.toSet());
        return ProjectKeyGenerator.disambiguate(baseKey, taken);
    }

    /**
     * Applies updates from UpdateProjectRequest to a Project entity
     * Returns true if any fields were changed
     */
    public boolean applyProjectUpdates(Project project, UpdateProjectRequest request, EntityManager entityManager) {
        // The helpers are joined with |=, which on booleans still evaluates the right side, so all
        // four run even after one reports a change. They mutate the entity in place in this order:
        // if a later one throws, for example on a malformed id or a parent that is not found, the
        // earlier changes are already on the object.
        boolean changed = false;

        changed |= updateProjectBasicFields(project, request);
        changed |= updateProjectNumericalFields(project, request);
        changed |= updateProjectReferences(project, request, entityManager);
        changed |= updateProjectEnums(project, request);
        

        return changed;
    }

    private boolean updateProjectBasicFields(Project project, UpdateProjectRequest request) {
        boolean changed = false;
        // A null request value means not provided, so these fields can be changed through this
        // path but never cleared to null.
        changed |= updateFieldIfDifferent(project::getName, project::setName, request.getName());
        changed |= updateFieldIfDifferent(project::getDescription, project::setDescription, request.getDescription());
        changed |= updateFieldIfDifferent(project::getColor, project::setColor, request.getColor());
        changed |= updateFieldIfDifferent(project::getKey, project::setKey, request.getKey());
        changed |= updateFieldIfDifferent(project::getExternalId, project::setExternalId, request.getExternalId());
        return changed;
    }

    private boolean updateProjectNumericalFields(Project project, UpdateProjectRequest request) {
        // Example for customerId: with 42 stored, a request of 0 or null keeps 42, a request of 42
        // reports no change, and a request of 7 sets 7.
        boolean changed = false;
        // Treat 0 as "not provided" so a request without a customerId does not reset it.
        if (request.getCustomerId() != null && request.getCustomerId() != 0 && !request.getCustomerId().equals(project.getCustomerId())) {
            project.setCustomerId(request.getCustomerId());
            changed = true;
        }
        // Unlike customerId, order has no sentinel, so an order of 0 in the request is applied.
        if (request.getOrder() != null && !request.getOrder().equals(project.getOrder())) {
            project.setOrder(request.getOrder());
            changed = true;
        }
        if (request.getIcon() != null && !request.getIcon().equals(project.getIcon())) {
            project.setIcon(request.getIcon());
            changed = true;
        }
        if (request.getTemplateId() != null && !request.getTemplateId().equals(project.getTemplateId())) {
            project.setTemplateId(request.getTemplateId());
            changed = true;
        }
        return changed;
    }

    private boolean updateProjectReferences(Project project, UpdateProjectRequest request, EntityManager entityManager) {
        boolean changed = false;

        // A malformed ownerId throws from UUID.fromString. The new owner is only compared with the
        // current one and is not looked up anywhere.
        if (request.getOwnerId() != null) {
            UUID newOwnerId = UUID.fromString(request.getOwnerId());
            if (!newOwnerId.equals(project.getOwnerId())) {
                project.setOwnerId(newOwnerId);
                changed = true;
            }
        }

        if (request.getParentId() != null) {
            UUID newParentId = UUID.fromString(request.getParentId());
            // The parent is looked up only when the id actually changes. A request that repeats
            // the current parentId with a different parentType therefore leaves parentType as it
            // is.
            if (!newParentId.equals(project.getParentId())) {
                ParentType pt = ParentType.fromValue(request.getParentType());
                WorkspaceItem parent = entityManager.findWorkspaceItemById(newParentId, pt)
                        .orElseThrow(() -> new IllegalArgumentException(PARENT_NOT_FOUND));
                project.setParentId(parent.getId());
                project.setParentType(pt);
                changed = true;
            }
        }

        return changed;
    }

    private boolean updateProjectEnums(Project project, UpdateProjectRequest request) {
        boolean changed = false;

        // Each enum changes only when the request names one and it differs by identity from the
        // current value. The three checks are independent, so one request can change any subset of
        // them.
        if (request.getType() != null) {
            ProjectType newType = ProjectType.valueOf(request.getType());
            if (newType != project.getPrtype()) {
                project.setPrtype(newType);
                changed = true;
            }
        }

        if (request.getFlags() != null) {
            ProjectFlags newFlags = ProjectFlags.valueOf(request.getFlags());
            if (newFlags != project.getFlags()) {
                project.setFlags(newFlags);
                changed = true;
            }
        }

        if (request.getStatus() != null) {
            ProjectStatus newStatus = ProjectStatus.valueOf(request.getStatus());
            if (newStatus != project.getStatus()) {
                project.setStatus(newStatus);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Builds a Sprint entity from CreateSprintRequest and constructs parent relationship
     */
    public Sprint buildSprintFromRequest(CreateSprintRequest request, EntityManager entityManager) {
        // Only the sprint object is built: projectId, status and sptype are left unset here, and
        // nothing is saved.
        Sprint sprint = new Sprint();
        sprint.setName(request.getName());
        sprint.setDescription(request.getDescription());
        sprint.setColor(request.getColor());
        sprint.setStartDate(request.getStartDate());
        sprint.setEndDate(request.getEndDate());
        sprint.setIcon(request.getIcon());
        if (request.getFlags() != null) {
            sprint.setFlags(ProjectFlags.valueOf(request.getFlags()));
        }
        // Client createdAt and updated dates are kept when present and fall back to the current
        // time; the update date is read through getUpdated.
        sprint.setCreatedAt(request.getCreatedAt() == null ? new Date() : request.getCreatedAt());
        sprint.setUpdatedAt(request.getUpdated()  == null ? new Date() : request.getUpdated());
        sprint.setDeleted(false);
        
        // Handle parent relationship
        if (request.getParentId() != null && !request.getParentId().isEmpty()) {
            UUID parentId = UUID.fromString(request.getParentId());
            ParentType parentType = ParentType.fromValue(request.getParentType());
            WorkspaceItem parent = entityManager.findWorkspaceItemById(parentId, parentType)
                    .orElseThrow(() -> new IllegalArgumentException(PARENT_NOT_FOUND));
            sprint.setParentId(parent.getId());
            sprint.setParentType(parentType);
        } else {
            // Fall back to workspaceId
            if (request.getWorkspaceId() != null && !request.getWorkspaceId().isEmpty()) {
                UUID workspaceId = UUID.fromString(request.getWorkspaceId());
                WorkspaceItem workspace = entityManager.findWorkspaceItemById(workspaceId, ParentType.WORKSPACE)
                        .orElseThrow(() -> new IllegalArgumentException(PARENT_NOT_FOUND));
                sprint.setParentId(workspace.getId());
                sprint.setParentType(ParentType.WORKSPACE);
            } else {
                // With neither a parent nor a workspace the request is rejected, so every sprint
                // this returns had its parent found by the EntityManager.
                throw new IllegalArgumentException("Either parentId or workspaceId must be provided");
            }
        }
        
        // Calculate order: default to the number of sprint children currently under the parent.
        int order = 0;
        if (sprint.getParentId() != null) {
            // The count keeps only the Sprint instances among the children the EntityManager
            // returns for the parent, giving the new sprint the next index. For example, three
            // sprints and two projects under the parent give an order of 3.
            long cnt = entityManager.getChildren(sprint.getParentId()).stream()
                    .filter(wi -> wi instanceof Sprint)
                    .count();
            order = (int)cnt;
        }
        sprint.setOrder(order);
        
        return sprint;
    }

    /**
     * Applies updates from UpdateSprintRequest to a Sprint entity
     * Returns true if any fields were changed
     */
    public boolean applySprintUpdates(Sprint sprint, UpdateSprintRequest request) {
        // As with projects, |= keeps every helper running. None of them needs the EntityManager,
        // because a sprint's parent is not changed here.
        boolean changed = false;
        
        changed |= updateSprintBasicFields(sprint, request);
        changed |= updateSprintFlags(sprint, request);
        changed |= updateSprintProjectId(sprint, request);
        changed |= updateSprintStatus(sprint, request);
        changed |= updateSprintType(sprint, request);
        
        return changed;
    }

    private boolean updateSprintBasicFields(Sprint sprint, UpdateSprintRequest request) {
        boolean changed = false;
        changed |= updateFieldIfDifferent(sprint::getName, sprint::setName, request.getName());
        changed |= updateFieldIfDifferent(sprint::getDescription, sprint::setDescription, request.getDescription());
        changed |= updateFieldIfDifferent(sprint::getColor, sprint::setColor, request.getColor());
        // Dates follow the same rule that null means absent, so an update cannot remove a start or
        // end date.
        changed |= updateFieldIfDifferent(sprint::getStartDate, sprint::setStartDate, request.getStartDate());
        changed |= updateFieldIfDifferent(sprint::getEndDate, sprint::setEndDate, request.getEndDate());
        changed |= updateFieldIfDifferent(sprint::getIcon, sprint::setIcon, request.getIcon());
        return changed;
    }

    private boolean updateSprintFlags(Sprint sprint, UpdateSprintRequest request) {
        if (request.getFlags() != null) {
            ProjectFlags newFlags = ProjectFlags.valueOf(request.getFlags());
            if (newFlags != sprint.getFlags()) {
                sprint.setFlags(newFlags);
                return true;
            }
        }
        return false;
    }

    private boolean updateSprintProjectId(Sprint sprint, UpdateSprintRequest request) {
        if (request.getProjectId() != null) {
            UUID newProjectId = UUID.fromString(request.getProjectId());
            // Objects.equals lets a sprint with no project yet take its first projectId. A request
            // value equal to the current one reports no change.
            if (!Objects.equals(newProjectId, sprint.getProjectId())) {
                sprint.setProjectId(newProjectId);
                return true;
            }
        }
        return false;
    }

    private boolean updateSprintStatus(Sprint sprint, UpdateSprintRequest request) {
        if (request.getStatus() != null) {
            ProjectSprintStatus newStatus = ProjectSprintStatus.valueOf(request.getStatus());
            if (newStatus != sprint.getStatus()) {
                sprint.setStatus(newStatus);
                return true;
            }
        }
        return false;
    }

    private boolean updateSprintType(Sprint sprint, UpdateSprintRequest request) {
        if (request.getType() != null) {
            ProjectSprintType newType = ProjectSprintType.valueOf(request.getType());
            if (newType != sprint.getSptype()) {
                sprint.setSptype(newType);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic method to update any field if the new value is different from current
     * Returns true if the field was updated
     */
    private <T> boolean updateFieldIfDifferent(Supplier<T> getter, Consumer<T> setter, T newValue) {
        // Example: with the current name "Alpha", a request of "Alpha" or null returns false and
        // calls no setter, while "Beta" calls the setter and returns true. The getter runs only
        // when newValue is non-null.
        if (newValue != null && !Objects.equals(getter.get(), newValue)) {
            setter.accept(newValue);
            return true;
        }
        return false;
    }

    // ===== Save Methods =====

    /**
     * Saves or updates a Project in the repository
     */
    public void saveOrUpdateProject(Project project, UUID userId, UUID deviceId) {
        // The lookup uses the incoming id, so it must be set before the call. When a row exists,
        // the incoming values are copied onto the loaded entity and that entity is saved. Fields
        // left out of the copy, such as createdAt and the two inherit flags, keep their stored
        // values.
        Optional<Project> existingOpt = projectRepository.findById(project.getId());
        Project target;
        
        if (existingOpt.isPresent()) {
            target = existingOpt.get();
            // Copy fields from the incoming project
            target.setId(project.getId());
            target.setName(project.getName());
            target.setDescription(project.getDescription());
            target.setColor(project.getColor());
            target.setImageId(project.getImageId());
            target.setKey(project.getKey());
            target.setExternalId(project.getExternalId());
            target.setCustomerId(project.getCustomerId());
            target.setPrtype(project.getPrtype());
            target.setOwnerId(project.getOwnerId());
            target.setParentId(project.getParentId());
            target.setParentType(project.getParentType());
            target.setOrder(project.getOrder());
            target.setIcon(project.getIcon());
            target.setFlags(project.getFlags());
            target.setTemplateId(project.getTemplateId());
            target.setStatus(project.getStatus());
            target.setTimestamp(project.getTimestamp());
            target.setUpdatedAt(project.getUpdatedAt());
            target.setDeleted(project.isDeleted());
            target.setVersion(project.getVersion());
        } else {
            // With no stored row, the incoming object itself is saved, along with its own
            // createdAt and inherit flags.
            target = project;
        }
        
        projectRepository.save(target);
    }

    /**
     * Saves or updates a Sprint in the repository
     */
    public void saveOrUpdateSprint(Sprint sprint, UUID userId, UUID deviceId) {
        // Same merge as for projects. The sprint copy leaves createdAt and order on the stored row
        // untouched, so an order change on an existing sprint is not applied through this method.
        Optional<Sprint> existingOpt = sprintRepository.findById(sprint.getId());
        Sprint target;
        
        if (existingOpt.isPresent()) {
            target = existingOpt.get();
            // Copy fields from the incoming sprint
            target.setColor(sprint.getColor());
            target.setName(sprint.getName());
            target.setProjectId(sprint.getProjectId());
            target.setDescription(sprint.getDescription());
            target.setStartDate(sprint.getStartDate());
            target.setEndDate(sprint.getEndDate());
            target.setIcon(sprint.getIcon());
            target.setFlags(sprint.getFlags());
            target.setStatus(sprint.getStatus());
            target.setSptype(sprint.getSptype());
            target.setUpdatedAt(sprint.getUpdatedAt());
            target.setParentId(sprint.getParentId());
            target.setParentType(sprint.getParentType());
            target.setVersion(sprint.getVersion());
            target.setDeleted(sprint.isDeleted());
        } else {
            target = sprint;
        }
        
        sprintRepository.save(target);
    }
}
