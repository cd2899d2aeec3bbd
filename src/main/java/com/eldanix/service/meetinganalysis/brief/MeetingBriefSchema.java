/*
 * Describes and reads the structured JSON reply for a meeting brief. schema produces a JSON Schema
 * with an executive summary, a list of sections and highlighted finding ids, all required and with
 * no extra properties allowed. read takes the model's reply and rebuilds each section field by
 * field, keeping only finding ids from the known set. It returns the summary, the sections
 * serialized as a JSON string, the highlighted ids and any warnings.
 */
package com.eldanix.service.meetinganalysis.brief;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Схема structured output заключения встречи.
 *
 * <p>{@link #read} проверяет каждый {@code findingId} против множества известных:
 * неизвестные отбрасываются, для разделов остаётся предупреждение.
 */
@Component
public class MeetingBriefSchema {

    public static final String SCHEMA_NAME = "meeting_brief_v2";

    private final ObjectMapper objectMapper;

    public MeetingBriefSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Builds a new tree on each call. Each section must carry key, title, body, bullets,
     * findingIds and order, with ids given as plain strings.
     */
    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);

        ObjectNode properties = root.putObject("properties");
        properties.putObject("executiveSummary").put("type", "string");

        ObjectNode sections = properties.putObject("sections");
        sections.put("type", "array");
        ObjectNode item = sections.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        ObjectNode sectionProps = item.putObject("properties");
        sectionProps.putObject("key").put("type", "string");
        sectionProps.putObject("title").put("type", "string");
        sectionProps.putObject("body").put("type", "string");
        ObjectNode bullets = sectionProps.putObject("bullets");
        bullets.put("type", "array");
        bullets.putObject("items").put("type", "string");
        ObjectNode findingIds = sectionProps.putObject("findingIds");
        findingIds.put("type", "array");
        findingIds.putObject("items").put("type", "string");
        sectionProps.putObject("order").put("type", "integer");
        ArrayNode itemRequired = item.putArray("required");
        for (String f : List.of("key", "title", "body", "bullets", "findingIds", "order")) {
            itemRequired.add(f);
        }

        ObjectNode highlighted = properties.putObject("highlightedFindingIds");
        highlighted.put("type", "array");
        highlighted.putObject("items").put("type", "string");

        ArrayNode required = root.putArray("required");
        required.add("executiveSummary");
        required.add("sections");
        required.add("highlightedFindingIds");
        return root;
    }

    public record ReadBrief(
            String executiveSummary,
            String sectionsJson,
            List<String> highlightedFindingIds,
            List<String> warnings
    ) {}

    /**
     * Разбирает ответ модели и оставляет только ссылки из {@code knownFindingIds}.
     * На пустой ответ возвращает пустое заключение с предупреждением.
     */
    public ReadBrief read(JsonNode response, Set<String> knownFindingIds) {
        List<String> warnings = new ArrayList<>();
        // A null reply gives no summary and null sections rather than an empty array, plus a
        // single warning.
        if (response == null) {
            return new ReadBrief(null, null, List.of(), List.of("модель не вернула заключение"));
        }

        // The summary is kept only when it is a JSON string; a number, an object or a missing
        // field gives null.
        String summary = response.path("executiveSummary").isTextual()
                ? response.path("executiveSummary").asText()
                : null;

        ArrayNode cleanSections = objectMapper.createArrayNode();
        // A missing sections field iterates as empty, giving the string "[]". Each section is
        // copied into a new object, so unknown fields are dropped and missing text fields become
        // empty strings.
        for (JsonNode section : response.path("sections")) {
            ObjectNode clean = objectMapper.createObjectNode();
            clean.put("key", section.path("key").asText(""));
            clean.put("title", section.path("title").asText(""));
            clean.put("body", section.path("body").asText(""));
            // A section whose order cannot be read as an integer takes its position among the
            // sections so far, so the third section gets 2.
            clean.put("order", section.path("order").asInt(cleanSections.size()));
            ArrayNode bullets = clean.putArray("bullets");
            section.path("bullets").forEach(b -> bullets.add(b.asText("")));

            // An unknown, non-blank id is dropped and adds a warning naming the section title,
            // while blank ids are dropped without a warning.
            ArrayNode ids = clean.putArray("findingIds");
            for (JsonNode id : section.path("findingIds")) {
                String value = id.asText("");
                if (knownFindingIds.contains(value)) {
                    ids.add(value);
                } else if (!value.isBlank()) {
                    warnings.add("раздел «" + clean.path("title").asText() + "» ссылался на несуществующую находку");
                }
            }
            cleanSections.add(clean);
        }

        // Highlighted ids are deduplicated in first-seen order. Unknown ones are dropped without a
        // warning, unlike section ids.
        Set<String> highlighted = new LinkedHashSet<>();
        for (JsonNode id : response.path("highlightedFindingIds")) {
            String value = id.asText("");
            if (knownFindingIds.contains(value)) {
                highlighted.add(value);
            }
        }
        // Both returned lists are unmodifiable copies.
        return new ReadBrief(summary, cleanSections.toString(), List.copyOf(highlighted), List.copyOf(warnings));
    }
}
