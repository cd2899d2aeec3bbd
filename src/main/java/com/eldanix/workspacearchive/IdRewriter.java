package com.eldanix.workspacearchive;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps ids from the source workspace to the new ids in the target workspace and
 * rewrites them inside copied text, together with the workspace alias in page paths.
 */
final class IdRewriter {

    private static final Pattern UUID_RE = Pattern.compile(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final Pattern ABSOLUTE_ATTACHMENT = Pattern.compile(
            "https?://[A-Za-z0-9.-]+(?::\\d+)?(/v1/attachments/)");

    /**
     * Keys are lower-cased old ids, so lookups ignore case. Values are UUID.toString() output,
     * which is lowercase.
     */
    private final Map<String, String> ids = new HashMap<>();
    private String sourceAlias;
    private String targetAlias;

    void put(String oldId, UUID newId) {
        if (oldId == null || newId == null) return;
        // A later put for the same old id replaces the earlier mapping.
        ids.put(oldId.toLowerCase(Locale.ROOT), newId.toString());
    }

    UUID get(String oldId) {
        if (oldId == null) return null;
        String v = ids.get(oldId.toLowerCase(Locale.ROOT));
        return v == null ? null : UUID.fromString(v);
    }

    boolean has(String oldId) {
        return oldId != null && ids.containsKey(oldId.toLowerCase(Locale.ROOT));
    }

    void aliases(String source, String target) {
        this.sourceAlias = source;
        this.targetAlias = target;
    }

    /**
     * Turns absolute attachment URLs into root-relative ones, replaces the source alias
     * in page paths and replaces every known old id with its new id.
     */
    String rewrite(String text) {
        if (text == null || text.isEmpty()) return text;
        String out = ABSOLUTE_ATTACHMENT.matcher(text).replaceAll("$1");
        // Only alias segments followed by a known module segment are rewritten.
        if (sourceAlias != null && !sourceAlias.isBlank()
                && targetAlias != null && !targetAlias.isBlank()
                && !sourceAlias.equals(targetAlias)) {
            // Quoting keeps regex characters or '$' in either alias literal. E.g. "/old/pages/"
            // becomes "/new/pages/".
            out = out.replaceAll("/" + Pattern.quote(sourceAlias) + "/(pages|projects|cloud|forms|flow)/",
                    Matcher.quoteReplacement("/" + targetAlias + "/") + "$1/");
        }
        // Every UUID-shaped token is looked up. Unknown ones stay exactly as written, including
        // their case.
        Matcher m = UUID_RE.matcher(out);
        StringBuilder sb = new StringBuilder(out.length());
        while (m.find()) {
            String mapped = ids.get(m.group().toLowerCase(Locale.ROOT));
            m.appendReplacement(sb, Matcher.quoteReplacement(mapped != null ? mapped : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
