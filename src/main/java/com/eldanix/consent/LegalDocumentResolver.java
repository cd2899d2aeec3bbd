package com.eldanix.consent;

import com.eldanix.config.FrontendEnvConfigService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Resolves the wording in force for a consent type, in the language presented to the user, from the
 * frontend settings, and names it by its content.
 */
@Component
public class LegalDocumentResolver {

    private static final Logger log = LoggerFactory.getLogger(LegalDocumentResolver.class);

    /** Version recorded when no wording is served and no bundled edition exists. */
    public static final String VERSION_UNPUBLISHED = "unpublished";

    /** Version recorded when the wording could not be read from the settings. */
    public static final String VERSION_UNREADABLE = "unreadable";

    /** Language used when none is given. */
    public static final String DEFAULT_LANGUAGE = "en";

    /**
     * An ObjectProvider lets this bean work when no FrontendEnvConfigService is present; lookups
     * then report no wording.
     */
    private final ObjectProvider<FrontendEnvConfigService> configProvider;

    /**
     * Result of a wording lookup: the text, if any, and whether the settings could be read at all.
     * {@link #absent()} means no wording is registered; {@link #unreadable()} means the read failed.
     */
    public record Wording(String text, boolean readable) {
        public static Wording absent() {
            return new Wording(null, true);
        }

        public static Wording of(String text) {
            return new Wording(text, true);
        }

        public static Wording unreadable() {
            return new Wording(null, false);
        }
    }

    public LegalDocumentResolver(ObjectProvider<FrontendEnvConfigService> configProvider) {
        this.configProvider = configProvider;
    }

    /** Canonicalises a presentation language to the key the settings store by. */
    public static String normalizeLanguage(String lang) {
        if (lang == null || lang.isBlank()) {
            return DEFAULT_LANGUAGE;
        }
        // Only the primary subtag is kept, so "en-US" and "EN_gb" both become "en".
        return lang.trim().split("[-_]")[0].toLowerCase(Locale.ROOT);
    }

    /** The key in the admin config's {@code legal} section that holds the wording, or {@code null} when none exists. */
    private static String contentKey(ConsentType type) {
        return switch (type) {
            case USER_AGREEMENT -> "userAgreementContent";
            case PERSONAL_DATA -> "personalDataConsentContent";
            case MARKETING -> "marketingConsentContent";
            // The meeting types have no wording in the settings.
            case MEETING_RECORDING, MEETING_VOICEPRINT -> null;
        };
    }

    /**
     * The registered wording for one consent type and language, or {@link Wording#absent()} when none
     * exists.
     *
     * <p>A fault while reading the settings is logged and returned as {@link Wording#unreadable()}
     * rather than thrown.
     */
    public Wording wordingOf(ConsentType type, String lang) {
        FrontendEnvConfigService config = configProvider.getIfAvailable();
        // A missing settings bean counts as absent, not unreadable.
        if (config == null) {
            return Wording.absent();
        }
        try {
            // The expected shape is legal → content key → language → text. Any level that is
            // missing or of another type counts as absent.
            Object legal = config.getAdminConfig().get("legal");
            if (!(legal instanceof Map<?, ?> legalMap)) {
                return Wording.absent();
            }
            String key = contentKey(type);
            if (key == null) {
                return Wording.absent();
            }
            Object byLang = legalMap.get(key);
            if (!(byLang instanceof Map<?, ?> langMap)) {
                return Wording.absent();
            }
            // This is an exact match on the normalised language only, with no fallback to
            // DEFAULT_LANGUAGE when that language has no wording.
            Object text = langMap.get(normalizeLanguage(lang));
            // Blank text counts as absent, so it is never hashed.
            if (!(text instanceof String s) || s.isBlank()) {
                return Wording.absent();
            }
            return Wording.of(s);
        } catch (Exception e) {
            log.warn("Could not read the wording of {}: {}", type, e.toString());
            return Wording.unreadable();
        }
    }

    /**
     * The registered wording for one consent type and language, or {@code null} when none exists or it
     * could not be read. Callers that need to tell those apart use {@link #wordingOf} instead.
     */
    public String contentOf(ConsentType type, String lang) {
        return wordingOf(type, lang).text();
    }

    /**
     * The version string recorded against a consent row: {@code sha256:<hash>} of the served wording;
     * otherwise {@code builtin:<edition>} when a bundled edition is given, else
     * {@value #VERSION_UNPUBLISHED}; {@value #VERSION_UNREADABLE} when the settings could not be read.
     *
     * @param bundledEdition the bundled edition shipped for this type, or {@code null}
     */
    public String versionOfWording(Wording wording, String bundledEdition) {
        // Unreadable is checked first so it never falls back to the bundled edition or to
        // unpublished.
        if (!wording.readable()) {
            return VERSION_UNREADABLE;
        }
        if (wording.text() != null) {
            // Any change to the text, even in whitespace, gives a new version. The result is 39
            // characters long, within the 64 that ConsentService keeps.
            return "sha256:" + sha256(wording.text());
        }
        // For example, edition " 1.0 " gives "builtin:1.0", while a null or blank edition gives
        // "unpublished".
        return bundledEdition == null || bundledEdition.isBlank()
                ? VERSION_UNPUBLISHED
                : "builtin:" + bundledEdition.trim();
    }

    /** {@link #versionOfWording(Wording, String)} for the wording currently served. */
    public String versionOf(ConsentType type, String lang, String bundledEdition) {
        return versionOfWording(wordingOf(type, lang), bundledEdition);
    }

    /** The first 32 lowercase hex digits of the SHA-256 of the UTF-8 text. */
    static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // Each of the 32 digest bytes becomes two lowercase hex digits, high nibble first.
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            // This keeps 32 of the 64 digits, which cover the first 16 bytes of the digest.
            return hex.substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("SHA-256 is required to version consent documents", e);
        }
    }
}
