package com.eldanix.customfield;

import com.eldanix.model.CustomField;
import com.eldanix.model.FieldOption;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.repository.CustomFieldRepository;
import com.eldanix.repository.FieldOptionRepository;
import com.eldanix.repository.TaskAttributeValueRepository;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Board grouping by a custom field ({@code cf:<fieldId>}). Checkbox values group on the
 * {@code "true"}/{@code "false"} string, a task without a value falls into {@link #EMPTY}, and
 * option keys are option ids, not labels, so two options sharing a label stay apart.
 */
@Component
@RequiredArgsConstructor
public class CustomFieldGroupKeys {

    public static final String PREFIX = "cf:";
    public static final String EMPTY = "no_custom_field";

    private static final String CHECKED = "true";
    private static final String UNCHECKED = "false";
    /**
     * A date value of the form YYYY-MM-DDThh:mm keeps its first 10 characters, YYYY-MM-DD, so all
     * times on one day group together.
     */
    private static final int DAY_LENGTH = 10;

    private final CustomFieldRepository fieldRepository;
    private final FieldOptionRepository optionRepository;
    private final TaskAttributeValueRepository valueRepository;

    /** Whether {@code groupBy} is a custom-field grouping. */
    public static boolean isCustomFieldGroupBy(String groupBy) {
        // The prefix match is case-sensitive.
        return groupBy != null && groupBy.startsWith(PREFIX);
    }

    /** The field a {@code cf:<id>} grouping targets, or empty when the value is malformed. */
    public static Optional<UUID> fieldIdOf(String groupBy) {
        if (!isCustomFieldGroupBy(groupBy)) {
            return Optional.empty();
        }
        try {
            // The id part is trimmed before parsing.
            return Optional.of(UUID.fromString(groupBy.substring(PREFIX.length()).trim()));
        } catch (IllegalArgumentException notUuid) {
            return Optional.empty();
        }
    }

    /**
     * Group keys for the tasks named on one field, plus the order to render them in: booleans
     * checked-first, options by stored position then {@link #EMPTY} last, and everything else
     * alphabetical with {@link #EMPTY} last. An unknown field groups everything under {@link #EMPTY}.
     */
    public Grouping group(UUID fieldId, Collection<UUID> taskIds) {
        CustomField field = fieldRepository.findById(fieldId).orElse(null);
        CustomFieldType type = field == null
                ? null : CustomFieldType.fromCode(field.getFieldType()).orElse(null);
        Map<UUID, List<String>> keys = new HashMap<>();
        // With no key map, keysOf puts every task under EMPTY.
        if (type == null || taskIds.isEmpty()) {
            return new Grouping(keys, emptyLast(Comparator.naturalOrder()));
        }

        Map<UUID, TaskAttributeValue> latest = new HashMap<>();
        String fieldKey = fieldId.toString();
        // Values for all tasks are fetched and filtered here by field id. The match is exact
        // string equality against the lowercase form UUID.toString produces.
        for (TaskAttributeValue value : valueRepository.findByParentIdInAndDeletedFalse(taskIds)) {
            if (!fieldKey.equals(value.getCustomFieldId())) {
                continue;
            }
            // With several values for one task, the most recently updated wins. A tie goes to the
            // later row, and a null updatedAt counts as 0.
            latest.merge(value.getParentId(), value,
                    (a, b) -> time(b.getUpdatedAt()) >= time(a.getUpdatedAt()) ? b : a);
        }
        // Every requested task gets an entry, even without a value.
        for (UUID taskId : taskIds) {
            TaskAttributeValue value = latest.get(taskId);
            keys.put(taskId, keysFor(type, value == null ? null : value.getValue()));
        }
        return new Grouping(keys, orderFor(type, fieldId));
    }

    static List<String> keysFor(CustomFieldType type, String raw) {
        String value = raw == null ? "" : raw.trim();
        if (type == CustomFieldType.CHECKBOX) {
            // an absent value counts as an unchecked box
            return List.of(CHECKED.equalsIgnoreCase(value) ? CHECKED : UNCHECKED);
        }
        if (value.isEmpty()) {
            return List.of(EMPTY);
        }
        return switch (type) {
            // A task gets one key per id, so it appears in several groups.
            case MULTI_SELECT, PEOPLE -> ids(value);
            case DATE -> List.of(value.length() > DAY_LENGTH ? value.substring(0, DAY_LENGTH) : value);
            // not a plain column value, so these are not grouped
            case VOTING, FILE -> List.of(EMPTY);
            default -> List.of(value);
        };
    }

    private static List<String> ids(String value) {
        try {
            List<String> ids = CustomFieldValueRules.parseIdList(value).stream()
                    .map(UUID::toString).toList();
            // An empty list groups with the unset tasks.
            return ids.isEmpty() ? List.of(EMPTY) : ids;
        } catch (RuntimeException unreadable) {
            // unreadable JSON buckets with the unset tasks
            return List.of(EMPTY);
        }
    }

    private Comparator<String> orderFor(CustomFieldType type, UUID fieldId) {
        if (type == CustomFieldType.CHECKBOX) {
            // checked first
            return Comparator.comparing((String key) -> !CHECKED.equals(key));
        }
        if (type.hasOptions()) {
            Map<String, Integer> positions = new HashMap<>();
            for (FieldOption option : optionRepository.findByCustomFieldIdAndDeletedFalse(fieldId)) {
                positions.put(option.getId().toString(), option.getOrderIndex());
            }
            // Keys that match no live option, such as deleted options, sort after all live ones;
            // EMPTY still comes after those.
            return emptyLast(Comparator.comparingInt(key ->
                    positions.getOrDefault(key, Integer.MAX_VALUE)));
        }
        // everything else sorts alphabetically
        return emptyLast(Comparator.naturalOrder());
    }

    private static Comparator<String> emptyLast(Comparator<String> order) {
        // EMPTY maps to true and so sorts after every other key, whatever the inner order.
        return Comparator.comparing((String key) -> EMPTY.equals(key)).thenComparing(order);
    }

    private static long time(Date date) {
        return date == null ? 0 : date.getTime();
    }

    /** Group keys by task, plus how they compare. */
    public record Grouping(Map<UUID, List<String>> keysByTask, Comparator<String> order) {
        /** The task's keys, defaulting to {@link CustomFieldGroupKeys#EMPTY} for tasks absent from the grouping. */
        public List<String> keysOf(UUID taskId) {
            // Covers tasks that were not passed to group().
            return keysByTask.getOrDefault(taskId, List.of(EMPTY));
        }
    }
}
