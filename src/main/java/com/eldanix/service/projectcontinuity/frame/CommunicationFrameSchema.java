/*
 * Builds, from Jackson tree nodes, the JSON Schema that the frame stage sends to the model with
 * its prompt. schema() assembles the root object from small helpers for statements, provenance
 * enums and string arrays, and it creates a fresh node tree on every call, so no subtree is shared
 * between properties. Each object schema is closed with additionalProperties false and lists each
 * of its properties as required, so a conforming answer carries every field.
 */
package com.eldanix.service.projectcontinuity.frame;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Component;

/**
 * Строгая JSON-схема стадии рамки звонка ({@code CommunicationFrame}).
 *
 * <p>Все объекты закрыты через {@code additionalProperties:false}.
 * Для {@code provenance} разрешены только {@code SOURCE},
 * {@code RECONSTRUCTION}, {@code HYPOTHESIS} и {@code UNKNOWN}.</p>
 */
@Component
public class CommunicationFrameSchema {

    /** Имя корневой схемы для запроса к модели. */
    public static final String SCHEMA_NAME = "meeting_communication_frame_v1";

    /**
     * Used only to create the tree nodes that make up the schema.
     */
    private final ObjectMapper objectMapper;

    public CommunicationFrameSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /** Корневая JSON-схема {@code CommunicationFrame}. */
    public JsonNode schema() {
        // The root mirrors the CommunicationFrame record, except that intent items have no
        // participantId property, so a conforming answer leaves that component null after
        // deserialization.
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);
        ObjectNode props = root.putObject("properties");
        props.set("oneSentence", statement());
        props.set("immediateOccasion", statement());
        props.set("practicalNeed", statement());

        ObjectNode gap = props.putObject("gap");
        gap.put("type", "object");
        gap.put("additionalProperties", false);
        ObjectNode gapProps = gap.putObject("properties");
        gapProps.set("currentState", statement());
        gapProps.set("desiredState", statement());
        gapProps.set("missing", statement());
        // required() is called after the properties are filled and must name the same keys; a
        // property added above but not listed here would be optional for the model.
        required(gap, "currentState", "desiredState", "missing");

        ObjectNode functions = props.putObject("communicationFunctions");
        functions.put("type", "array");
        ObjectNode fn = functions.putObject("items");
        fn.put("type", "object");
        fn.put("additionalProperties", false);
        ObjectNode fnProps = fn.putObject("properties");
        ObjectNode fnType = fnProps.putObject("type");
        fnType.put("type", "string");
        // These are the nine allowed function types. The record keeps type as a plain String, and
        // CommunicationFrameValidator does not check it against this list.
        ArrayNode fnEnum = fnType.putArray("enum");
        for (String value : new String[]{
                "ALIGN", "DECIDE", "DISCOVER", "ASSIGN", "PERSUADE",
                "VALIDATE", "REPORT", "PLAN", "EXPLAIN"}) {
            fnEnum.add(value);
        }
        fnProps.putObject("text").put("type", "string");
        fnProps.set("provenance", provenance());
        fnProps.set("supportFindingIds", supportIds());
        required(fn, "type", "text", "provenance", "supportFindingIds");

        ObjectNode intents = props.putObject("participantIntents");
        intents.put("type", "array");
        ObjectNode intent = intents.putObject("items");
        intent.put("type", "object");
        intent.put("additionalProperties", false);
        ObjectNode intentProps = intent.putObject("properties");
        intentProps.putObject("speakerKey").put("type", "string");
        intentProps.putObject("displayName").put("type", "string");
        intentProps.putObject("desiredChange").put("type", "string");
        intentProps.putObject("expectedOutcome").put("type", "string");
        intentProps.set("offeredResources", stringArray());
        intentProps.set("constraints", stringArray());
        intentProps.set("avoidedOutcomes", stringArray());
        intentProps.set("provenance", provenance());
        intentProps.set("supportFindingIds", supportIds());
        // confidence is typed only as a number with no range bounds, and it is required, so the
        // model must always send some value.
        ObjectNode conf = intentProps.putObject("confidence");
        conf.put("type", "number");
        required(intent, "speakerKey", "displayName", "desiredChange",
                "expectedOutcome", "offeredResources", "constraints",
                "avoidedOutcomes", "provenance", "supportFindingIds", "confidence");

        props.set("unresolvedInterpretationQuestions", stringArray());

        // All seven root properties are required, one for each record component.
        required(root, "oneSentence", "immediateOccasion", "practicalNeed",
                "gap", "communicationFunctions", "participantIntents",
                "unresolvedInterpretationQuestions");
        return root;
    }

    /**
     * Builds one Statement object schema; it is called once per statement property, so each
     * property gets its own node.
     */
    private ObjectNode statement() {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("type", "object");
        node.put("additionalProperties", false);
        ObjectNode props = node.putObject("properties");
        props.putObject("text").put("type", "string");
        props.set("provenance", provenance());
        props.set("supportFindingIds", supportIds());
        required(node, "text", "provenance", "supportFindingIds");
        return node;
    }

    /**
     * These are the four provenance values. RECOMMENDATION, which CommunicationFrameValidator
     * rejects, is not offered to the model.
     */
    private ObjectNode provenance() {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("type", "string");
        ArrayNode values = node.putArray("enum");
        values.add("SOURCE");
        values.add("RECONSTRUCTION");
        values.add("HYPOTHESIS");
        values.add("UNKNOWN");
        return node;
    }

    /**
     * Finding ids are plain strings here, with no uuid format; the service filters them before
     * they are mapped to UUID.
     */
    private ObjectNode supportIds() {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("type", "array");
        node.putObject("items").put("type", "string");
        return node;
    }

    /**
     * Has the same shape as supportIds and is used for free-text lists such as constraints and the
     * open interpretation questions.
     */
    private ObjectNode stringArray() {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("type", "array");
        node.putObject("items").put("type", "string");
        return node;
    }

    /**
     * putArray replaces any existing required array on the node with exactly the given names, in
     * order.
     */
    private void required(ObjectNode node, String... names) {
        ArrayNode required = node.putArray("required");
        for (String name : names) {
            required.add(name);
        }
    }
}
