package com.eldanix.guesttemplates;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.service.AttachmentService;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves {@code u-<attachmentId>} slugs into {@link GuestTemplateCatalog.Template}s. An attachment
 * qualifies when it is not deleted, has a supported extension, fits the size cap and is publicly
 * viewable without further access methods. Results are cached briefly.
 */
@Component
@Profile("server")
public class PublishedOwnerFiles implements OwnerFileTemplates {

    private static final Logger log = LoggerFactory.getLogger(PublishedOwnerFiles.class);

    /** Lifetime of a cached resolution, so visibility changes take effect soon. */
    static final java.time.Duration TTL = java.time.Duration.ofSeconds(30);

    static final java.util.Set<String> EXTENSIONS = java.util.Set.of("docx", "xlsx", "xlsm", "pptx");

    private final AttachmentService attachments;

    private final long maxBytes;

    private final java.util.function.Function<java.util.UUID, String> ownerLang;

    /** owner id → existing affiliate code; empty unless wired. */
    private java.util.function.Function<java.util.UUID, java.util.Optional<String>> authorCode = id -> Optional.empty();

    /** Bounded by total content size, not entry count. */
    private final com.github.benmanes.caffeine.cache.Cache<String, Optional<GuestTemplateCatalog.Template>> cache;

    public PublishedOwnerFiles(AttachmentService attachments, long maxBytes) {
        // Without a user lookup the owner language is always unknown, so templates carry an empty
        // language.
        this(attachments, maxBytes, id -> null);
    }

    /**
     * The live wiring: the owner's UI language from the user record and the owner's existing
     * affiliate code ({@link AffiliateService#existingCode}), when the affiliate service is available.
     */
    @Autowired
    public PublishedOwnerFiles(AttachmentService attachments,
                               @Value("${layers.guest-draft.max-bytes:20971520}") long maxBytes,
                               com.eldanix.repository.UserRepository users,
                               org.springframework.beans.factory.ObjectProvider<AffiliateService> affiliates) {
        this(attachments, maxBytes, id -> users.findById(id).map(com.eldanix.model.User::getLang).orElse(null));
        this.authorCode = id -> {
            AffiliateService a = affiliates.getIfAvailable();
            return a == null ? Optional.empty() : a.existingCode(id);
        };
    }

    /** Replaces the author-code lookup; null resets it to none. */
    void setAuthorCode(java.util.function.Function<java.util.UUID, java.util.Optional<String>> authorCode) {
        this.authorCode = authorCode == null ? id -> Optional.empty() : authorCode;
    }

    private String authorFrom(java.util.UUID ownerId) {
        if (ownerId == null) {
            return "";
        }
        try {
            return authorCode.apply(ownerId).map(com.eldanix.affiliate.AffiliateService::creatorFrom).orElse("");
        } catch (RuntimeException e) {
            return ""; // a failed author lookup must not take the preview down
        }
    }

    /** Takes the owner-language lookup directly. */
    PublishedOwnerFiles(AttachmentService attachments, long maxBytes,
                        java.util.function.Function<java.util.UUID, String> ownerLang) {
        this.attachments = attachments;
        this.maxBytes = maxBytes;
        this.ownerLang = ownerLang;
        // Each entry weighs 1 KiB plus its content length, empty results included; at the default
        // cap of 20971520 bytes a full-size file weighs 20,972,544, so about 12 fit in 256 MiB.
        this.cache = com.github.benmanes.caffeine.cache.Caffeine.newBuilder()
                .expireAfterWrite(TTL)
                .maximumWeight(256L * 1024 * 1024)
                .weigher((String k, java.util.Optional<GuestTemplateCatalog.Template> v) ->
                        1024 + v.map(t -> t.bytes().length).orElse(0))
                .build();
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<GuestTemplateCatalog.Template> find(String slug) {
        if (!OwnerFileTemplates.isOwnerSlug(slug)) {
            return Optional.empty();
        }
        // Misses, "not found" results included, are cached for TTL, so a file turning public or
        // private shows the change within 30 seconds. load never throws or returns null, so the
        // cached value is always an Optional.
        return cache.get(slug, this::load);
    }

    static String extension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // "Report.DOCX" gives "docx"; a name with no dot gives "".
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** @return the owner's UI language, or null when unknown or the lookup fails. */
    private String owner(java.util.UUID ownerId) {
        if (ownerId == null) {
            return null;
        }
        try {
            return ownerLang.apply(ownerId);
        } catch (RuntimeException e) {
            return null; // owner read must never take a preview down
        }
    }

    private Optional<GuestTemplateCatalog.Template> load(String slug) {
        try {
            // find() has already matched SLUG, so the text after the prefix is a valid UUID.
            java.util.UUID id = java.util.UUID.fromString(slug.substring(PREFIX.length()));
            Optional<com.eldanix.model.Attachment> found = attachments.findAttachmentById(id);
            if (found.isEmpty() || found.get().isDeleted()) {
                return Optional.empty();
            }
            com.eldanix.model.Attachment att = found.get();
            // Falls back to the stored file name when the original name is missing or blank; if
            // both are null, extension() gives "" and the file is rejected below.
            String name = att.getOriginalFileName() != null && !att.getOriginalFileName().isBlank()
                    ? att.getOriginalFileName() : att.getFileName();
            String ext = extension(name);
            if (!EXTENSIONS.contains(ext)) {
                return Optional.empty();
            }
            // The recorded size is checked first so oversized files are turned away without
            // loading content; the loaded length is checked again below.
            if (att.getFileSize() > maxBytes) {
                return Optional.empty();
            }

            // Must be publicly viewable right now, with no extra access methods required.
            AttachmentService.AttachmentPublicAccess access = attachments.resolvePublicAccess(att);
            // Any required access method makes the file ineligible even when it is otherwise
            // publicly viewable.
            if (!access.publiclyViewable() || !access.requiredMethods().isEmpty()) {
                return Optional.empty();
            }

            Optional<byte[]> bytes = attachments.loadAttachmentContent(id);
            if (bytes.isEmpty() || bytes.get().length == 0 || bytes.get().length > maxBytes) {
                return Optional.empty();
            }

            // ext is a supported, non-empty extension found after the last dot, so this cuts
            // ".ext": "Q3 plan.xlsx" gives "Q3 plan".
            String title = name.substring(0, name.length() - ext.length() - 1).trim();
            if (title.isEmpty()) {
                title = "Document";
            }
            // SHA-256 of the content.
            String sha = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes.get()));
            // Guest preview uses the owner's UI language.
            String lang = OwnerFileTemplates.knownLang(owner(att.getOwnerId()));
            return Optional.of(new GuestTemplateCatalog.Template(
                    slug, ext, title, lang == null ? "" : lang, slug, authorFrom(att.getOwnerId()),
                    null, bytes.get(), sha));
        } catch (Exception e) {
            // Also catches the checked NoSuchAlgorithmException; failures log at debug and are
            // cached as empty like any other miss.
            log.debug("owner file {} unavailable: {}", slug, e.toString());
            return Optional.empty();
        }
    }
}
