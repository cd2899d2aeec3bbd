package com.eldanix.guesttemplates;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fill answers for a template: a JSON object of field name → text (the {@code fill} value of a
 * request), kept to the template's declared fields, and written into its page markdown.
 */
public final class GuestTemplateFill {

    /** Longest accepted fill JSON. */
    static final int MAX_JSON = 32 * 1024;
    /** Longest accepted answer. */
    static final int MAX_VALUE = 2000;

    private static final ObjectMapper JSON = new ObjectMapper();

    private GuestTemplateFill() {
    }

    /** A refused fill. */
    public static class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /**
     * The answers for the declared {@code keys}; a null or blank fill gives none. Unknown keys are
     * dropped; anything but a JSON object of strings (or numbers) is refused.
     */
    public static Map<String, String> parse(String fill, Set<String> keys) {
        Map<String, String> out = new LinkedHashMap<>();
        if (fill == null || fill.isBlank()) return out;
        if (fill.length() > MAX_JSON) throw new Rejected(400, "ERR_FILL_TOO_LARGE");
        JsonNode root;
        try {
            root = JSON.readTree(fill);
        } catch (Exception e) {
            throw new Rejected(400, "ERR_FILL_INVALID");
        }
        if (root == null || !root.isObject()) throw new Rejected(400, "ERR_FILL_INVALID");
        var fields = root.fields();
        while (fields.hasNext()) {
            var e = fields.next();
            if (!keys.contains(e.getKey()) || e.getValue().isNull()) continue;
            if (!e.getValue().isTextual() && !e.getValue().isNumber()) throw new Rejected(400, "ERR_FILL_INVALID");
            String v = e.getValue().asText().replaceAll("[\\p{Cntrl}&&[^\n\t]]", "").strip();
            if (v.length() > MAX_VALUE) throw new Rejected(400, "ERR_FILL_TOO_LARGE");
            if (!v.isEmpty()) out.put(e.getKey(), v);
        }
        return out;
    }

    /**
     * The page markdown with each answered field's markers replaced by the answer. A marker ending
     * in {@code #first} or {@code #last} replaces only that occurrence.
     */
    public static String markdown(String markdown, Map<String, List<String>> fields, Map<String, String> values) {
        if (markdown == null || values.isEmpty()) return markdown;
        String out = markdown;
        for (var e : values.entrySet()) {
            String value = escape(e.getValue());
            for (String ref : fields.getOrDefault(e.getKey(), List.of())) {
                out = replace(out, ref, value);
            }
        }
        return out;
    }

    private static String replace(String text, String ref, String value) {
        if (ref.endsWith("#first") || ref.endsWith("#last")) {
            boolean first = ref.endsWith("#first");
            String marker = ref.substring(0, ref.lastIndexOf('#'));
            int at = first ? text.indexOf(marker) : text.lastIndexOf(marker);
            return at < 0 ? text : text.substring(0, at) + value + text.substring(at + marker.length());
        }
        return text.replace(ref, value);
    }

    /** Answers are text: markdown and HTML syntax in them is escaped. */
    private static String escape(String v) {
        return v.replaceAll("([\\\\`*_\\[\\]<>#|])", "\\\\$1");
    }
}
