/*
 * Builds the JSON Schema that constrains the model's project-matching answer. The root object
 * requires three arrays: links to known projects, finding IDs left unplaced, and suggested new
 * projects. Every object level sets additionalProperties to false and lists all of its properties
 * as required, so a conforming answer has exactly these keys.
 */
package com.eldanix.service.projectcontinuity.matching;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Component;

/**
 * Строгий JSON Schema для решения о проектах, к которым относится заседание.
 *
 * <p>Связи с существующими проектами, неразмещённые выводы и предложения новых проектов
 * описаны отдельными разделами.</p>
 */
@Component
public class ProjectMatchingSchema {

    public static final String SCHEMA_NAME = "meeting_project_matching_v1";

    private final ObjectMapper objectMapper;

    public ProjectMatchingSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Builds a new tree on each call, so a caller can change the returned node without affecting
     * later calls.
     */
    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);

        ObjectNode properties = root.putObject("properties");

        ObjectNode projectLinks = properties.putObject("projectLinks");
        projectLinks.put("type", "array");
        ObjectNode pl = projectLinks.putObject("items");
        pl.put("type", "object");
        pl.put("additionalProperties", false);
        ObjectNode plProps = pl.putObject("properties");
        // IDs are plain strings with no UUID format, so the schema alone does not reject a
        // malformed ID.
        plProps.putObject("projectId").put("type", "string");
        ObjectNode primaryRole = plProps.putObject("primaryRole");
        primaryRole.put("type", "string");
        ArrayNode roleEnum = primaryRole.putArray("enum");
        // These are the same thirteen roles that the prompt lists; keep the two in step.
        for (String r : new String[]{"DEFINES_PROBLEM", "FORMS_INTENT", "REFINES_STRATEGY",
                "DEFINES_REQUIREMENTS", "MAKES_DECISION", "PLANS_DELIVERY", "COMMERCIALIZES",
                "VALIDATES", "REPORTS_RESULT", "DISCOVERS_CONSTRAINTS", "COORDINATES",
                "CONTRIBUTES", "MENTIONED"}) roleEnum.add(r);

        ObjectNode strengthNode = plProps.putObject("strength");
        strengthNode.put("type", "string");
        // The four strength levels, strongest first, as in the prompt.
        ArrayNode stringEnum = strengthNode.putArray("enum");
        for (String s : new String[]{"VERY_HIGH", "HIGH", "MEDIUM", "LOW"}) stringEnum.add(s);
        // No minimum or maximum is set, so any number is accepted as a relevance score.
        plProps.putObject("relevanceScore").put("type", "number");
        plProps.putObject("reason").put("type", "string");
        ObjectNode sfIds = plProps.putObject("supportFindingIds");
        sfIds.put("type", "array");
        sfIds.putObject("items").put("type", "string");
        ArrayNode plReq = pl.putArray("required");
        for (String k : new String[]{"projectId", "primaryRole", "strength", "relevanceScore",
                "reason", "supportFindingIds"}) plReq.add(k);

        // Holds the finding IDs the model could not place; the array is required even when empty.
        ObjectNode unassigned = properties.putObject("unassignedFindingIds");
        unassigned.put("type", "array");
        unassigned.putObject("items").put("type", "string");

        // New-project suggestions carry only a title, a reason and supporting finding IDs, with no
        // project ID.
        ObjectNode newProjects = properties.putObject("newProjectSuggestions");
        newProjects.put("type", "array");
        ObjectNode np = newProjects.putObject("items");
        np.put("type", "object");
        np.put("additionalProperties", false);
        ObjectNode npProps = np.putObject("properties");
        npProps.putObject("workingTitle").put("type", "string");
        npProps.putObject("reason").put("type", "string");
        ObjectNode npSf = npProps.putObject("supportFindingIds");
        npSf.put("type", "array");
        npSf.putObject("items").put("type", "string");
        ArrayNode npReq = np.putArray("required");
        npReq.add("workingTitle");
        npReq.add("reason");
        npReq.add("supportFindingIds");

        // All three sections are required, so an answer with nothing to link still returns three
        // arrays, possibly empty.
        ArrayNode req = root.putArray("required");
        req.add("projectLinks");
        req.add("unassignedFindingIds");
        req.add("newProjectSuggestions");
        return root;
    }
}
