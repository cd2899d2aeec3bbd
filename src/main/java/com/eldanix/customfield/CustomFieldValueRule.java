package com.eldanix.customfield;

import java.util.UUID;

/**
 * How a submitted value of one field shape is normalized, or rejected with a client error.
 */
@FunctionalInterface
public interface CustomFieldValueRule {

    /**
     * @param value         submitted value, never null
     * @param optionIds     options of the field, loaded only when a rule asks for them
     * @return the stored form of the value
     * @throws com.eldanix.exception.CustomFieldValidationException when the value has a wrong
     *                      shape ({@code ERR_CUSTOM_FIELD_VALUE})
     */
    String normalize(String value, java.util.function.Supplier<java.util.Set<UUID>> optionIds);
}
