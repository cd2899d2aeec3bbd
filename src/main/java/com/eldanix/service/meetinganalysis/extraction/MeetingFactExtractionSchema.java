/*
 * Builds the JSON Schema sent as the strict response format for fact extraction, and reads the
 * model's answer back into ExtractedMeetingFinding records. schema() marks every finding field as
 * required and forbids extra properties, taking enum values from the domain enums. read() still
 * checks each value defensively: it drops findings without text and evidence spans with bad
 * ordinals, turns blank strings into null, and clamps confidence. reportsMoreToRead() reads the
 * top-level flag that the prompt asks the model to set when a window was not finished.
 */
package com.eldanix.service.meetinganalysis.extraction;

import com.eldanix.service.meetinganalysis.domain.MeetingActionStrength;
import com.eldanix.service.meetinganalysis.domain.MeetingAssertionStatus;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingDomain;
import com.eldanix.service.meetinganalysis.domain.MeetingFindingKind;
import com.eldanix.service.meetinganalysis.domain.MeetingImportance;
import com.eldanix.service.meetinganalysis.evidence.ProposedEvidenceSpan;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Схема structured output извлечения фактов и её чтение.
 *
 * <p>{@link #read} пропускает находки без текста; диапазоны evidence с
 * перевёрнутыми или отрицательными номерами строк отбрасываются.
 */
@Component
public class MeetingFactExtractionSchema {

    public static final String SCHEMA_NAME = "meeting_fact_extraction_v2";

    /**
     * The item's required list is built from this list, so a property added to the item schema
     * needs an entry here as well.
     */
    private static final List<String> FINDING_FIELDS = List.of("kind", "subtype", "domain", "text",
            "speakerKey", "owner", "dueText", "dueIso", "assertionStatus", "importance",
            "actionStrength", "confidence", "evidence");

    private final ObjectMapper objectMapper;

    public MeetingFactExtractionSchema(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public JsonNode schema() {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("type", "object");
        root.put("additionalProperties", false);
        ObjectNode properties = root.putObject("properties");

        ObjectNode findings = properties.putObject("findings");
        findings.put("type", "array");
        ObjectNode item = findings.putObject("items");
        item.put("type", "object");
        item.put("additionalProperties", false);
        ObjectNode p = item.putObject("properties");
        // UNKNOWN is withheld from the model's choices for kind; the other enums are offered in
        // full.
        enumOf(p.putObject("kind"), names(MeetingFindingKind.values(), MeetingFindingKind.UNKNOWN));
        p.putObject("subtype").put("type", "string");
        enumOf(p.putObject("domain"), names(MeetingFindingDomain.values(), null));
        p.putObject("text").put("type", "string");
        p.putObject("speakerKey").put("type", "string");
        p.putObject("owner").put("type", "string");
        p.putObject("dueText").put("type", "string");
        p.putObject("dueIso").put("type", "string");
        enumOf(p.putObject("assertionStatus"), names(MeetingAssertionStatus.values(), null));
        enumOf(p.putObject("importance"), names(MeetingImportance.values(), null));
        ObjectNode strength = p.putObject("actionStrength");
        // The empty string is allowed because the field is required, so a finding with no action
        // strength still has a legal value; read() turns "" back into null.
        List<String> strengths = new ArrayList<>(names(MeetingActionStrength.values(), null));
        strengths.add("");
        enumOf(strength, strengths);
        p.putObject("confidence").put("type", "number");

        ObjectNode evidence = p.putObject("evidence");
        evidence.put("type", "array");
        ObjectNode span = evidence.putObject("items");
        span.put("type", "object");
        span.put("additionalProperties", false);
        ObjectNode spanProps = span.putObject("properties");
        spanProps.putObject("startOrdinal").put("type", "integer");
        spanProps.putObject("endOrdinal").put("type", "integer");
        spanProps.putObject("quote").put("type", "string");
        // Every span must carry both ordinals and a quote.
        ArrayNode spanRequired = span.putArray("required");
        List.of("startOrdinal", "endOrdinal", "quote").forEach(spanRequired::add);

        ArrayNode itemRequired = item.putArray("required");
        FINDING_FIELDS.forEach(itemRequired::add);

        // moreToRead sits beside findings at the root, not inside each finding.
        properties.putObject("moreToRead").put("type", "boolean");
        ArrayNode required = root.putArray("required");
        required.add("findings");
        required.add("moreToRead");
        return root;
    }

    /** Находки из ответа модели; пустой или чужой ответ даёт пустой список. */
    public List<ExtractedMeetingFinding> read(JsonNode response) {
        List<ExtractedMeetingFinding> out = new ArrayList<>();
        if (response == null) {
            return out;
        }
        // A missing findings field iterates as empty, so the method returns an empty list instead
        // of failing.
        for (JsonNode f : response.path("findings")) {
            String text = text(f, "text");
            // A finding whose text is missing, non-string or blank is skipped entirely, whatever
            // evidence it has.
            if (text == null) {
                continue;
            }
            List<ProposedEvidenceSpan> spans = new ArrayList<>();
            for (JsonNode s : f.path("evidence")) {
                // Ordinals that are missing or non-numeric, such as the string "5", drop only that
                // span.
                if (!s.path("startOrdinal").canConvertToInt() || !s.path("endOrdinal").canConvertToInt()) {
                    continue;
                }
                int start = s.path("startOrdinal").asInt();
                int end = s.path("endOrdinal").asInt();
                // A reversed range such as start 5 and end 3 is dropped; a single-line span such
                // as start 4 and end 4 is kept.
                if (start < 0 || end < start) {
                    continue;
                }
                // The quote may be null when it is missing or blank; the span is kept anyway.
                spans.add(new ProposedEvidenceSpan(start, end, text(s, "quote")));
            }
            // Clamped to the range [0, 1]: 1.3 becomes 1.0 and -0.2 becomes 0.0; a non-number
            // becomes null.
            JsonNode confidence = f.path("confidence");
            out.add(new ExtractedMeetingFinding(
                    text(f, "kind"), text(f, "subtype"), text(f, "domain"), text,
                    text(f, "speakerKey"), text(f, "owner"), text(f, "dueText"), text(f, "dueIso"),
                    text(f, "assertionStatus"), text(f, "importance"), text(f, "actionStrength"),
                    confidence.isNumber() ? Math.max(0.0, Math.min(1.0, confidence.asDouble())) : null,
                    spans));
        }
        return out;
    }

    /** Модель сама сообщила, что дочитала фрагмент не до конца. */
    public boolean reportsMoreToRead(JsonNode response) {
        // A missing flag reads as false.
        return response != null && response.path("moreToRead").asBoolean(false);
    }

    /**
     * Trims the value, and returns null for a non-string or an all-blank string, so an owner of "
     * " becomes null.
     */
    private static String text(JsonNode node, String field) {
        JsonNode v = node.path(field);
        if (!v.isTextual()) {
            return null;
        }
        String s = v.asText().trim();
        return s.isEmpty() ? null : s;
    }

    private static void enumOf(ObjectNode node, List<String> values) {
        node.put("type", "string");
        ArrayNode e = node.putArray("enum");
        values.forEach(e::add);
    }

    /**
     * Compares by identity; with a null skip value every constant is kept, in declaration order.
     */
    private static List<String> names(Enum<?>[] values, Enum<?> skip) {
        List<String> names = new ArrayList<>();
        for (Enum<?> v : values) {
            if (v != skip) {
                names.add(v.name());
            }
        }
        return names;
    }
}
