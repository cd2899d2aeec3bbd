package com.eldanix.forms.loop;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Reads form configs: owner switches, the email question, the title, and the publishable copy.
 */
public final class FormStructure {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Settings carried over into the publishable copy; all others are dropped. */
    private static final Set<String> KEPT_SETTINGS = Set.of(
            "progressBar", "mainLanguage", "layout", "slideAnimation", "navArrows", "freeNav",
            "questionNumber", "enterIndicator");

    /** Control fields removed from every control in the publishable copy. */
    private static final Set<String> OWNER_CONTROL_FIELDS = Set.of(
            "link", "offeringId", "staffId", "webhook", "redirectUrl");

    private FormStructure() {}

    /** Mail the owner about a submission, unless either config explicitly turns it off. */
    public static boolean notifyOwner(String uiConfig, String publicConfig) {
        // Only a literal boolean false in either config turns mail off. A missing flag, the string
        // "false" or an unparsable config all leave it on.
        return !explicitlyOff(uiConfig, "notifyOwner") && !explicitlyOff(publicConfig, "notifyOwner");
    }

    /** Send the respondent their own copy, unless either config explicitly turns it off. */
    public static boolean allowCopy(String uiConfig, String publicConfig) {
        return !explicitlyOff(uiConfig, "allowCopy") && !explicitlyOff(publicConfig, "allowCopy");
    }

    /** True only when settings.{@code flag} is the boolean false. */
    private static boolean explicitlyOff(String config, String flag) {
        JsonNode v = parse(config).path("settings").path(flag);
        // Missing and non-boolean values count as not off.
        return v.isBoolean() && !v.booleanValue();
    }

    /** Is the respondent being asked for an address at all? */
    public static boolean asksEmail(JsonNode controls) {
        if (controls == null || !controls.isArray()) return false;
        // asText(null) keeps a control without controlType from matching.
        for (var c : controls) if ("email".equals(c.path("controlType").asText(null))) return true;
        return false;
    }

    /**
     * The publishable copy: steps without the owner's control fields, the theme, the kept settings,
     * and a copyright flag.
     */
    public static String copyOf(String config) {
        JsonNode src = parse(config);
        ObjectNode out = MAPPER.createObjectNode();
        JsonNode steps = src.path("steps");
        if (steps.isArray()) {
            // Fields are removed from the copy, never from the parsed source.
            JsonNode kept = steps.deepCopy();
            for (JsonNode step : kept) {
                JsonNode controls = step.path("controls");
                if (!controls.isArray()) continue;
                for (JsonNode control : controls) {
                    // Non-object controls are kept unchanged.
                    if (control instanceof ObjectNode c) c.remove(OWNER_CONTROL_FIELDS);
                }
            }
            out.set("steps", kept);
        } else {
            // The output always has a steps array, empty when the source has none.
            out.putArray("steps");
        }
        if (src.path("theme").isObject()) out.set("theme", src.get("theme").deepCopy());

        ObjectNode s = out.putObject("settings");
        JsonNode settings = src.path("settings");
        if (settings.isObject()) {
            Iterator<String> f = settings.fieldNames();
            while (f.hasNext()) {
                String k = f.next();
                // Only whitelisted keys survive, with whatever value type they carry.
                if (KEPT_SETTINGS.contains(k)) s.set(k, settings.get(k).deepCopy());
            }
        }
        s.put("copyright", true);
        return write(out);
    }

    /**
     * The title of the first control that has one, tags stripped and cut to 200 characters,
     * or {@code fallback}.
     */
    public static String titleOf(String config, String fallback) {
        // An unparsable config iterates over nothing and returns fallback.
        for (JsonNode step : parse(config).path("steps"))
            for (JsonNode c : step.path("controls")) {
                String t = c.path("title").asText("").replaceAll("<[^>]*>", "").trim();
                // Hard cut at 200 with no ellipsis.
                if (!t.isEmpty()) return t.length() > 200 ? t.substring(0, 200) : t;
            }
        return fallback;
    }

    static JsonNode parse(String raw) {
        // Blank or invalid JSON becomes a missing node rather than an exception, so path chains on
        // it yield missing nodes.
        if (raw == null || raw.isBlank()) return MAPPER.missingNode();
        try { return MAPPER.readTree(raw); } catch (Exception e) { return MAPPER.missingNode(); }
    }

    private static String write(JsonNode node) {
        // A write failure surfaces as IllegalStateException.
        try { return MAPPER.writeValueAsString(node); }
        catch (Exception e) { throw new IllegalStateException("form structure", e); }
    }

    /** A boolean answer as Yes/No in the given language (ru, es, otherwise English). */
    public static String yesNo(boolean v, String lang) {
        // Same prefix matching as the letter's lang; null means English.
        String l = lang == null ? "en" : lang.toLowerCase(Locale.ROOT);
        if (l.startsWith("ru")) return v ? "Да" : "Нет";
        if (l.startsWith("es")) return v ? "Sí" : "No";
        return v ? "Yes" : "No";
    }
}
