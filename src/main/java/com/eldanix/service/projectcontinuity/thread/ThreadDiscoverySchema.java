/*
 * Builds the JSON Schema that the thread discovery answer must match: an object that requires a
 * threads array and an unassignedFindingIds array. Each thread has nine properties, and all of
 * them are required. Extra keys are refused both at the root and inside each thread.
 * relationToMeeting is limited to the nine relation values named in the prompt. The field names
 * match the components of ThreadDiscoveryResult and DiscoveredThread, so the answer can be read
 * straight into those records.
 */
package com.eldanix.service.projectcontinuity.thread;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Component;

@Component
public class ThreadDiscoverySchema {

    /**
     * Name that goes with the schema returned by schema().
     */
    public static final String SCHEMA_NAME = "activity_thread_discovery_v1";

    private final ObjectMapper objectMapper;

    public ThreadDiscoverySchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Each call builds a new tree, so a caller that changes the result does not affect any other
     * call.
     */
    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);

        ObjectNode properties = root.putObject("properties");

        ObjectNode threads = properties.putObject("threads");
        threads.put("type", "array");
        ObjectNode thread = threads.putObject("items");
        thread.put("type", "object");
        thread.put("additionalProperties", false);
        ObjectNode fields = thread.putObject("properties");
        // The four descriptive fields are plain strings with no length or format limits.
        fields.putObject("workingTitle").put("type", "string");
        fields.putObject("problemStatement").put("type", "string");
        fields.putObject("desiredChange").put("type", "string");
        fields.putObject("expectedOutcome").put("type", "string");
        ObjectNode relation = fields.putObject("relationToMeeting");
        relation.put("type", "string");
        ArrayNode relations = relation.putArray("enum");
        // These values must stay identical to the relation list in ThreadDiscoveryPrompt; a value
        // added in only one place would either never be produced or be rejected.
        for (String value : new String[] { "CONTINUES", "REFINES", "EXPANDS", "SPLITS_FROM",
                "MERGES_WITH", "CONTRADICTS", "COMPLETES", "NEW_THREAD",
                "RELATED_BUT_SEPARATE" }) {
            relations.add(value);
        }
        fields.putObject("matchesExistingTitle").put("type", "string");
        fields.putObject("reason").put("type", "string");
        ObjectNode support = fields.putObject("supportFindingIds");
        support.put("type", "array");
        // Finding IDs arrive as strings, and this schema does not check whether they are valid
        // UUIDs.
        support.putObject("items").put("type", "string");
        fields.putObject("confidence").put("type", "number");
        // Listing every field as required means the model must always send matchesExistingTitle
        // and confidence, even for a brand-new thread.
        ArrayNode threadRequired = thread.putArray("required");
        for (String name : new String[] { "workingTitle", "problemStatement", "desiredChange",
                "expectedOutcome", "relationToMeeting", "matchesExistingTitle", "reason",
                "supportFindingIds", "confidence" }) {
            threadRequired.add(name);
        }

        ObjectNode unassigned = properties.putObject("unassignedFindingIds");
        unassigned.put("type", "array");
        unassigned.putObject("items").put("type", "string");

        // Both arrays are required, so an answer with nothing to report still carries two empty
        // arrays.
        ArrayNode required = root.putArray("required");
        required.add("threads");
        required.add("unassignedFindingIds");
        return root;
    }
}
