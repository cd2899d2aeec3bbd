package com.eldanix.livekit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves chat-template placeholders ({@code {{name}}}, {@code {name}},
 * optionally preceded by an attribution word such as "от"/"from").
 *
 * <p>When the message embeds an author name the placeholder is replaced by
 * that name; otherwise the attribution fragment is stripped entirely so the
 * result contains no leftover template syntax.
 */
public final class ChatMessagePlaceholders {

    private ChatMessagePlaceholders() {
    }

    private static final String KEY =
        "(?:name|author|authorName|author_name|userName|user_name|sender|senderName|from)";

    /**
     * Whitespace inside the braces is allowed and keys match case-insensitively, so "{{ name }}"
     * and "{Author}" both match.
     */
    private static final String PLACEHOLDER =
        "(?:\\{\\{\\s*" + KEY + "\\s*\\}\\}|\\{\\s*" + KEY + "\\s*\\})";

    /** Case-insensitive, Unicode-aware matching. */
    private static final int FLAGS =
        Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS;

    private static final Pattern PLACEHOLDER_PATTERN =
        Pattern.compile(PLACEHOLDER, FLAGS);

    /** Optional attribution word (not preceded by a letter), optional separator,
     * then the placeholder. The placeholder is always brace-bounded, so a bare
     * common word is never swallowed without its braces. */
    private static final Pattern ATTRIBUTION_PATTERN =
        Pattern.compile(
            "(?:\\s*(?<![\\p{L}])(?:от|from|de|por|by))?\\s*[:\\-–—]?\\s*" + PLACEHOLDER,
            FLAGS);

    /** Trailing separators/whitespace left dangling after stripping the placeholder,
     * e.g. a broadcast like "🎉 {name}". Does not touch emoji or text. */
    private static final Pattern TRAILING_SEPARATORS =
        Pattern.compile("[\\s:,·\\-–—]+$", FLAGS);

    /**
     * A real author name embedded verbatim in a payload value (see
     * {@link #embeddedAuthor}).
     */
    private static final Pattern EMBEDDED_AUTHOR =
        Pattern.compile(
            "\"(?:authorName|author_name|authorDisplayName|senderName)\"\\s*:\\s*\"([^\"]+)\"",
            FLAGS);

    /**
     * Returns {@code message} with any unresolved chat placeholder replaced
     * or removed. {@code null}/blank or placeholder-free input is returned
     * unchanged.
     */
    public static String resolve(String message) {
        // Every placeholder form contains '{', so this cheap check avoids running the regex for
        // most messages.
        if (message == null || message.indexOf('{') < 0) {
            return message;
        }
        // Braces that do not form a recognised placeholder, such as plain JSON, leave the message
        // unchanged.
        if (!PLACEHOLDER_PATTERN.matcher(message).find()) {
            return message;
        }

        String author = embeddedAuthor(message);
        if (author != null) {
            // quoteReplacement is required here. Without it, replaceAll would read a "$" or "\" in
            // the name as a group reference or an escape.
            return PLACEHOLDER_PATTERN.matcher(message)
                .replaceAll(Matcher.quoteReplacement(author));
        }

        // No known author: drop the attribution fragment ("от {name}", "from {name}"),
        // then remove any orphan placeholder left behind, then any dangling
        // separator (e.g. "🎉 {name}" -> "🎉") so the result carries no template
        // syntax and no dangling decoration.
        String withoutAttribution = ATTRIBUTION_PATTERN.matcher(message).replaceAll("");
        String withoutOrphans = PLACEHOLDER_PATTERN.matcher(withoutAttribution).replaceAll("");
        // With no author, "Invite from {name}" becomes "Invite", and "🎉 {name}" becomes "🎉" once
        // the trailing space is trimmed.
        return TRAILING_SEPARATORS.matcher(withoutOrphans).replaceAll("");
    }

    /**
     * Returns the real (non-placeholder) author name embedded in a payload
     * (e.g. {@code "authorName":"Sam"}), or {@code null} if none is present.
     */
    static String embeddedAuthor(String message) {
        Matcher embedded = EMBEDDED_AUTHOR.matcher(message);
        while (embedded.find()) {
            String name = embedded.group(1).trim();
            // A value that is itself a template, such as "authorName":"{{name}}", is skipped, and
            // the search moves on to the next matching key.
            if (!name.isEmpty() && !PLACEHOLDER_PATTERN.matcher(name).find()) {
                return name;
            }
        }
        return null;
    }
}
