package com.eldanix.consent;

import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Records what a user agreed to and when, together with the document version and language in force at
 * the moment of the decision.
 */
@Service
public class ConsentService {

    private static final Logger log = LoggerFactory.getLogger(ConsentService.class);

    /**
     * Longer values are cut, not rejected; for example, a builtin:<edition> version over 64
     * characters loses its tail.
     */
    private static final int IP_MAX_LENGTH = 64;
        private static final int USER_AGENT_MAX_LENGTH = 512;
    private static final int VERSION_MAX_LENGTH = 64;

    private final UserConsentRepository repository;
    private final ConsentDocumentRepository documentRepository;
    private final ConsentDocumentArchivist archivist;
    private final LegalDocumentResolver documents;
    private final String userAgreementVersion;
    private final String personalDataVersion;
    private final String marketingVersion;
    private final boolean allowMissingOnRegister;

    public ConsentService(UserConsentRepository repository, ConsentDocumentRepository documentRepository,
                          ConsentDocumentArchivist archivist, LegalDocumentResolver documents,
                          @Value("${app.consent.version.user-agreement:1.0}") String userAgreementVersion,
                          @Value("${app.consent.version.personal-data:1.0}") String personalDataVersion,
                          @Value("${app.consent.version.marketing:1.0}") String marketingVersion,
                          @Value("${app.consent.allow-missing-on-register:true}")
                          boolean allowMissingOnRegister) {
        this.repository = repository;
        this.documentRepository = documentRepository;
        this.archivist = archivist;
        this.documents = documents;
        this.userAgreementVersion = userAgreementVersion;
        this.personalDataVersion = personalDataVersion;
        this.marketingVersion = marketingVersion;
        this.allowMissingOnRegister = allowMissingOnRegister;
    }

    /**
     * Parses and validates the registration consent flags.
     *
     * @return the accepted set to persist, or {@link Optional#empty()} when the request carries no flags
     *         and {@code app.consent.allow-missing-on-register} allows registering without them
     * @throws ConsentInvalidException  on an unknown type
     * @throws ConsentRequiredException on a missing mandatory type
     */
    public Optional<EnumSet<ConsentType>> resolveRegistrationConsents(List<String> rawValues) {
        // A missing field (null) is treated differently from an empty list. An empty list reaches
        // the mandatory check below and fails there.
        if (rawValues == null) {
            if (allowMissingOnRegister) {
                log.warn("Registration request carries no acceptedConsents field; accepted only because "
                        + "app.consent.allow-missing-on-register=true — the account is recorded as "
                        + "registered without consent");
                return Optional.empty();
            }
            throw new ConsentRequiredException(ConsentType.mandatoryTypes());
        }
        EnumSet<ConsentType> accepted = EnumSet.noneOf(ConsentType.class);
        // An unknown or null entry fails the whole request before any mandatory check. Duplicates
        // collapse in the set.
        for (String raw : rawValues) {
            accepted.add(ConsentType.parse(raw));
        }
        List<ConsentType> missing = new java.util.ArrayList<>();
        for (ConsentType type : ConsentType.mandatoryTypes()) {
            if (!accepted.contains(type)) {
                missing.add(type);
            }
        }
        if (!missing.isEmpty()) {
            throw new ConsentRequiredException(missing);
        }
        // The set may hold types not asked for at registration, such as MEETING_RECORDING. write
        // records only registration types, so those are dropped.
        return Optional.of(accepted);
    }

    /**
     * Persists the user's answer to every consent type listed on the registration form
     * ({@link ConsentType#registrationTypes()}) — accepted ones and rejected ones alike, so a refusal
     * of marketing is recorded exactly like a grant.
     */
    public List<UserConsent> recordRegistrationConsents(UUID userId, EnumSet<ConsentType> accepted,
                                                        String lang, HttpServletRequest request) {
        return write(userId, accepted, lang, request, "REGISTRATION");
    }

    /** Records every registration type as not accepted, for a client that sent no consent flags. */
    public List<UserConsent> recordLegacyClientRegistration(UUID userId, String lang,
                                                            HttpServletRequest request) {
        return write(userId, EnumSet.noneOf(ConsentType.class), lang, request,
                "REGISTRATION_LEGACY_CLIENT");
    }

    /**
     * Registration via a social login: every registration type is recorded as not accepted, under
     * source {@code REGISTRATION_SOCIAL}.
     */
    public List<UserConsent> recordSocialRegistration(UUID userId, String lang,
                                                       HttpServletRequest request) {
        return write(userId, EnumSet.noneOf(ConsentType.class), lang, request,
                "REGISTRATION_SOCIAL");
    }

    /**
     * Records a marketing withdrawal made through the unsubscribe link.
     *
     * @return the new row, or {@link Optional#empty()} when marketing was already disallowed
     */
    public Optional<UserConsent> recordMarketingOptOut(UUID userId, String lang,
                                                       HttpServletRequest request) {
        // A repeat click adds no duplicate row.
        if (!marketingAllowed(userId)) {
            return Optional.empty();
        }
        // Only MARKETING is written, with an empty accepted set, so exactly one refusal row
        // results and findFirst returns it.
        List<UserConsent> rows = write(userId, EnumSet.noneOf(ConsentType.class), lang, request,
                "UNSUBSCRIBE_LINK", EnumSet.of(ConsentType.MARKETING));
        return rows.stream().findFirst();
    }

    /**
     * Whether marketing may currently be addressed to the user; the newest marketing row decides.
     *
     * <p>No marketing row at all counts as allowed, and so does a refusal whose source is neither
     * registration nor the unsubscribe link.
     */
    public boolean marketingAllowed(UUID userId) {
        List<UserConsent> rows = repository
                .findByUserIdAndConsentTypeOrderByRecordedAtDesc(userId, ConsentType.MARKETING);
        if (rows.isEmpty()) {
            return true;
        }
        UserConsent latest = rows.get(0);
        if (latest.isAccepted()) {
            return true;
        }
        // Of the sources written in this class, a refusal under REGISTRATION_SOCIAL or
        // REGISTRATION_LEGACY_CLIENT leaves marketing allowed.
        return !"REGISTRATION".equals(latest.getSource())
                && !"UNSUBSCRIBE_LINK".equals(latest.getSource());
    }

    private List<UserConsent> write(UUID userId, EnumSet<ConsentType> accepted, String lang,
                                    HttpServletRequest request, String source) {
        return write(userId, accepted, lang, request, source, ConsentType.registrationTypes());
    }

    private List<UserConsent> write(UUID userId, EnumSet<ConsentType> accepted, String lang,
                                    HttpServletRequest request, String source, EnumSet<ConsentType> types) {
        // One timestamp covers the whole call, so the rows of one decision share recordedAt.
        Date recordedAt = new Date();
        // The language is resolved once and used both for the wording lookup and on every row, so
        // the recorded version matches the text looked up.
        String language = resolveLanguage(lang, request);
        String ipAddress = truncate(ClientIpResolver.resolve(request), IP_MAX_LENGTH);
        // With no request the user agent is null, and a blank header is also stored as null by
        // truncate.
        String userAgent = truncate(request == null ? null : request.getHeader("User-Agent"),
                USER_AGENT_MAX_LENGTH);
        List<UserConsent> rows = new java.util.ArrayList<>();
        for (ConsentType type : types) {
            LegalDocumentResolver.Wording wording = documents.wordingOf(type, language);
            // The version comes from the same Wording that is archived, so the row and its
            // snapshot share a key even if the settings change meanwhile.
            String version = truncate(
                    documents.versionOfWording(wording,
                            type.hasBundledText() ? bundledEdition(type) : null),
                    VERSION_MAX_LENGTH);
            // Snapshot the wording before the consent row is written; best-effort, a failed snapshot
            // does not stop the consent from being recorded.
            archive(type, language, version, wording.text());
            UserConsent row = new UserConsent();
            row.setUserId(userId);
            row.setConsentType(type);
            row.setAccepted(accepted.contains(type));
            row.setDocumentVersion(version);
            row.setDocumentLanguage(language);
            row.setSource(source);
            row.setIpAddress(ipAddress);
            row.setUserAgent(userAgent);
            row.setRecordedAt(recordedAt);
            rows.add(row);
        }
        // Each snapshot was committed in its own transaction before this save, so snapshots
        // persist even if saving the consent rows fails.
        return repository.saveAll(rows);
    }

    private void archive(ConsentType type, String language, String version, String content) {
        try {
            archivist.capture(type, language, version, content);
        } catch (ConsentDocumentArchivist.ArchiveFailed ignored) {
            // The bean logs the cause; the flag stays recorded without its snapshot.
            log.warn("Consent for {} recorded without a wording snapshot ({})", type, version);
        }
    }

    private static String resolveLanguage(String lang, HttpServletRequest request) {
        // The order is explicit lang, then the request locale, then DEFAULT_LANGUAGE. The servlet
        // API falls back to the server's default locale when no Accept-Language header is sent.
        if (lang != null && !lang.isBlank()) {
            return LegalDocumentResolver.normalizeLanguage(lang);
        }
        if (request != null && request.getLocale() != null) {
            return LegalDocumentResolver.normalizeLanguage(request.getLocale().getLanguage());
        }
        return LegalDocumentResolver.DEFAULT_LANGUAGE;
    }

    /** The user's full consent journal, oldest first. */
    public List<UserConsent> historyFor(UUID userId) {
        return repository.findByUserIdOrderByRecordedAtAsc(userId);
    }

    /** The archived wording behind one consent row, when one was snapshotted. */
    public Optional<ConsentDocument> documentBehind(UserConsent consent) {
        // A row without a language or version cannot match a snapshot key, so the lookup is
        // skipped.
        if (consent.getDocumentLanguage() == null || consent.getDocumentVersion() == null) {
            return Optional.empty();
        }
        return documentRepository.findByConsentTypeAndLanguageAndVersion(
                consent.getConsentType(), consent.getDocumentLanguage(), consent.getDocumentVersion());
    }

    /** The version that would be recorded for one consent type and language. */
    public String documentVersion(ConsentType type, String lang) {
        // Unlike write, a null or blank lang goes straight to DEFAULT_LANGUAGE, with no request
        // locale to fall back on.
        String language = LegalDocumentResolver.normalizeLanguage(lang);
        return truncate(
                documents.versionOf(type, language,
                        type.hasBundledText() ? bundledEdition(type) : null),
                VERSION_MAX_LENGTH);
    }

    /** The configured edition of a type's bundled document; {@code null} for the meeting types. */
    private String bundledEdition(ConsentType type) {
        // This switch expression over the enum has no default, so adding a ConsentType fails to
        // compile until it is handled here.
        return switch (type) {
            case USER_AGREEMENT -> userAgreementVersion;
            case PERSONAL_DATA -> personalDataVersion;
            case MARKETING -> marketingVersion;
            case MEETING_RECORDING, MEETING_VOICEPRINT -> null;
        };
    }

    private static String truncate(String value, int max) {
        if (value == null) {
            return null;
        }
        // The value is trimmed first and blank maps to null, so "  " is stored as null; for
        // example, a 70-character version keeps its first 64.
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }
}
