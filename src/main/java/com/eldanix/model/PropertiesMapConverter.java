/*
 * Converts a String-to-Object map to one JSON text column and back with a single static Jackson
 * ObjectMapper. autoApply is false, so only attributes that name this converter in @Convert use
 * it. Any failure from Jackson is rethrown as IllegalStateException with the cause kept.
 */
package com.eldanix.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores a property map as one JSON text column. A null map is stored as SQL NULL and read back
 * as null.
 */
@Converter(autoApply = false)
public class PropertiesMapConverter implements AttributeConverter<Map<String, Object>, String> {

    /**
     * An ObjectMapper is thread-safe once configured, so one shared instance serves every
     * conversion.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(Map<String, Object> attribute) {
        if (attribute == null) return null;
        try {
            return objectMapper.writeValueAsString(attribute);
        } catch (Exception e) {
            throw new IllegalStateException("Error converting properties map to JSON", e);
        }
    }

    @Override
    public Map<String, Object> convertToEntityAttribute(String dbData) {
        // An empty string is read like NULL, so "" comes back as null and not as an empty map,
        // while "{}" gives an empty HashMap.
        if (dbData == null || dbData.isEmpty()) return null;
        try {
            // The TypeReference keeps the generic type so the top level is a HashMap; nested JSON
            // objects come back as LinkedHashMap and arrays as ArrayList.
            return objectMapper.readValue(dbData, new TypeReference<HashMap<String, Object>>() {});
        } catch (Exception e) {
            throw new IllegalStateException("Error converting JSON to properties map", e);
        }
    }
}
