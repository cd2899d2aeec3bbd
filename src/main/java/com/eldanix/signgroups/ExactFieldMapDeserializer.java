/*
 * Reads a JSON object into an insertion-ordered map of flat values for sign-group requests.
 * Strings stay strings, every number becomes a BigDecimal, booleans and null pass through, and any
 * nested array or object is skipped and stored as null. Input that does not start with an object
 * is reported as an input mismatch.
 */
package com.eldanix.signgroups;

import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.core.JsonToken;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.ValueDeserializer;

final class ExactFieldMapDeserializer extends ValueDeserializer<Map<String, Object>> {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> deserialize(JsonParser parser, DeserializationContext context) throws JacksonException {
        if (!parser.isExpectedStartObjectToken()) {
            // reportInputMismatch throws, so the cast only satisfies the return type and no map is
            // returned here.
            return (Map<String, Object>) context.reportInputMismatch(Map.class, "sign-group fields must be a JSON object");
        }

        Map<String, Object> values = new LinkedHashMap<>();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String key = parser.currentName();
            parser.nextToken();

            Object value = switch (parser.currentToken()) {
                case VALUE_STRING -> parser.getString();
                // Integers and decimals both become BigDecimal, so a value such as 0.1 keeps its
                // written digits with no double rounding.
                case VALUE_NUMBER_INT, VALUE_NUMBER_FLOAT -> parser.getDecimalValue();
                case VALUE_TRUE -> Boolean.TRUE;
                case VALUE_FALSE -> Boolean.FALSE;
                case VALUE_NULL -> null;
                default -> {
                    // skipChildren moves past the whole nested array or object, so the next loop
                    // step lands on the following key instead of reading inner tokens as keys.
                    parser.skipChildren();
                    yield null;
                }
            };
            // A repeated key replaces the earlier value but keeps its first position in the map.
            values.put(key, value);
        }
        return values;
    }
}
