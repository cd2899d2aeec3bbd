/*
 * Returns the list that meeting tasks of a project are filed into, creating it when the project
 * has none. The project row is locked first and the existing list looked up under that lock.
 * Creation saves a sprint, grants the user a role and a private edit permission on it, then sends
 * a change notification. The list's name follows the user's language.
 */
package com.eldanix.service;

import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.model.RoleType;
import com.eldanix.model.Sprint;
import com.eldanix.model.User;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.SprintRepository;
import com.eldanix.repository.UserRepository;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves a project's "Задачи из встреч" list, creating it on behalf of the given user when the
 * project has none yet.
 */
@Service
public class MeetingTaskListService {
    /** Fixed icon/color of every meeting-task list. */
    static final String ICON = "c=yellow&t=o";
    static final String COLOR = "yellow";

    private final ProjectRepository projectRepository;
    private final SprintRepository sprintRepository;
    private final UserRepository userRepository;
    private final ProjectTaskService projectTaskService;
    private final EntityManager entityManager;
    private final AccessManager accessManager;

    public MeetingTaskListService(
            ProjectRepository projectRepository,
            SprintRepository sprintRepository,
            UserRepository userRepository,
            ProjectTaskService projectTaskService,
            EntityManager entityManager,
            AccessManager accessManager) {
        this.projectRepository = projectRepository;
        this.sprintRepository = sprintRepository;
        this.userRepository = userRepository;
        this.projectTaskService = projectTaskService;
        this.entityManager = entityManager;
        this.accessManager = accessManager;
    }

    /**
     * The list id for the project, creating it if necessary; null when the project is gone.
     * Before creating a list the project is locked and the state is checked again, so concurrent
     * callers create one list.
     */
    @Transactional
    public UUID listFor(UUID projectId, UUID userId, UUID deviceId) {
        // The lock is held until the transaction ends, so a second caller for the same project
        // waits here and then sees the list the first one created.
        Optional<Project> project = projectRepository.findByIdForUpdate(projectId);
        if (project.isEmpty() || project.get().isDeleted()) {
            return null;
        }
        // Any sprint firstProjectSprint returns is used as is; a new list is made only when it
        // returns null.
        UUID existing = projectTaskService.firstProjectSprint(projectId);
        if (existing != null) {
            return existing;
        }
        return create(project.get(), userId, deviceId);
    }

    private UUID create(Project project, UUID userId, UUID deviceId) {
        Date now = new Date();
        Sprint sprint = new Sprint();
        sprint.setName(listName(userId));
        sprint.setColor(COLOR);
        sprint.setIcon(ICON);
        sprint.setParentId(project.getId());
        sprint.setParentType(ParentType.PROJECT);
        // With three lists already under the project, the new one gets order 3.
        sprint.setOrder(siblingCount(project.getId()));
        sprint.setCreatedAt(now);
        sprint.setUpdatedAt(now);
        sprint.setDeleted(false);
        sprint.setInheritRoles(true);
        sprint.setInheritAccess(true);

        Sprint saved;
        try {
            // The checked IOException is rethrown unchecked, so the surrounding transaction rolls
            // back under Spring's default rule for runtime exceptions.
            saved = entityManager.createWorkspaceItem(sprint, userId, deviceId);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create a task list for meeting tasks", e);
        }
        // Role and permission go only to the creating user, after the save, because both need the
        // saved id.
        accessManager.createRole(saved.getId(), userId, null, RoleType.mO, deviceId);
        accessManager.createPermission(saved.getId(), userId, null, AccessRight.EDIT, AccessType.PRIVATE,
                List.of(AccessMethod.NONE), deviceId);
        // The notification comes last, once the item and its access entries exist.
        entityManager.notifyAboutWorkspaceItemChange(saved.getId(), saved.getClass().getSimpleName(), "create",
                saved.getName(), saved.getRootId(), userId);
        return saved.getId();
    }

    /** Appended after the existing sibling lists. */
    private int siblingCount(UUID projectId) {
        return sprintRepository.findByParentId(projectId).size();
    }

    /** English name for English-speaking users, Russian otherwise. */
    String listName(UUID userId) {
        String lang = userId == null ? null
                : userRepository.findById(userId).map(User::getLang).orElse(null);
        // Any lang starting with "en" in any case, such as "EN-us", picks English. A null user, an
        // unknown user or a missing lang falls through to the other name.
        boolean english = lang != null && lang.toLowerCase(Locale.ROOT).startsWith("en");
        return english ? "Meeting tasks" : "Задачи из встреч";
    }
}
