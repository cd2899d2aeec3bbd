package com.eldanix.model;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Legacy DB values may contain {@code CHANNEL_ADDED}; map to {@link NotificationType#GROUP_ADDED}
 * instead of throwing {@link IllegalArgumentException} from a plain {@link jakarta.persistence.EnumType#STRING} mapping.
 * Unknown values are read as {@code null}.
 */
@Converter(autoApply = false)
public class LegacyNotificationTypeConverter implements AttributeConverter<NotificationType, String> {

    private static final String LEGACY_CHANNEL_ADDED = "CHANNEL_ADDED";

    @Override
    public String convertToDatabaseColumn(NotificationType attribute) {
        // Saving a row loaded from CHANNEL_ADDED writes GROUP_ADDED back.
        return attribute == null ? null : attribute.name();
    }

    @Override
    public NotificationType convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }
        String value = dbData.trim();
        // Only the legacy value ignores case; valueOf needs the exact constant name after
        // trimming, so "group_added" is read as null.
        if (LEGACY_CHANNEL_ADDED.equalsIgnoreCase(value)) {
            return NotificationType.GROUP_ADDED;
        }
        try {
            return NotificationType.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
