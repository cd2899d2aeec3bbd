/*
 * Stores a List<AccessMethod> in one string column as a JSON array, so [PIN, OTP] becomes
 * ["PIN","OTP"]. It is not auto-applied, so each field that needs it must name it.
 */
package com.eldanix.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.List;

@Converter(autoApply = false)
public class AccessMethodListConverter implements AttributeConverter<List<AccessMethod>, String> {

    /**
     * One mapper is shared by all conversions, which Jackson allows once it is configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(List<AccessMethod> attribute) {
        // An empty list is stored as null, and reading null gives an empty list, so the two
        // round-trip the same way.
        if (attribute == null || attribute.isEmpty()) return null;
        try {
            return objectMapper.writeValueAsString(attribute);
        } catch (Exception e) {
            throw new IllegalStateException("Error converting List<AccessMethod> to JSON", e);
        }
    }

    @Override
    public List<AccessMethod> convertToEntityAttribute(String dbData) {
        if (dbData == null || dbData.isEmpty()) return new ArrayList<>();
        try {
            TypeReference<List<AccessMethod>> typeRef = new TypeReference<>() {};
            return objectMapper.readValue(dbData, typeRef);
        } catch (Exception e) {
            // A name that matches no AccessMethod constant also ends up here.
            throw new IllegalStateException("Error converting JSON to List<AccessMethod>", e);
        }
    }
}
