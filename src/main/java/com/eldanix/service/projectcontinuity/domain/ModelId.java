package com.eldanix.service.projectcontinuity.domain;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * An id a model handed back, read strictly: only a canonical UUID
 * (8-4-4-4-12 hex digits) counts, once surrounding blanks, quotes and
 * brackets are stripped. Anything else is refused with
 * {@link IllegalArgumentException}, so a made-up or truncated reference never
 * turns into some other row's id.
 */
public final class ModelId {

    private static final Pattern CANONICAL =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private ModelId() {
    }

    public static UUID parse(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("no id");
        }
        String s = raw.trim().replaceAll("^[\"'`\\[({<]+|[\"'`\\])}>]+$", "").trim().toLowerCase(Locale.ROOT);
        if (!CANONICAL.matcher(s).matches()) {
            throw new IllegalArgumentException("not an id: " + raw);
        }
        return UUID.fromString(s);
    }

    public static boolean isId(String raw) {
        try {
            parse(raw);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
