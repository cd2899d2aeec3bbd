package com.eldanix.channels;

import java.net.URI;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Search policy of a channel post: indexable, a canonical pointer to a page on one of our
 * own hosts, or hidden from search; optionally limited in time.
 */
public record ChannelSeo(String mode, String canonicalUrl, Date validUntil) {

    public static final String INDEX = "index";
    public static final String CANONICAL = "canonical";
    public static final String NOINDEX = "noindex";

    /** Hidden from search unless explicitly allowed. */
    public static final ChannelSeo DEFAULT = new ChannelSeo(NOINDEX, null, null);

    static final Set<String> MODES = Set.of(INDEX, CANONICAL, NOINDEX);

    /** Hosts a canonical URL may point to. */
    static final Set<String> CANONICAL_HOSTS =
            Set.of("docs-site.example", "notes-site.example", "app.docs-site.example", "app.notes-site.example");

    public static final class Invalid extends IllegalArgumentException {
        Invalid(String message) {
            super(message);
        }
    }

    /** Strict parse of a "seo" part — clients see the error, nothing fails silently. */
    @SuppressWarnings("unchecked")
    public static ChannelSeo parse(Object raw) {
        // An absent seo part means noindex.
        if (raw == null) return DEFAULT;
        if (!(raw instanceof Map)) throw new Invalid("seo must be an object");
        Map<String, Object> in = (Map<String, Object>) raw;
        // The mode is trimmed and lowercased, so " Index " is accepted as "index". A non-string
        // mode is rejected.
        String mode = in.get("mode") instanceof String m ? m.trim().toLowerCase(Locale.ROOT) : null;
        if (mode == null || !MODES.contains(mode)) {
            throw new Invalid("seo.mode: index, canonical or noindex");
        }
        // A blank URL counts as absent. A given URL is validated even outside canonical mode, then
        // dropped when the record is built.
        String url = in.get("canonical_url") instanceof String u && !u.isBlank() ? u.trim() : null;
        if (url != null) {
            url = normalized(url);
            if (url == null) throw new Invalid("seo.canonical_url: https on docs-site.example, notes-site.example or their app.* only");
        }
        if (CANONICAL.equals(mode) && url == null) {
            throw new Invalid("seo.canonical_url is required for canonical");
        }
        Date until = null;
        if (in.get("valid_until") != null) {
            until = ChannelService.parseDate(in.get("valid_until"));
            if (until == null) throw new Invalid("seo.valid_until: ISO date or instant");
        }
        return new ChannelSeo(mode, CANONICAL.equals(mode) ? url : null, until);
    }

    /** https on the allowlist → rebuilt absolute URL; anything else → null (illegal for canonical). */
    static String normalized(String url) {
        // Before URI parsing, reject anything over 500 chars, and any quote, angle bracket,
        // backslash, backtick, whitespace or control character.
        if (url.length() > 500 || url.chars().anyMatch(c ->
                c == '"' || c == '\'' || c == '<' || c == '>' || c == '\\' || c == '`'
                        || Character.isWhitespace(c) || c < 0x20)) return null;
        try {
            URI u = new URI(url);
            // Any explicit port is rejected, even :443, and so is user info.
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                    || u.getUserInfo() != null || u.getPort() != -1) return null;
            String host = u.getHost().toLowerCase(Locale.ROOT);
            if (!CANONICAL_HOSTS.contains(host)) return null;
            return new URI("https://" + host
                    + (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath())
                    + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery())
                    + (u.getRawFragment() == null ? "" : "#" + u.getRawFragment())).toASCIIString();
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean ourUrl(String url) {
        return url != null && normalized(url) != null;
    }

    /** The effective mode with valid_until applied: an expired indexable is a noindex. */
    public String effectiveMode(Date now) {
        // Expiry is strictly after validUntil: at that exact instant the stored mode still
        // applies.
        if (validUntil != null && now.after(validUntil)) return NOINDEX;
        return mode;
    }

    /** Whether the stored mode allows search (index or canonical); validity is not checked. */
    public boolean isPublic() {
        return INDEX.equals(mode) || CANONICAL.equals(mode);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mode", mode);
        if (canonicalUrl != null) m.put("canonical_url", canonicalUrl);
        if (validUntil != null) m.put("valid_until", validUntil.toInstant().toString());
        return m;
    }

    public String toJson() {
        return ChannelAction.toJson(toMap());
    }

    /** Reads a stored value — anything missing or invalid falls back to the safe default (noindex). */
    public static ChannelSeo fromJson(String json) {
        Map<String, Object> m = ChannelAction.fromJson(json);
        if (m == null) return DEFAULT;
        try {
            // Stored values go through the same strict parse as client input.
            return parse(m);
        } catch (Invalid e) {
            return DEFAULT;
        }
    }
}
