/*
 * Builds a task's custom-field history. It finds the task's value ids and loads their CREATE and
 * UPDATE change-log entries oldest first. These become before/after steps, and the field, option,
 * user and attachment lookups for every step are done in one batch each. Each step then becomes an
 * activity item unless its field is missing or deleted, it is a voting field that hides voters, or
 * its rendered old and new values are the same.
 */
package com.eldanix.customfield;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.ChangeLogEntry;
import com.eldanix.model.CustomField;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.model.User;
import com.eldanix.payload.response.DashboardActivityType;
import com.eldanix.payload.response.ProjectDashboardActivityResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.ChangeLogRepository;
import com.eldanix.repository.CustomFieldRepository;
import com.eldanix.repository.FieldOptionRepository;
import com.eldanix.repository.TaskAttributeValueRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.util.UserAvatarUrl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Change-history items for custom-field values. Change-log entries carry only the new value, so the
 * previous value is reconstructed per value id; voting fields that hide their voters are left out.
 */
@Service
@RequiredArgsConstructor
public class CustomFieldActivityService {
    public static final String CHANGE_FIELD = "customField";
    private static final String ENTITY_TYPE = "TaskAttributeValue";
    /**
     * Only these operations are queried, so other change-log entries for a value produce no item.
     */
    private static final List<String> OPERATIONS = List.of("CREATE", "UPDATE");

    private final TaskAttributeValueRepository valueRepository;
    private final ChangeLogRepository changeLogRepository;
    private final CustomFieldRepository fieldRepository;
    private final FieldOptionRepository optionRepository;
    private final UserRepository userRepository;
    private final AttachmentRepository attachmentRepository;
    private final ObjectMapper objectMapper;

    /** All custom-field value changes of a task as activity items. Empty when none. */
    @Transactional(readOnly = true)
    public List<ProjectDashboardActivityResponse.ActivityItem> historyItems(ProjectTask task) {
        if (task == null || task.getId() == null) {
            return List.of();
        }
        List<UUID> valueIds = valueRepository.findByParentId(task.getId()).stream()
                .map(TaskAttributeValue::getId).toList();
        if (valueIds.isEmpty()) {
            return List.of();
        }
        // The timestamp-then-id order is required: steps() pairs each entry with the value id's
        // previous entry, so reordering would give wrong before values.
        List<Step> steps = steps(changeLogRepository
                .findByEntityTypeAndEntityIdInAndOperationInOrderByTimestampAscIdAsc(
                        ENTITY_TYPE, valueIds, OPERATIONS));
        if (steps.isEmpty()) {
            return List.of();
        }

        Map<UUID, CustomField> fields = byId(fieldRepository.findAllById(ids(steps, Step::fieldId)), CustomField::getId);
        // Raw values do not say whether an id names an option, a user or an attachment, so every
        // referenced id is tried against all three repositories.
        Set<UUID> referenced = new LinkedHashSet<>();
        for (Step step : steps) {
            referenced.addAll(referencedIds(step.before()));
            referenced.addAll(referencedIds(step.after()));
        }
        Map<UUID, String> labels = new HashMap<>();
        // Option labels go in first, and the putIfAbsent calls below keep them, so an id that
        // matches an option and also a user shows the option label.
        optionRepository.findAllById(referenced).forEach(o -> labels.put(o.getId(), o.getLabel()));
        // The user lookup also includes the entries' actors, so one query serves both value labels
        // and actor details.
        Map<UUID, User> users = byId(userRepository.findAllById(concat(referenced, ids(steps,
                step -> step.entry().getUserId()))), User::getId);
        users.values().forEach(u -> labels.putIfAbsent(u.getId(), displayName(u)));
        attachmentRepository.findAllById(referenced).forEach(a -> labels.putIfAbsent(a.getId(), a.getOriginalFileName()));

        ProjectDashboardActivityResponse.Task taskRef = new ProjectDashboardActivityResponse.Task();
        taskRef.setId(task.getId().toString());
        taskRef.setKey(task.getKey());
        taskRef.setTitle(task.getTitle());

        List<ProjectDashboardActivityResponse.ActivityItem> items = new ArrayList<>();
        for (Step step : steps) {
            CustomField field = fields.get(step.fieldId());
            // A step whose field row is missing or soft-deleted is dropped silently.
            if (field == null || field.isDeleted()) {
                continue;
            }
            // An unrecognized type code gives a null type; the value is then shown raw and the
            // stored code is reported as the type.
            CustomFieldType fieldType = CustomFieldType.fromCode(field.getFieldType()).orElse(null);
            if (fieldType == CustomFieldType.VOTING && hidesVoters(field)) {
                continue;
            }
            String before = display(step.before(), fieldType, labels);
            String after = display(step.after(), fieldType, labels);
            // Comparison is on rendered text. A CREATE with a blank value gives "" before and ""
            // after, so it yields no item.
            if (before.equals(after)) {
                continue;
            }

            ProjectDashboardActivityResponse.Change change = new ProjectDashboardActivityResponse.Change();
            change.setField(CHANGE_FIELD);
            change.setFieldName(field.getName());
            change.setFieldType(fieldType == null ? field.getFieldType() : fieldType.code());
            change.setOldValue(before);
            change.setNewValue(after);

            ProjectDashboardActivityResponse.ActivityItem item = new ProjectDashboardActivityResponse.ActivityItem();
            item.setId(step.entry().getId().toString());
            item.setType(DashboardActivityType.TASK_UPDATED);
            // The stored timestamp is epoch milliseconds, rendered as ISO-8601 UTC text by
            // Instant.toString.
            item.setCreatedAt(step.entry().getTimestamp() == null
                    ? null : Instant.ofEpochMilli(step.entry().getTimestamp()).toString());
            item.setActor(actor(step.entry().getUserId(), users));
            item.setTask(taskRef);
            item.setChanges(change);
            items.add(item);
        }
        return items;
    }

    // Each entry holds only the new value; the previous one is tracked per value id.
    private List<Step> steps(List<ChangeLogEntry> entries) {
        // The previous value is keyed by the value row's id. Entries skipped for bad JSON or a
        // missing field id do not update it.
        Map<UUID, String> lastValue = new HashMap<>();
        List<Step> steps = new ArrayList<>();
        for (ChangeLogEntry entry : entries) {
            JsonNode data = read(entry.getData());
            if (data == null) {
                continue;
            }
            // A missing customFieldId gives null from asText(null), and parseUuid then returns
            // null, so the entry is skipped.
            UUID fieldId = parseUuid(data.path("customFieldId").asText(null));
            if (fieldId == null) {
                continue;
            }
            String after = data.path("value").asText("");
            // The first entry seen for a value id has an empty before value.
            String before = lastValue.getOrDefault(entry.getEntityId(), "");
            lastValue.put(entry.getEntityId(), after);
            steps.add(new Step(entry, fieldId, before, after));
        }
        return steps;
    }

    /**
     * Blank renders as "". SELECT maps one id to its label, or keeps the raw text if it is not a
     * known UUID. List types join each id's label, or its UUID text when unknown, with ", ": two
     * ids where only the first is an option labelled Red give "Red, <second id>".
     */
    private static String display(String raw, CustomFieldType type, Map<UUID, String> labels) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        if (type == null) {
            return raw;
        }
        return switch (type) {
            case SELECT -> labels.getOrDefault(parseUuid(raw), raw);
            case MULTI_SELECT, PEOPLE, VOTING, FILE -> referencedIds(raw).stream()
                    .map(id -> labels.getOrDefault(id, id.toString()))
                    .collect(Collectors.joining(", "));
            default -> raw;
        };
    }

    /**
     * Only a stored Boolean true hides voters; an unreadable or absent config reads as empty, so
     * the voting change is shown.
     */
    private static boolean hidesVoters(CustomField field) {
        return Boolean.TRUE.equals(CustomFieldConfigs.read(field.getConfig())
                .get(CustomFieldConfigs.HIDE_VOTERS));
    }

    /**
     * A lone UUID is tried before list parsing; text that is neither parses to an empty list, so
     * free-text values cause no lookups.
     */
    private static List<UUID> referencedIds(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        UUID single = parseUuid(raw);
        if (single != null) {
            return List.of(single);
        }
        try {
            return CustomFieldValueRules.parseIdList(raw);
        } catch (RuntimeException notList) {
            return List.of();
        }
    }

    /**
     * A null user id means "System" with no id. A known id with no matching user keeps its id and
     * is named "Unknown user".
     */
    private ProjectDashboardActivityResponse.Actor actor(UUID userId, Map<UUID, User> users) {
        ProjectDashboardActivityResponse.Actor actor = new ProjectDashboardActivityResponse.Actor();
        if (userId == null) {
            actor.setName("System");
            return actor;
        }
        User user = users.get(userId);
        actor.setId(userId.toString());
        actor.setName(user == null ? "Unknown user" : displayName(user));
        actor.setEmail(user == null ? null : user.getEmail());
        actor.setAvatar(UserAvatarUrl.of(user));
        return actor;
    }

    /**
     * Falls back to the email when the name is null or blank.
     */
    private static String displayName(User user) {
        String name = user.getName();
        return name == null || name.isBlank() ? user.getEmail() : name;
    }

    /**
     * Blank or malformed JSON returns null, which drops the entry in steps().
     */
    private JsonNode read(String data) {
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            return objectMapper.readTree(data);
        } catch (Exception malformed) {
            return null;
        }
    }

    private static UUID parseUuid(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }

    /**
     * Null ids, such as entries with no user id, are filtered out so they never reach findAllById.
     */
    private static Set<UUID> ids(List<Step> steps, java.util.function.Function<Step, UUID> id) {
        return steps.stream().map(id).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private static Set<UUID> concat(Collection<UUID> a, Collection<UUID> b) {
        Set<UUID> out = new LinkedHashSet<>(a);
        out.addAll(b);
        return out;
    }

    private static <T> Map<UUID, T> byId(List<T> rows, java.util.function.Function<T, UUID> id) {
        // The merge function keeps the first row for a repeated id; without it, Collectors.toMap
        // would throw IllegalStateException.
        return rows.stream().collect(Collectors.toMap(id, row -> row, (a, b) -> a));
    }

    /**
     * before and after hold raw stored text; they are turned into labels only when items are
     * built.
     */
    private record Step(ChangeLogEntry entry, UUID fieldId, String before, String after) {
    }
}
