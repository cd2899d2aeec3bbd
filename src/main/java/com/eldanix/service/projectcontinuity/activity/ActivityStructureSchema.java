/*
 * Builds a JSON Schema tree describing the model's reply for the activity-structure stage. The
 * root object has one required property, "frames", which is an array of frame objects. schema()
 * nests objects for actor, object and scope and fills the speechAct enum from SpeechAct. It then
 * calls requireAll to mark every declared property of an object as required. The root, each frame
 * and each nested object set additionalProperties to false, so the reply may carry only the listed
 * keys. The injected ObjectMapper serves only as a node factory.
 */
package com.eldanix.service.projectcontinuity.activity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.service.projectcontinuity.domain.SpeechAct;

import org.springframework.stereotype.Component;

/**
 * JSON Schema ответа модели при разборе структуры действия: список рамок с речевым актом,
 * участником, действием, объектом, уточнениями и областью.
 */
@Component
public class ActivityStructureSchema {

    /**
     * The service sends this name together with the schema tree in each model request.
     */
    public static final String SCHEMA_NAME = "meeting_activity_structure_v1";

    private final ObjectMapper objectMapper;

    public ActivityStructureSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * A fresh tree is built on every call, so a caller that changes the returned node does not
     * affect later requests.
     */
    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);
        ObjectNode properties = root.putObject("properties");

        ObjectNode frames = properties.putObject("frames");
        frames.put("type", "array");
        ObjectNode frame = frames.putObject("items");
        frame.put("type", "object");
        frame.put("additionalProperties", false);
        ObjectNode fields = frame.putObject("properties");

        fields.putObject("findingId").put("type", "string");

        ObjectNode speechAct = fields.putObject("speechAct");
        speechAct.put("type", "string");
        // Enum values follow SpeechAct declaration order, so adding a constant to SpeechAct widens
        // the accepted values without touching this method.
        ArrayNode acts = speechAct.putArray("enum");
        for (SpeechAct act : SpeechAct.values()) {
            acts.add(act.name());
        }

        ObjectNode actor = fields.putObject("actor");
        actor.put("type", "object");
        actor.put("additionalProperties", false);
        ObjectNode actorFields = actor.putObject("properties");
        actorFields.putObject("displayName").put("type", "string");
        actorFields.putObject("role").put("type", "string");
        actorFields.putObject("organization").put("type", "string");
        // requireAll copies the property names present at the moment it runs, so it must come
        // after all of actor's fields are added.
        requireAll(actor);

        fields.putObject("action").put("type", "string");

        ObjectNode object = fields.putObject("object");
        object.put("type", "object");
        object.put("additionalProperties", false);
        ObjectNode objectFields = object.putObject("properties");
        objectFields.putObject("displayName").put("type", "string");
        objectFields.putObject("kind").put("type", "string");
        requireAll(object);

        for (String key : new String[] {"purpose", "reason", "means", "condition", "expectedOutcome"}) {
            fields.putObject(key).put("type", "string");
        }

        ObjectNode qualifiers = fields.putObject("qualifiers");
        qualifiers.put("type", "array");
        qualifiers.putObject("items").put("type", "string");

        ObjectNode scope = fields.putObject("scope");
        scope.put("type", "object");
        scope.put("additionalProperties", false);
        ObjectNode scopeFields = scope.putObject("properties");
        for (String key : new String[] {"audience", "organization", "workspace", "version", "region"}) {
            scopeFields.putObject(key).put("type", "string");
        }
        requireAll(scope);

        fields.putObject("confidence").put("type", "number");

        // This call runs after confidence is added, so confidence and every other frame field end
        // up required. The root's required list is written by hand and contains only "frames".
        requireAll(frame);
        ArrayNode required = root.putArray("required");
        required.add("frames");
        return root;
    }

    /** Объявляет обязательными все поля из {@code properties} объекта. */
    private static void requireAll(ObjectNode object) {
        // An object with no properties node, or one that is not an object, gets no required array
        // at all.
        JsonNode properties = object.get("properties");
        if (properties == null || !properties.isObject()) {
            return;
        }
        ArrayNode required = object.putArray("required");
        // fieldNames iterates in insertion order, so the required list mirrors declaration order.
        // For actor that order is displayName, role, organization.
        properties.fieldNames().forEachRemaining(required::add);
    }
}
