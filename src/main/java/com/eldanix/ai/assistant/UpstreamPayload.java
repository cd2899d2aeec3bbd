package com.eldanix.ai.assistant;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Normalizes the messages and tools sent to the upstream model endpoint:
 * null content becomes an empty string, empty or malformed tool_calls are
 * removed, tool call arguments become JSON strings, and tool parameter
 * schemas are reduced to a plain subset without references or combinators.
 */
final class UpstreamPayload {

    private static final Logger log = LoggerFactory.getLogger(UpstreamPayload.class);

    /** Accepted tool function names. */
    private static final Pattern TOOL_NAME = Pattern.compile("^[a-zA-Z0-9_-]{1,64}$");

    /** Combinators collapsed to their first non-null variant. */
    private static final Set<String> ALTERNATIVES = Set.of("anyOf", "oneOf");

    /**
     * Recursion budget for {@link #strict}, so that cyclic $ref chains
     * terminate. Deeper subtrees are replaced by a plain string schema.
     */
    private static final int MAX_DEPTH = 16;

    private UpstreamPayload() {
    }

    /**
     * A non-array is returned unchanged. Non-object entries pass through as they are. Object
     * messages are deep-copied, so the caller's tree is not modified.
     */
    static JsonNode messages(JsonNode messages, ObjectMapper mapper) {
        if (messages == null || !messages.isArray()) {
            return messages;
        }
        ArrayNode out = mapper.createArrayNode();
        for (JsonNode message : messages) {
            if (!message.isObject()) {
                out.add(message);
                continue;
            }
            ObjectNode copy = ((ObjectNode) message).deepCopy();
            JsonNode content = copy.get("content");
            if (content == null || content.isNull()) {
                copy.put("content", "");
            }
            JsonNode calls = copy.get("tool_calls");
            // tool_calls is kept only when it is absent or a non-empty array. An empty array,
            // null, or any non-array is removed.
            if (calls == null || (calls.isArray() && !calls.isEmpty())) {
                if (calls != null) {
                    for (JsonNode call : calls) {
                        JsonNode function = call.get("function");
                        // A call without an object function is kept untouched.
                        if (!(function instanceof ObjectNode fn)) {
                            continue;
                        }
                        JsonNode arguments = fn.get("arguments");
                        if (arguments == null || arguments.isNull()) {
                            fn.put("arguments", "{}");
                        } else if (!arguments.isTextual()) {
                            // Non-string arguments are serialized to a JSON string.
                            fn.put("arguments", arguments.toString());
                        }
                    }
                }
            } else {
                copy.remove("tool_calls");
            }
            out.add(copy);
        }
        return out;
    }

    /**
     * The result is always an array, and it is empty for null or non-array input.
     */
    static ArrayNode tools(JsonNode tools, ObjectMapper mapper) {
        ArrayNode out = mapper.createArrayNode();
        if (tools == null || !tools.isArray()) {
            return out;
        }
        Set<String> seen = new HashSet<>();
        for (JsonNode tool : tools) {
            JsonNode function = tool.path("function");
            // A missing name reads as "" and fails TOOL_NAME. path() on a non-object gives a
            // missing node, so this never throws.
            String name = function.path("name").asText("");
            if (!tool.isObject() || !function.isObject() || !TOOL_NAME.matcher(name).matches()) {
                log.warn("Assistant tool dropped: no valid function name ({})", abbreviate(tool));
                continue;
            }
            // Only the first tool with a given name is kept.
            if (!seen.add(name)) {
                log.warn("Assistant tool dropped: duplicate name {}", name);
                continue;
            }
            // Copied because strict rewrites the schema in place.
            ObjectNode copy = tool.deepCopy();
            copy.put("type", "function");
            ObjectNode fn = (ObjectNode) copy.get("function");
            JsonNode parameters = fn.get("parameters");
            // Absent parameters stay absent. A non-object value is replaced.
            if (parameters != null && !parameters.isObject()) {
                fn.set("parameters", emptyObjectSchema(mapper));
            } else if (parameters != null) {
                ObjectNode schema = (ObjectNode) parameters;
                // The schema is its own root, so a $ref resolves only within this tool's
                // parameters.
                strict(schema, schema, 0);
                if (!"object".equals(schema.path("type").asText())) {
                    // Tool parameters must be an object schema.
                    log.warn("Assistant tool {}: parameters are not an object schema, replaced", name);
                    fn.set("parameters", emptyObjectSchema(mapper));
                }
            }
            out.add(copy);
        }
        return out;
    }

    /**
     * Rewrites a schema in place into a plain subset: a $ref is inflated from
     * the root's $defs/definitions without overwriting sibling keys, anyOf/oneOf
     * collapse to their first non-null variant, allOf parts are merged, and each
     * node gets a single type. $defs and definitions are removed afterwards.
     */
    static void strict(ObjectNode node, ObjectNode root, int depth) {
        strict(node, root, depth, new HashSet<>());
    }

    private static void strict(ObjectNode node, ObjectNode root, int depth, Set<String> active) {
        // Depth rises with each nested property, items, additionalProperties and re-run. The
        // subtree is cut at depth 17.
        if (depth > MAX_DEPTH) {
            // Past the budget the subtree becomes a plain string schema.
            node.removeAll();
            node.put("type", "string");
            return;
        }
        JsonNode ref = node.get("$ref");
        // Sibling keys win over the target. If the target holds its own $ref, that $ref is copied
        // in and triggers the re-run below.
        if (ref != null) {
            node.remove("$ref");
            String name = ref.asText("");
            if (active.contains(name)) {
                // A definition already inflated on this path becomes a plain string schema.
                node.removeAll();
                node.put("type", "string");
                return;
            }
            JsonNode target = resolve(root, name);
            if (target != null && target.isObject()) {
                active = new HashSet<>(active);
                active.add(name);
                mergeMissing(node, (ObjectNode) target);
            }
        }
        // Only the first object variant whose type is not "null" is merged. If none qualifies, the
        // combinator is dropped with nothing merged.
        for (String key : ALTERNATIVES) {
            JsonNode variants = node.remove(key);
            if (variants != null && variants.isArray()) {
                for (JsonNode variant : variants) {
                    if (variant.isObject() && !"null".equals(variant.path("type").asText())) {
                        mergeMissing(node, (ObjectNode) variant);
                        break;
                    }
                }
            }
        }
        JsonNode all = node.remove("allOf");
        if (all != null && all.isArray()) {
            for (JsonNode part : all) {
                if (part.isObject()) {
                    mergeAll(node, (ObjectNode) part);
                }
            }
        }
        // The re-run costs depth. For example, $defs/A = {"$ref":"#/$defs/A"} becomes a string on
        // the re-run.
        if (node.has("$ref") || node.has("anyOf") || node.has("oneOf") || node.has("allOf")) {
            // A merged variant brought more composition; process the node again.
            strict(node, root, depth + 1, active);
            return;
        }
        // A single type scalar instead of a type array.
        node.put("type", singleType(node));
        // Type is set before children are visited, so the array check below always finds a type.
        JsonNode properties = node.get("properties");
        if (properties instanceof ObjectNode props) {
            Iterator<Map.Entry<String, JsonNode>> fields = props.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (field.getValue() instanceof ObjectNode child) {
                    strict(child, root, depth + 1, active);
                } else {
                    // A non-object property schema is replaced by a string schema.
                    props.putObject(field.getKey()).put("type", "string");
                }
            }
        } else if (properties != null) {
            // Non-object properties are not a schema and are dropped.
            node.remove("properties");
        }
        JsonNode required = node.get("required");
        if (required != null && !required.isArray()) {
            // JSON Schema expects required to be an array.
            node.remove("required");
        }
        if ("array".equals(node.get("type").asText())) {
            JsonNode items = node.get("items");
            if (items instanceof ObjectNode itemSchema) {
                strict(itemSchema, root, depth + 1, active);
            } else {
                // Arrays without an item schema get string items.
                node.putObject("items").put("type", "string");
            }
        }
        // A boolean additionalProperties is left as it is.
        if (node.get("additionalProperties") instanceof ObjectNode extra) {
            strict(extra, root, depth + 1, active);
        }
        // The root's $defs are removed only after all nested refs were resolved during recursion.
        node.remove("$defs");
        node.remove("definitions");
    }

    /**
     * The single type for a node: the first non-null declared type, otherwise
     * inferred from the node's shape (properties = object, items = array,
     * enum = type of the first member), falling back to string.
     */
    private static String singleType(ObjectNode node) {
        JsonNode type = node.get("type");
        // A blank or "null" type falls through. ["null","integer"] gives integer, and ["null"]
        // falls through to inference.
        if (type != null && type.isTextual() && !type.asText().isBlank() && !"null".equals(type.asText())) {
            return type.asText();
        }
        if (type != null && type.isArray()) {
            for (JsonNode one : type) {
                if (one.isTextual() && !"null".equals(one.asText())) {
                    return one.asText();
                }
            }
        }
        if (node.has("properties")) {
            return "object";
        }
        if (node.has("items")) {
            return "array";
        }
        JsonNode values = node.get("enum");
        if (values != null && values.isArray() && !values.isEmpty()) {
            JsonNode first = values.get(0);
            if (first.isBoolean()) {
                return "boolean";
            }
            // Integral is tested before number because an integer is also a number. Enum [1.5]
            // gives number, and ["a"] gives string.
            if (first.isIntegralNumber()) {
                return "integer";
            }
            if (first.isNumber()) {
                return "number";
            }
        }
        return "string";
    }

    private static JsonNode resolve(ObjectNode root, String ref) {
        for (String prefix : List.of("#/$defs/", "#/definitions/")) {
            if (ref.startsWith(prefix)) {
                // "#/$defs/" yields "$defs". The remainder is one literal key, so
                // "#/$defs/A/properties/x" finds nothing and the $ref is dropped.
                return root.path(prefix.substring(2, prefix.length() - 1))
                        .get(ref.substring(prefix.length()));
            }
        }
        return null;
    }

    /**
     * Existing keys are never overwritten. Values are deep-copied, so a definition inflated in
     * several places shares no nodes.
     */
    private static void mergeMissing(ObjectNode node, ObjectNode variant) {
        Iterator<Map.Entry<String, JsonNode>> fields = variant.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (!node.has(field.getKey())) {
                node.set(field.getKey(), field.getValue().deepCopy());
            }
        }
    }

    /**
     * A later part's property overwrites one of the same name. Required entries are appended as
     * given, so two parts requiring "id" give ["id","id"].
     */
    private static void mergeAll(ObjectNode node, ObjectNode part) {
        // allOf parts are additive: properties and required entries are combined.
        JsonNode props = part.get("properties");
        if (props instanceof ObjectNode extra) {
            ObjectNode target = node.get("properties") instanceof ObjectNode own
                    ? own : node.putObject("properties");
            extra.fields().forEachRemaining(f -> target.set(f.getKey(), f.getValue().deepCopy()));
        }
        JsonNode required = part.get("required");
        if (required != null && required.isArray()) {
            ArrayNode target = node.get("required") instanceof ArrayNode own
                    ? own : node.putArray("required");
            required.forEach(r -> target.add(r.deepCopy()));
        }
        Iterator<Map.Entry<String, JsonNode>> fields = part.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            // Other keys go first-come, like mergeMissing.
            if (!field.getKey().equals("properties") && !field.getKey().equals("required")
                    && !node.has(field.getKey())) {
                node.set(field.getKey(), field.getValue().deepCopy());
            }
        }
    }

    private static ObjectNode emptyObjectSchema(ObjectMapper mapper) {
        ObjectNode schema = mapper.createObjectNode();
        schema.put("type", "object");
        schema.putObject("properties");
        return schema;
    }

    /**
     * Caps logged tool text at 120 characters. String.valueOf also accepts null.
     */
    private static String abbreviate(JsonNode tool) {
        String text = String.valueOf(tool);
        return text.length() > 120 ? text.substring(0, 120) + "…" : text;
    }
}
