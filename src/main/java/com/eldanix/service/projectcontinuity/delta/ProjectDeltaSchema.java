/*
 * Builds the JSON Schema that the project-delta model reply must follow. The reply is an object
 * holding a changes array, a contributionSummary string and an openUnknowns string array. Each
 * change is an object with an enumerated operation and itemKind, three string fields and a string
 * list of finding IDs. ProjectDeltaService sends schema() and SCHEMA_NAME with every request, and
 * its save() reads the reply back by these same property names.
 */
package com.eldanix.service.projectcontinuity.delta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Component;

/**
 * Структура ответа LLM на изменение состояния проекта.
 */
@Component
public class ProjectDeltaSchema {

    /**
     * Sent alongside the schema as its name in each MeetingAiRequest.
     */
    public static final String SCHEMA_NAME = "project_state_delta_v1";

    /**
     * The closing operations checked in ProjectDeltaService.save are a subset of these; the schema
     * itself does not tie any operation to a target.
     */
    private static final String[] OPERATIONS = {
            "ADD", "UPDATE", "CONFIRM", "REFINE", "SUPERSEDE", "RESOLVE", "REOPEN",
            "BLOCK", "UNBLOCK", "COMPLETE", "OBSERVE", "REJECT"
    };

    private static final String[] KINDS = {
            "CURRENT_STATE", "DESIRED_STATE", "PROBLEM", "GAP", "PRINCIPLE", "REQUIREMENT",
            "DECISION", "PLAN", "PROPOSAL", "ACTION", "OPEN_QUESTION", "RISK", "DEPENDENCY",
            "CONSTRAINT", "ASSUMPTION", "OBJECTION",
            "COMMERCIAL_MODEL", "OBSERVED_RESULT", "VALUE_HYPOTHESIS", "UNKNOWN"
    };

    private final ObjectMapper objectMapper;

    public ProjectDeltaSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * A fresh tree is built on each call, so callers may not rely on getting the same node
     * instance twice.
     */
    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);

        ObjectNode props = root.putObject("properties");

        ObjectNode changes = props.putObject("changes");
        changes.put("type", "array");
        ObjectNode item = changes.putObject("items");
        item.put("type", "object");
        // With additionalProperties false on both the root and each change, a reply that keeps to
        // the schema carries no fields beyond those save() reads.
        item.put("additionalProperties", false);
        ObjectNode ip = item.putObject("properties");

        stringEnum(ip, "operation", OPERATIONS);
        stringEnum(ip, "itemKind", KINDS);
        plainString(ip, "afterText");
        plainString(ip, "targetStateItemId");
        plainString(ip, "reason");
        ObjectNode sf = ip.putObject("supportFindingIds");
        sf.put("type", "array");
        sf.putObject("items").put("type", "string");

        // All six change fields are required, so the model must emit targetStateItemId even for a
        // new item; save() turns a blank or unparseable value into no target.
        ArrayNode changeRequired = item.putArray("required");
        for (String f : new String[]{"operation", "itemKind", "afterText", "targetStateItemId",
                "reason", "supportFindingIds"}) {
            changeRequired.add(f);
        }

        props.putObject("contributionSummary").put("type", "string");
        ObjectNode ou = props.putObject("openUnknowns");
        ou.put("type", "array");
        ou.putObject("items").put("type", "string");

        // The three top-level fields are required too; save() still tolerates their absence,
        // because path() yields a missing node.
        ArrayNode required = root.putArray("required");
        required.add("changes");
        required.add("contributionSummary");
        required.add("openUnknowns");
        return root;
    }

    /**
     * Adds a string property restricted to the given values, kept in array order.
     */
    private static void stringEnum(ObjectNode props, String name, String[] values) {
        ObjectNode p = props.putObject(name);
        p.put("type", "string");
        ArrayNode e = p.putArray("enum");
        for (String v : values) {
            e.add(v);
        }
    }

    private static void plainString(ObjectNode props, String name) {
        props.putObject(name).put("type", "string");
    }
}
