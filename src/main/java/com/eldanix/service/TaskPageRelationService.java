/*
 * Records relations between tasks and pages, and only one relation type is accepted. link
 * normalizes the type and checks that the task and page both exist. It then returns a matching
 * relation with the same task, page and type, or saves a new one, so repeating the call does not
 * add a row. forTask and forPage list relations newest first.
 */
package com.eldanix.service;

import com.eldanix.model.TaskPageRelation;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.TaskPageRelationRepository;
import com.eldanix.repository.TaskRepository;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class TaskPageRelationService {
    /**
     * The only accepted relation type, also used when the caller passes none.
     */
    public static final String AI_DERIVED_PAGE = "AI_DERIVED_PAGE";

    private final TaskPageRelationRepository relations;
    private final TaskRepository tasks;
    private final PageRepository pages;

    @Transactional
    public TaskPageRelation link(UUID taskId, UUID pageId, UUID userId, String relationType) {
        // The type is checked before the existence queries, so an unsupported type fails without
        // touching the repositories.
        String type = normalizeType(relationType);
        if (!tasks.existsById(taskId)) throw new NoSuchElementException("Task not found: " + taskId);
        if (!pages.existsById(pageId)) throw new NoSuchElementException("Page not found: " + pageId);
        // An existing relation is returned unchanged, keeping the first caller as createdBy.
        return relations.findByTaskIdAndPageIdAndRelationType(taskId, pageId, type)
                .orElseGet(() -> {
                    TaskPageRelation relation = new TaskPageRelation();
                    relation.setTaskId(taskId);
                    relation.setPageId(pageId);
                    relation.setRelationType(type);
                    relation.setCreatedBy(userId);
                    relation.setCreatedAt(new Date());
                    return relations.save(relation);
                });
    }

    @Transactional(readOnly = true)
    public List<TaskPageRelation> forTask(UUID taskId) {
        return relations.findByTaskIdOrderByCreatedAtDesc(taskId);
    }

    @Transactional(readOnly = true)
    public List<TaskPageRelation> forPage(UUID pageId) {
        return relations.findByPageIdOrderByCreatedAtDesc(pageId);
    }

    private String normalizeType(String type) {
        // A null or blank type defaults to the single supported type.
        if (type == null || type.isBlank()) return AI_DERIVED_PAGE;
        // The comparison trims but is case-sensitive, so " AI_DERIVED_PAGE " is accepted and a
        // lowercase spelling throws.
        if (!AI_DERIVED_PAGE.equals(type.trim())) {
            throw new IllegalArgumentException("Unsupported task-page relation type");
        }
        return AI_DERIVED_PAGE;
    }
}
