/*
 * Collects the projects of one workspace that an actor may view, as a capped candidate list for
 * matching. It walks the project tree breadth-first from the workspace's top-level projects,
 * fetching the children of each kept project and tagging every entry with its level, so the result
 * is ordered by depth. A project is added only after it passes the ID, duplicate, deleted,
 * name-prefix and VIEW permission checks, and a rejected project's subtree is never visited. Any
 * exception ends the walk, and the projects gathered so far are returned.
 */
package com.eldanix.service.projectcontinuity.matching;

import com.eldanix.model.AccessRight;
import com.eldanix.model.ParentType;
import com.eldanix.model.Project;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.projectcontinuity.ProjectContinuityProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Каталог существующих модулей рабочей области для шага сопоставления.
 *
 * <p>Сервис собирает только проекты, которые пользователь способен видеть через
 * {@link AccessManager}. Артефактные проекты заседаний и удалённые проекты исключаются.</p>
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProjectContextCatalogService {

    /**
     * Префикс названий артефактных проектов заседаний.
     */
    static final String ARTIFACT_PROJECT_MARKER = "meeting";

    private final EntityManager entityManager;
    private final AccessManager accessManager;
    private final ProjectContinuityProperties properties;

    /**
     * Формирует каталог кандидатов, который AI может использовать как закрытый список.
     * Проекты обходятся по уровням вложенности, начиная с корня рабочей области.
     *
     * <p>Если чтение данных прерывается ошибкой, обход останавливается и возвращаются
     * уже найденные проекты.</p>
     */
    public List<ProjectContext> catalogue(UUID workspaceId, UUID actorId) {
        // Either ID missing yields an empty list without touching the repository.
        if (workspaceId == null || actorId == null) {
            return List.of();
        }
        List<ProjectContext> out = new ArrayList<>();
        // Records every ID already met, so a project returned twice or reached along two paths is
        // handled once; the ID is recorded before the other checks, so a skipped project stays
        // skipped.
        Set<UUID> seen = new LinkedHashSet<>();
        int depth = 0;
        try {
            List<Project> level = entityManager.findProjectsByParent(workspaceId, ParentType.WORKSPACE);
            // Stops when a level has no kept children or the cap is reached; with a cap of 0 or
            // less the loop never runs and the result is empty.
            while (!level.isEmpty() && out.size() < properties.getMaxCandidateProjects()) {
                List<Project> next = new ArrayList<>();
                for (Project project : level) {
                    if (project == null || project.getId() == null || !seen.add(project.getId())) {
                        continue;
                    }
                    if (isDeleted(project) || isArtifactProject(project)) {
                        continue;
                    }
                    if (!accessManager.hasPermission(actorId.toString(), project.getId(), AccessRight.VIEW)) {
                        continue;
                    }
                    out.add(new ProjectContext(project.getId(), project.getName(), project.getDescription(), depth));
                    if (out.size() >= properties.getMaxCandidateProjects()) {
                        break;
                    }
                    // Children are fetched only for kept projects, so a deleted, meeting or
                    // unviewable project hides its whole subtree.
                    next.addAll(entityManager.findProjectsByParent(project.getId(), ParentType.PROJECT));
                }
                level = next;
                depth++;
            }
        } catch (Exception ex) {
            log.warn("Не смог собрать список проектов. тип={} причина={}",
                    ex.getClass().getSimpleName(), ex.getMessage());
        }
        return out;
    }

    private static boolean isDeleted(Project project) {
        try {
            return project.isDeleted();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isArtifactProject(Project project) {
        String name = project.getName();
        // Case-insensitive prefix test using Locale.ROOT; for example, both "Meeting notes" and
        // "meetings-q3" are excluded.
        return name != null && name.toLowerCase(Locale.ROOT).startsWith(ARTIFACT_PROJECT_MARKER);
    }

    public record ProjectContext(UUID id, String name, String description, int depth) {}
}
