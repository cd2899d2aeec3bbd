/*
 * Lets a Jackson 3 mapper handle Jackson 2 tree nodes by going through JSON text. Writing a node
 * embeds its toString output as a raw value. Reading parses the incoming value into a Jackson 3
 * tree, prints it, and reparses that text with one shared Jackson 2 ObjectMapper, then checks the
 * result against the requested node type.
 */
package com.eldanix.config;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Component;

import tools.jackson.core.JsonGenerator;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueDeserializer;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.module.SimpleModule;

/** Lets a Jackson 3 mapper read and write Jackson 2 tree node types. */
@Component
public final class LegacyJsonNodeModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    /**
     * Shared Jackson 2 mapper, used only for readTree on text printed from the Jackson 3 tree.
     */
    private static final ObjectMapper LEGACY = new ObjectMapper();

    public LegacyJsonNodeModule() {
        super("layers-legacy-json-node");
        addSerializer(JsonNode.class, new NodeSerializer());
        // Deserializers are registered per node type, so a value bound to ObjectNode or ArrayNode
        // is checked to have that shape.
        addDeserializer(JsonNode.class, new NodeDeserializer<>(JsonNode.class));
        addDeserializer(ObjectNode.class, new NodeDeserializer<>(ObjectNode.class));
        addDeserializer(ArrayNode.class, new NodeDeserializer<>(ArrayNode.class));
    }

    /** Writes a legacy node as its raw JSON text. */
    private static final class NodeSerializer extends ValueSerializer<JsonNode> {

        @Override
        public void serialize(JsonNode value, JsonGenerator gen, SerializationContext ctxt) {
            // A missing node is written as JSON null, like null itself, and isEmpty below reports
            // both as empty for inclusion rules that skip empty values.
            if (value == null || value.isMissingNode()) {
                gen.writeNull();
                return;
            }
            gen.writeRawValue(value.toString());
        }

        @Override
        public boolean isEmpty(SerializationContext ctxt, JsonNode v) {
            return v == null || v.isMissingNode();
        }
    }

    /** Jackson 3 tree to legacy node, through the tree the ctxt reads. */
    private static final class NodeDeserializer<T extends JsonNode> extends ValueDeserializer<T> {

        private final Class<T> type;

        NodeDeserializer(Class<T> type) {
            this.type = type;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) {
            // readTree consumes the whole current value, so the parser has moved past it before
            // the tree is reparsed.
            tools.jackson.databind.JsonNode node = ctxt.readTree(p);
            JsonNode parsed;
            try {
                parsed = LEGACY.readTree(node.toString());
            } catch (JacksonException e) {
                throw new IllegalArgumentException("Body is not JSON a Jackson 2 tree can hold", e);
            }
            // Example: a JSON array read into an ObjectNode parses to an ArrayNode and fails with
            // a message ending in ARRAY.
            if (!type.isInstance(parsed)) {
                // The body must have the node shape the target type asks for.
                throw new IllegalArgumentException(
                    "Expected a JSON " + type.getSimpleName() + " but the body was " + parsed.getNodeType());
            }
            return type.cast(parsed);
        }

        @Override
        public T getNullValue(DeserializationContext ctxt) {
            // For a JsonNode target a JSON null becomes NullNode; ObjectNode and ArrayNode targets
            // get plain null, since NullNode is neither.
            NullNode nothing = NullNode.getInstance();
            return type.isInstance(nothing) ? type.cast(nothing) : null;
        }
    }
}
