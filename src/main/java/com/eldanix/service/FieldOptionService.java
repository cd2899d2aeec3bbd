/*
 * Manages the options of custom fields: create, copy, update, soft delete, list, and applying
 * records from sync. Local edits check through CustomFieldService that the field's type has
 * options (deleteOption skips this check). They then set or raise the version, save, and log the
 * change with ChangeLogService under the resolved device id. saveOrUpdateOption instead takes the
 * client's version as it is, skips records that are not newer, and logs nothing. Deletion only
 * sets the deleted flag and deletedAt, and live options carry deletedAt = new Date(0).
 */
package com.eldanix.service;

import com.eldanix.customfield.CustomFieldType;
import com.eldanix.customfield.CustomFieldValueValidator;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.dto.sync.FieldOptionSyncDTO;
import com.eldanix.exception.CustomFieldValidationException;
import com.eldanix.model.CustomField;
import com.eldanix.model.FieldOption;
import com.eldanix.repository.FieldOptionRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FieldOptionService {
    private final FieldOptionRepository fieldOptionRepository;
    private final CustomFieldService customFieldService;
    private final ChangeLogService changeLogService;
    private final DeviceIdResolver deviceIdResolver;

    /**
     * Resolves the client deviceId through {@link DeviceIdResolver#resolve(String)}; a null id is passed on as null.
     */
    private UUID normalizeDeviceId(UUID deviceId) {
        return deviceIdResolver.resolve(deviceId == null ? null : deviceId.toString());
    }

    /**
     * Rejects option changes on a field whose type does not support options.
     */
    private void requireOptionsSupported(UUID fieldId) {
        // The field is loaded through CustomFieldService.requireField. A type code that
        // CustomFieldType.fromCode does not know counts as having no options.
        CustomField field = customFieldService.requireField(fieldId);
        boolean supported = CustomFieldType.fromCode(field.getFieldType())
                .map(CustomFieldType::hasOptions)
                .orElse(false);
        if (!supported) {
            throw CustomFieldValidationException.badRequest("ERR_FIELD_OPTIONS_NOT_SUPPORTED",
                    "Field of type " + field.getFieldType() + " has no options");
        }
    }

    /**
     * The option with this id if it belongs to the given field, otherwise a not-found error.
     */
    private FieldOption requireOptionOfField(UUID optionId, UUID fieldId) {
        // An option that exists but belongs to another field gets the same not-found error as a
        // missing one.
        return fieldOptionRepository.findById(optionId)
                .filter(option -> fieldId.equals(option.getCustomFieldId()))
                .orElseThrow(() -> CustomFieldValidationException.notFound("ERR_FIELD_OPTION_NOT_FOUND",
                        "FieldOption not found: " + optionId));
    }

    // CREATE: tạo mới FieldOption
    public FieldOption createOption(UUID fieldId, Long icon, String color, int orderIndex,
                                    String label, UUID userId, UUID deviceId) {
        // Only this path runs the label through CustomFieldValueValidator.requireLabel. copyOption
        // passes the source label on unchecked.
        return saveNewOption(fieldId, icon, color, orderIndex,
                CustomFieldValueValidator.requireLabel(label), userId, deviceId);
    }

    // COPY: giống createOption nhưng clone toàn bộ từ option nguồn
    public FieldOption copyOption(UUID fieldId, FieldOption source, UUID userId, UUID deviceId) {
        // The copy gets a new id but keeps the source's icon, colour, order index and label, so
        // both options share the same order index.
        return saveNewOption(fieldId, source.getIcon(), source.getColor(), source.getOrderIndex(),
                source.getLabel(), userId, deviceId);
    }

    private FieldOption saveNewOption(UUID fieldId, Long icon, String color, int orderIndex,
                                      String normalizedLabel, UUID userId, UUID deviceId) {
        // The device id is resolved and field support is checked before anything is built or
        // saved.
        UUID normalizedDeviceId = normalizeDeviceId(deviceId);
        requireOptionsSupported(fieldId);
        FieldOption fo = new FieldOption();
        fo.setId(UUID.randomUUID());
        fo.setCustomFieldId(fieldId);
        // Both parentId and customFieldId hold the field id, matching what the sync path writes.
        fo.setParentId(fieldId);
        fo.setIcon(icon);
        fo.setColor(color);
        fo.setOrderIndex(orderIndex);
        fo.setLabel(normalizedLabel);
        fo.setDeleted(false);
        fo.setCreatedAt(new Date());
        fo.setUpdatedAt(new Date());
        // New options start at version 0, so the first update makes them version 1.
        fo.setVersion(0L);

        FieldOption saved = fieldOptionRepository.save(fo);
        // The log entry is keyed to the saved entity and its version.
        changeLogService.logChange(saved, userId, normalizedDeviceId, "CREATE", saved.getVersion());
        return saved;
    }

    // UPDATE: Cập nhật FieldOption
    public FieldOption updateOption(UUID optionId, UUID fieldId, Long icon, String color, int orderIndex,
                                    String label, UUID userId, UUID deviceId) {
        UUID normalizedDeviceId = normalizeDeviceId(deviceId);
        requireOptionsSupported(fieldId);
        // The field check comes before ownership, so a wrong field type fails even if the option
        // exists.
        FieldOption existing = requireOptionOfField(optionId, fieldId);
        existing.setIcon(icon);
        existing.setColor(color);
        existing.setOrderIndex(orderIndex);
        existing.setLabel(CustomFieldValueValidator.requireLabel(label, existing.getLabel()));
        existing.setUpdatedAt(new Date());
        // Updating also restores a soft-deleted option: the flag is cleared and deletedAt is reset
        // to the same epoch value used for live options.
        existing.setDeleted(false); // nếu từng bị xóa logic, vẫn updatable
        existing.setDeletedAt(new Date(0));
        // A null version counts as 0, so it becomes 1.
        long oldVersion = (existing.getVersion() == null ? 0L : existing.getVersion());
        existing.setVersion(oldVersion + 1);

        FieldOption saved = fieldOptionRepository.save(existing);
        changeLogService.logChange(saved, userId, normalizedDeviceId, "UPDATE", saved.getVersion());
        return saved;
    }

    // DELETE: Xóa logic FieldOption
    public void deleteOption(UUID optionId, UUID fieldId, UUID userId, UUID deviceId) {
        UUID normalizedDeviceId = normalizeDeviceId(deviceId);
        // Unlike create and update, deletion does not check that the field type supports options.
        FieldOption existing = requireOptionOfField(optionId, fieldId);
        // Deleting twice changes nothing: no save, no version bump and no log entry.
        if (existing.isDeleted()) return; // đã xóa thì bỏ qua
        existing.setDeleted(true);
        existing.setDeletedAt(new Date());
        existing.setUpdatedAt(new Date());
        long oldVersion = (existing.getVersion() == null ? 0L : existing.getVersion());
        existing.setVersion(oldVersion + 1);

        FieldOption saved = fieldOptionRepository.save(existing);
        changeLogService.logChange(saved, userId, normalizedDeviceId, "DELETE", saved.getVersion());
    }

    // Lấy list option theo customFieldId
    public List<FieldOption> findByCustomFieldId(UUID cfId) {
        // Soft-deleted options are left out.
        return fieldOptionRepository.findByCustomFieldIdAndDeletedFalse(cfId);
    }

    // SAVE OR UPDATE: process field option from sync
    public void saveOrUpdateOption(FieldOptionSyncDTO dto, UUID userId, UUID deviceId) {
        // id, parentId and version are required because the record is matched, linked and ordered
        // by them.
        if (dto == null) {
            throw new IllegalArgumentException("FieldOptionSyncDTO is required");
        }
        if (dto.getId() == null) {
            throw new IllegalArgumentException("FieldOptionSyncDTO: id is required");
        }
        if (dto.getParentId() == null) {
            throw new IllegalArgumentException("FieldOptionSyncDTO: parentId is required");
        }
        if (dto.getVersion() == null) {
            throw new IllegalArgumentException("FieldOptionSyncDTO: version is required");
        }

        FieldOption existing = fieldOptionRepository.findById(dto.getId()).orElse(null);
        // Only strictly newer versions are applied: with a stored version of 3, an incoming 3 is
        // ignored and 4 is written. A stored row without a version accepts any incoming one.
        if (existing != null && existing.getVersion() != null && dto.getVersion() <= existing.getVersion()) {
            // Stale update: version not newer (idempotency / replay)
            return;
        }

        // A new entity takes its id from the DTO, so client and server keep the same identity.
        FieldOption entity = existing != null ? existing : new FieldOption();
        entity.setId(dto.getId());
        entity.setParentId(dto.getParentId());
        entity.setCustomFieldId(dto.getParentId());
        entity.setIcon(dto.getIcon());
        entity.setColor(dto.getColor());
        entity.setOrderIndex(dto.getOrderIndex());
        entity.setLabel(dto.getLabel());
        entity.setDeleted(dto.isDeleted());

        Date now = new Date();
        // An existing createdAt is never overwritten. Otherwise the client's value is used, or now
        // if that is missing too.
        Date createdAt = entity.getCreatedAt() != null ? entity.getCreatedAt() : (dto.getCreatedAt() != null ? dto.getCreatedAt() : now);
        entity.setCreatedAt(createdAt);
        // The client's updatedAt wins. Otherwise the stored value is kept, or createdAt is used if
        // there is none.
        Date updatedAt = dto.getUpdatedAt() != null ? dto.getUpdatedAt() : (entity.getUpdatedAt() != null ? entity.getUpdatedAt() : createdAt);
        entity.setUpdatedAt(updatedAt);

        if (dto.isDeleted()) {
            // A deleted record without its own deletedAt takes the updatedAt just chosen.
            entity.setDeletedAt(dto.getDeletedAt() != null ? dto.getDeletedAt() : updatedAt);
        } else {
            entity.setDeletedAt(new java.util.Date(0));
        }

        // The client's version is stored as given, not incremented.
        entity.setVersion(dto.getVersion());

        // Unlike the local edit methods, this path writes no change log entry.
        fieldOptionRepository.save(entity);
    }
}
