/*
 * Builds the JSON Schema for the value-extraction response: a root object whose only required key
 * is an observations array of strictly shaped observation objects. The dimension and direction
 * enums are copied from the domain enums' constant names, while impactStage is limited to the
 * three stages in CLAIMABLE_STAGES. The injected ObjectMapper serves only as a node factory, and
 * SCHEMA_NAME labels the schema for the caller.
 */
package com.eldanix.service.projectcontinuity.value;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.service.projectcontinuity.domain.ProjectValueDimension;
import com.eldanix.service.projectcontinuity.domain.ValueImpactDirection;
import com.eldanix.service.projectcontinuity.domain.ValueImpactStage;

import org.springframework.stereotype.Component;

/**
 * The strict JSON Schema behind the extraction call.
 *
 * <p>Every object disallows additional properties and every declared field is
 * listed as required, so "not measurable" has to be said as an empty string,
 * not as a missing key.
 */
@Component
public class ValueObservationSchema {

    public static final String SCHEMA_NAME = "project_value_observation_v1";

    private final ObjectMapper objectMapper;

    public ValueObservationSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Returns a new tree on each call, so a caller that mutates the result does not affect later
     * calls.
     */
    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);

        ObjectNode properties = root.putObject("properties");
        ObjectNode observations = properties.putObject("observations");
        observations.put("type", "array");
        ObjectNode observation = observations.putObject("items");
        observation.put("type", "object");
        observation.put("additionalProperties", false);

        ObjectNode fields = observation.putObject("properties");
        fields.putObject("statement").put("type", "string");
        // Enum values come from name(), so renaming a constant in ProjectValueDimension or
        // ValueImpactDirection changes what the model may return.
        enumField(fields, "dimension", names(ProjectValueDimension.values()));
        enumField(fields, "direction", names(ValueImpactDirection.values()));
        // Uses the static CLAIMABLE_STAGES array declared below, which is set when the class
        // loads; only those three stage names can appear in a response.
        enumField(fields, "impactStage", CLAIMABLE_STAGES);
        fields.putObject("observationBasis").put("type", "string");
        fields.putObject("baselineText").put("type", "string");
        fields.putObject("measuredValue").put("type", "string");
        fields.putObject("baselineValue").put("type", "string");
        fields.putObject("unit").put("type", "string");
        fields.putObject("successCriterionId").put("type", "string");
        // confidence is the only numeric field, and the schema sets no range for it.
        fields.putObject("confidence").put("type", "number");
        ObjectNode support = fields.putObject("supportFindingIds");
        support.put("type", "array");
        support.putObject("items").put("type", "string");

        ArrayNode observationRequired = observation.putArray("required");
        // This list must name every key put into fields above; a key left out would no longer be
        // required, which breaks the rule that an absent value is written as an empty string.
        for (String name : new String[]{"statement", "dimension", "direction", "impactStage",
                "observationBasis", "baselineText", "measuredValue", "baselineValue", "unit",
                "successCriterionId", "confidence", "supportFindingIds"}) {
            observationRequired.add(name);
        }

        ArrayNode required = root.putArray("required");
        required.add("observations");
        return root;
    }

    /** The impact stages a model may claim. */
    private static final String[] CLAIMABLE_STAGES = {
            ValueImpactStage.DISCUSSED.name(),
            ValueImpactStage.EXPECTED.name(),
            ValueImpactStage.REPORTED_OBSERVED.name()
    };

    /**
     * Declares a string property limited to the given values, kept in array order.
     */
    private static void enumField(ObjectNode fields, String name, String[] values) {
        ObjectNode field = fields.putObject(name);
        field.put("type", "string");
        ArrayNode allowed = field.putArray("enum");
        for (String value : values) {
            allowed.add(value);
        }
    }

    private static String[] names(Enum<?>[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i].name();
        }
        return out;
    }
}
