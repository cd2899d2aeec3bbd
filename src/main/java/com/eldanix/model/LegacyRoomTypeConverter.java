/*
 * Converts the room type to and from its enum name, so that reading a row with an old or
 * unexpected string does not fail.
 */
package com.eldanix.model;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

/**
 * Legacy rows may contain {@code CHANNEL}; map it, and any unknown value, to {@link LiveKitRoomType#GROUP}.
 */
@Converter(autoApply = false)
public class LegacyRoomTypeConverter implements AttributeConverter<LiveKitRoomType, String> {

    private static final String LEGACY_CHANNEL = "CHANNEL";

    @Override
    public String convertToDatabaseColumn(LiveKitRoomType attribute) {
        return attribute == null ? null : attribute.name();
    }

    @Override
    public LiveKitRoomType convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }
        // Trimming comes first, so " CHANNEL " and "channel" both become GROUP. valueOf is
        // case-sensitive, so "group" goes to the fallback, which also yields GROUP.
        String value = dbData.trim();
        if (LEGACY_CHANNEL.equalsIgnoreCase(value)) {
            return LiveKitRoomType.GROUP;
        }
        try {
            return LiveKitRoomType.valueOf(value);
        } catch (IllegalArgumentException e) {
            // Unlike a null column, a non-null unknown value never yields null.
            return LiveKitRoomType.GROUP;
        }
    }
}
