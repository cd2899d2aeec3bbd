package com.eldanix.customfield;

import com.eldanix.model.CustomField;
import com.eldanix.model.TaskAttributeValue;
import com.eldanix.repository.CustomFieldRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Anonymizes who placed each vote on Voting fields configured with {@code hideVoters}. The number
 * of votes stays; only the voter ids are swapped for the anonymous sentinel, except the viewer's own
 * id. The masked rows are copies: the input values are never mutated.
 */
@Component
@RequiredArgsConstructor
public class HiddenVoters {

    /** Placeholder id standing in for any voter other than the viewer. */
    private static final UUID ANONYMOUS = new UUID(0L, 0L);

    private final CustomFieldRepository fieldRepository;

    /**
     * The values with anonymized voter sets for Voting fields that hide voters; the input instance
     * itself when nothing needs masking.
     */
    public List<TaskAttributeValue> mask(List<TaskAttributeValue> values, UUID viewerId) {
        // Null or empty input is returned as is.
        if (values == null || values.isEmpty()) {
            return values;
        }
        Set<UUID> hiding = hidingFields(values);
        if (hiding.isEmpty()) {
            return values;
        }
        List<TaskAttributeValue> masked = new ArrayList<>(values.size());
        for (TaskAttributeValue value : values) {
            // A customFieldId that does not parse becomes null, which hiding never contains, so
            // that row passes through unmasked.
            masked.add(hiding.contains(parse(value.getCustomFieldId()))
                    ? masked(value, viewerId)
                    : value);
        }
        return masked;
    }

    /** A voter set as the viewer may see it — anonymized on a field that hides voters. */
    public List<UUID> mask(UUID fieldId, List<UUID> voters, UUID viewerId) {
        // A missing field or a non-hiding field returns the voters list unchanged.
        return hidingFields(Set.of(fieldId)).isEmpty() ? voters : anonymize(voters, viewerId);
    }

    private Set<UUID> hidingFields(List<TaskAttributeValue> values) {
        Set<UUID> ids = new HashSet<>();
        for (TaskAttributeValue value : values) {
            UUID id = parse(value.getCustomFieldId());
            if (id != null) {
                ids.add(id);
            }
        }
        return hidingFields(ids);
    }

    private Set<UUID> hidingFields(Set<UUID> fieldIds) {
        Set<UUID> hiding = new HashSet<>();
        Map<UUID, CustomField> fields = new HashMap<>();
        // Ids with no stored field are dropped; all ids are read in one query.
        fieldRepository.findAllById(fieldIds).forEach(f -> fields.put(f.getId(), f));
        fields.forEach((id, field) -> {
            // An unknown type code maps to null and never counts as Voting.
            boolean voting = CustomFieldType.fromCode(field.getFieldType()).orElse(null)
                    == CustomFieldType.VOTING;
            // Only a Boolean true counts; a string "true" leaves voters visible.
            if (voting && Boolean.TRUE.equals(CustomFieldConfigs.read(field.getConfig()).get("hideVoters"))) {
                hiding.add(id);
            }
        });
        return hiding;
    }

    private static TaskAttributeValue masked(TaskAttributeValue source, UUID viewerId) {
        TaskAttributeValue copy = TaskAttributeValue.builder()
                .id(source.getId())
                .parentType(source.getParentType())
                .parentId(source.getParentId())
                .customFieldId(source.getCustomFieldId())
                .value(source.getValue())
                .deleted(source.isDeleted())
                .deletedAt(source.getDeletedAt())
                .version(source.getVersion())
                .createdAt(source.getCreatedAt())
                .updatedAt(source.getUpdatedAt())
                .build();
        // A null or blank value is copied unchanged.
        if (source.getValue() != null && !source.getValue().isBlank()) {
            try {
                copy.setValue(CustomFieldValueRules.writeIdList(
                        anonymize(CustomFieldValueRules.parseIdList(source.getValue()), viewerId)));
            } catch (RuntimeException unreadable) {
                copy.setValue(""); // never leak a voter list we could not mask
            }
        }
        return copy;
    }

    private static List<UUID> anonymize(List<UUID> voters, UUID viewerId) {
        // Count and order are kept: voters [A, V, B] seen by viewer V become [ANONYMOUS, V,
        // ANONYMOUS].
        return voters.stream()
                .map(id -> id.equals(viewerId) ? id : ANONYMOUS)
                .toList();
    }

    private static UUID parse(String raw) {
        try {
            // A malformed id yields null instead of throwing.
            return raw == null ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
