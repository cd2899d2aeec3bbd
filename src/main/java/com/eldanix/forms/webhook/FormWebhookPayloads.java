package com.eldanix.forms.webhook;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eldanix.model.FormData;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Тело вебхука: конверт с событием и временем + форма + ответ. Для ответа отдаются плоские
 * {@code fields}, логический {@code answers} с отображаемыми значениями, сырые {@code data}
 * и {@code analytics} из метаданных ответа.
 */
public final class FormWebhookPayloads {

    public static final String EVENT_RESPONSE_SUBMITTED = "form.response.submitted";
    public static final String EVENT_PING = "form.webhook.ping";

    /**
     * One shared ObjectMapper serves all threads. It is never reconfigured after creation.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private FormWebhookPayloads() {
    }

    public static String responseSubmitted(UUID formId, String formName, FormData response) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("event", EVENT_RESPONSE_SUBMITTED);
        // This is build time, not send time. Retries resend the stored string, so the value stays
        // the same.
        root.put("createdAt", Instant.now().toString());
        root.set("form", form(formId, formName));

        ObjectNode r = root.putObject("response");
        // The response id must be non-null or this throws. onSubmitted catches it.
        r.put("id", response.getId().toString());
        if (response.getSubmittedAt() != null) {
            r.put("submittedAt", response.getSubmittedAt().toInstant().toString());
        }

        // parse yields MissingNode for null, blank or invalid JSON. path() on a MissingNode yields
        // MissingNode again, so every value downstream reads as absent.
        JsonNode data = parse(response.getData());
        JsonNode metadata = parse(response.getMetadata());
        // Логический ответ обогащается отображаемыми текстами опций из controls в метаданных ответа.
        ArrayNode answers = answers(data, metadata.path("controls"));
        // fields — плоский вид {имя переменной: отображаемое значение}: получателю не нужно
        // разбирать массив answers и искать свои поля по variableName.
        r.set("fields", fields(answers));
        r.set("answers", answers);
        // Сырые данные ответа как есть.
        r.set("data", data.isObject() ? data : MAPPER.createObjectNode());
        r.set("analytics", analytics(metadata.path("analytics"), response));
        return write(root);
    }

    /**
     * Аналитика отправки: время заполнения, источник, язык, браузер, ОС и устройство. Язык и ОС
     * берутся из полей ответа, а при их отсутствии — из снимка метаданных.
     */
    private static ObjectNode analytics(JsonNode a, FormData response) {
        ObjectNode out = MAPPER.createObjectNode();
        // Время заполнения — из снимка метаданных; нет меток — duration null.
        String startedAt = text(a.path("timing").path("startedAt"));
        String completedAt = text(a.path("timing").path("completedAt"));
        // A null String is written as JSON null, so the key is always present.
        out.put("startedAt", startedAt);
        out.put("completedAt", completedAt);
        // Example: startedAt 10:00:00Z and completedAt 10:02:30.8Z give 150. getSeconds drops the
        // fraction.
        Long seconds = secondsBetween(startedAt, completedAt);
        if (seconds != null) {
            out.put("durationSeconds", seconds);
        } else {
            out.putNull("durationSeconds");
        }
        out.put("referer", text(a.path("referer")));
        JsonNode nav = a.path("navigator");
        // language/os — сначала поле ответа, затем снимок; browser — только из снимка.
        out.put("language", firstNonBlank(response.getLanguage(), text(nav.path("language"))));
        out.put("browser", text(nav.path("browser").path("name")));
        out.put("os", firstNonBlank(response.getOs(), text(nav.path("os").path("name"))));
        out.put("device", response.getDeviceType());
        return out;
    }

    /** Секунды между ISO-моментами; null — если меток нет, они не распарсились или интервал отрицателен. */
    private static Long secondsBetween(String from, String to) {
        if (from == null || to == null) {
            return null;
        }
        try {
            long s = Duration.between(Instant.parse(from), Instant.parse(to)).getSeconds();
            // A completion before the start gives null rather than a negative duration.
            return s >= 0 ? s : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Текст узла, если не пуст; иначе null. */
    private static String text(JsonNode n) {
        // Numbers, booleans and blank strings all count as absent.
        return n != null && n.isTextual() && !n.asText().isBlank() ? n.asText() : null;
    }

    /** Первое значение, если оно не пусто; иначе второе. */
    private static String firstNonBlank(String a, String b) {
        return a != null && !a.isBlank() ? a : b;
    }

    public static String ping(UUID formId, String formName) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("event", EVENT_PING);
        root.put("createdAt", Instant.now().toString());
        root.set("form", form(formId, formName));
        return write(root);
    }

    private static ObjectNode form(UUID formId, String formName) {
        ObjectNode form = MAPPER.createObjectNode();
        form.put("id", formId.toString());
        // If the form name is missing, JSON null is written.
        form.put("name", formName);
        return form;
    }

    /**
     * Логический ответ = массив вопросов в порядке controls. Для каждого контрола, на который есть
     * значение: {@code id}, {@code type}, {@code title}, {@code variableName}, {@code value} (как пришло)
     * и {@code display} — для полей с опциями id опций заменены их метками. Контролы без значения
     * пропущены; ключи данных без контрола добавляются в конце с {@code display == value}.
     * Нет данных-объекта — пустой массив.
     */
    public static ArrayNode answers(JsonNode data, JsonNode controls) {
        ArrayNode out = MAPPER.createArrayNode();
        if (!data.isObject()) {
            return out;
        }
        // id контролов, уже попавших в ответ.
        Set<String> seen = new HashSet<>();
        if (controls.isArray()) {
            for (JsonNode control : controls) {
                // Controls without an id are skipped. A non-text id is compared by its text form.
                String id = control.path("id").asText(null);
                // A key whose value is JSON null still counts as answered.
                if (id == null || !data.has(id)) {
                    continue;
                }
                seen.add(id);
                JsonNode value = data.get(id);
                ObjectNode a = out.addObject();
                a.put("id", id);
                a.put("type", control.path("controlType").asText(null));
                a.put("title", control.path("title").asText(null));
                a.put("variableName", control.path("variableName").asText(null));
                a.set("value", value);
                a.set("display", display(value, control));
            }
        }
        // Ключи данных без контрола (удалённые или служебные) не теряем: value == display.
        Iterator<Map.Entry<String, JsonNode>> rest = data.fields();
        while (rest.hasNext()) {
            Map.Entry<String, JsonNode> e = rest.next();
            if (seen.contains(e.getKey())) {
                continue;
            }
            ObjectNode a = out.addObject();
            a.put("id", e.getKey());
            a.set("value", e.getValue());
            a.set("display", e.getValue());
        }
        return out;
    }

    /** Плоский {variableName или id → display}. */
    static ObjectNode fields(ArrayNode answers) {
        ObjectNode out = MAPPER.createObjectNode();
        for (JsonNode a : answers) {
            // A blank or missing variableName falls back to the control id. An answer with neither
            // id nor variableName is left out of fields.
            String key = a.path("variableName").asText("");
            if (key.isBlank()) {
                key = a.path("id").asText("");
            }
            // Example: if two controls share variableName "email", only the first one's display is
            // kept.
            if (!key.isBlank() && !out.has(key)) { // при совпадении ключей остаётся первое значение
                out.set(key, a.get("display"));
            }
        }
        return out;
    }

    /**
     * Отображаемый ответ: если у контрола есть опции, id опций раскрываются в их метки.
     * Всё остальное отображается как есть.
     */
    private static JsonNode display(JsonNode value, JsonNode control) {
        JsonNode options = control.path("options");
        // A missing or empty options array returns the raw value, the same node and not a copy.
        if (!options.isArray() || options.isEmpty()) {
            return value;
        }
        if (value.isArray()) { // массив значений — каждое раскрывается отдельно
            ArrayNode labels = MAPPER.createArrayNode();
            for (JsonNode v : value) {
                labels.add(label(v, options));
            }
            return labels;
        }
        return label(value, options);
    }

    // Нераспознанный id (опции нет) оставляем как есть.
    private static JsonNode label(JsonNode v, JsonNode options) {
        // Only text values are matched against options. Example: ["o1","o9"] with option o1
        // labelled "Yes" gives ["Yes","o9"].
        if (!v.isTextual()) {
            return v;
        }
        for (JsonNode option : options) {
            if (v.asText().equals(option.path("id").asText(null))) {
                // A matched option with no label maps to an empty string.
                return MAPPER.getNodeFactory().textNode(option.path("label").asText());
            }
        }
        return v;
    }

    private static JsonNode parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return MAPPER.missingNode();
        }
        try {
            return MAPPER.readTree(raw);
        } catch (Exception e) {
            return MAPPER.missingNode();
        }
    }

    private static String write(JsonNode node) {
        try {
            return MAPPER.writeValueAsString(node);
        } catch (Exception e) {
            // Serialisation failure is rethrown unchecked. For response events onSubmitted catches
            // it, while ping passes it to its caller.
            throw new IllegalStateException("Тело вебхука не собралось", e);
        }
    }
}
