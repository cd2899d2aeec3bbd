package com.eldanix.service.projectcontinuity.state;

import com.eldanix.model.projectcontinuity.ProjectStateEvent;
import com.eldanix.repository.ProjectRepository;
import com.eldanix.repository.projectcontinuity.ProjectStateEventRepository;
import com.eldanix.service.projectcontinuity.domain.ProjectStateEventType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The append-only journal of project state changes. Each project's events are
 * numbered 1, 2, 3, … in the order they are appended; an event whose
 * idempotency key the project already has is not written twice.
 */
@Service
@RequiredArgsConstructor
public class ProjectStateEventLog {

    private final ProjectStateEventRepository repository;
    private final ProjectRepository projectRepository;
    private final ObjectMapper objectMapper;

    /** One event to append. {@code payload} is stored as JSON; {@code effectiveAt} null means now. */
    public record Append(UUID projectId, UUID workspaceId, UUID activityThreadId,
                         ProjectStateEventType type, UUID targetStateItemId, Map<String, Object> payload,
                         String sourceType, String sourceId, UUID actorId, Date effectiveAt,
                         String idempotencyKey) {
    }

    /**
     * Appends the event, or returns the one already stored under the same key.
     *
     * @throws IllegalArgumentException without a project, type, source type or key
     */
    @Transactional
    public ProjectStateEvent append(Append a) {
        if (a == null || a.projectId() == null || a.type() == null
                || a.sourceType() == null || a.idempotencyKey() == null || a.idempotencyKey().isBlank()) {
            throw new IllegalArgumentException("projectId, type, sourceType and idempotencyKey are required");
        }
        String key = a.idempotencyKey().length() > 255 ? a.idempotencyKey().substring(0, 255) : a.idempotencyKey();
        // The row lock is held until commit, so concurrent appends for one project run one after
        // another and each sees the previous event.
        projectRepository.findByIdForUpdate(a.projectId());
        Optional<ProjectStateEvent> existing = repository.findFirstByProjectIdAndIdempotencyKey(a.projectId(), key);
        if (existing.isPresent()) {
            return existing.get();
        }
        ProjectStateEvent last = repository.findFirstByProjectIdOrderBySequenceNoDesc(a.projectId());
        long next = last == null || last.getSequenceNo() == null ? 1L : last.getSequenceNo() + 1L;

        Date now = new Date();
        ProjectStateEvent event = new ProjectStateEvent();
        event.setId(UUID.randomUUID());
        event.setProjectId(a.projectId());
        event.setWorkspaceId(a.workspaceId());
        event.setActivityThreadId(a.activityThreadId());
        event.setSequenceNo(next);
        event.setEffectiveAt(a.effectiveAt() == null ? now : a.effectiveAt());
        event.setEventType(a.type().name());
        event.setTargetStateItemId(a.targetStateItemId());
        event.setPayloadJson(json(a.payload()));
        event.setSourceType(a.sourceType());
        event.setSourceId(a.sourceId());
        event.setIdempotencyKey(key);
        event.setActorId(a.actorId());
        event.setCreatedAt(now);
        return repository.save(event);
    }

    private String json(Map<String, Object> payload) {
        try {
            return objectMapper.writeValueAsString(payload == null ? Map.of() : payload);
        } catch (Exception e) {
            throw new IllegalArgumentException("payload is not serialisable: " + e.getMessage(), e);
        }
    }
}
