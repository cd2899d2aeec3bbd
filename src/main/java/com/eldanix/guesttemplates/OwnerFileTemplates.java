package com.eldanix.guesttemplates;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Resolves an owner's own file, addressed by the slug {@code u-<attachmentId>}, into a guest
 * template.
 */
public interface OwnerFileTemplates {

    String PREFIX = "u-";

    /**
     * Only lower-case hex is accepted, so an upper-case UUID slug is rejected before any lookup.
     */
    Pattern SLUG = Pattern.compile(
            "^u-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    static boolean isOwnerSlug(String slug) {
        return slug != null && SLUG.matcher(slug).matches();
    }

    /** The 11 UI locales the guest pages render. */
    Set<String> PAGE_LANGS = Set.of("en", "ru", "es", "pt", "vi", "id", "hi", "de", "nl", "fr", "it");

    /** A recognized UI locale from a BCP-47-ish tag ({@code ru-RU} → {@code ru}), else null. */
    static String knownLang(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Only the primary subtag counts: "pt_BR" and " RU-ru" give "pt" and "ru"; "zh-CN" or "*"
        // give null.
        String lang = raw.trim().split("[-_]")[0].toLowerCase(Locale.ROOT);
        return PAGE_LANGS.contains(lang) ? lang : null;
    }

    /**
     * The language a guest page is rendered in: the owner's language when it is a recognized locale,
     * else the first Accept-Language range (in priority order) that is a recognized locale with a
     * positive weight, else English.
     */
    static String guestLang(String ownerLang, String acceptLanguage) {
        String own = knownLang(ownerLang);
        if (own != null) {
            return own;
        }
        if (acceptLanguage == null || acceptLanguage.isBlank()) {
            return "en";
        }
        try {
            // parse returns ranges in descending weight order and throws IllegalArgumentException
            // on a malformed header.
            for (Locale.LanguageRange range : Locale.LanguageRange.parse(acceptLanguage)) {
                String lang = knownLang(range.getRange());
                // A weight of 0 marks a language as not acceptable, so it is skipped.
                if (lang != null && range.getWeight() > 0) {
                    return lang;
                }
            }
        } catch (IllegalArgumentException ignored) {
            // Malformed header → neutral default below.
        }
        return "en";
    }

    /** Resolve an {@code u-} slug into a serveable template, or empty. */
    Optional<GuestTemplateCatalog.Template> find(String slug);
}
