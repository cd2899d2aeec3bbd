/*
 * Builds the JSON Schema for the model's structured answer: an object whose only property is a
 * required transitions array, each item an object with string ids, an enumerated relation,
 * free-text fields, an optional confidence number and optional supporting finding ids. The schema
 * is rebuilt from the injected ObjectMapper on every call.
 */
package com.eldanix.service.projectcontinuity.lineage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.service.projectcontinuity.domain.ProjectStateRelationType;

import java.util.Comparator;

import org.springframework.stereotype.Component;

@Component
public class PredecessorSchema {

    public static final String SCHEMA_NAME = "project_state_transition_v1";

    private final ObjectMapper objectMapper;

    public PredecessorSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        // Setting additionalProperties to false here and on each item disallows any key not listed
        // in this schema.
        root.put("additionalProperties", false);
        ObjectNode properties = root.putObject("properties");
        ObjectNode transitions = properties.putObject("transitions");
        transitions.put("type", "array");
        ObjectNode transition = transitions.putObject("items");
        transition.put("type", "object");
        transition.put("additionalProperties", false);
        ObjectNode fields = transition.putObject("properties");
        fields.putObject("predecessorItemId").put("type", "string");
        fields.putObject("successorItemId").put("type", "string");
        ObjectNode relation = fields.putObject("relation");
        relation.put("type", "string");
        ArrayNode allowed = relation.putArray("enum");
        // The enum values come from the relation set in TransitionGrounding, sorted by name so the
        // schema text comes out the same on every call, whatever that collection's iteration
        // order.
        for (ProjectStateRelationType value : TransitionGrounding.TRANSITION_RELATIONS.stream()
                .sorted(Comparator.comparing(Enum::name)).toList()) {
            allowed.add(value.name());
        }
        fields.putObject("sharedObject").put("type", "string");
        fields.putObject("sharedPurpose").put("type", "string");
        fields.putObject("reason").put("type", "string");
        fields.putObject("confidence").put("type", "number");
        ObjectNode support = fields.putObject("supportFindingIds");
        support.put("type", "array");
        support.putObject("items").put("type", "string");
        // Only these four fields are required; sharedObject, sharedPurpose, confidence and
        // supportFindingIds may be left out of a conforming answer.
        ArrayNode transitionRequired = transition.putArray("required");
        transitionRequired.add("predecessorItemId");
        transitionRequired.add("successorItemId");
        transitionRequired.add("relation");
        transitionRequired.add("reason");
        ArrayNode required = root.putArray("required");
        required.add("transitions");
        return root;
    }
}
