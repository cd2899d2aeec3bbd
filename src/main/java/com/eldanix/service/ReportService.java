/*
 * Validates a user report against a page, attachment or folder and stores it as a new RECEIVED
 * report in one transaction. createReport trims and checks the target type and id. It then
 * confirms the target exists through targetExists, which dispatches to the page, attachment or
 * folder repository. Only reason OTHER adds email and description rules, checked before the entity
 * is built and saved.
 */
package com.eldanix.service;

import com.eldanix.model.Report;
import com.eldanix.model.ReportReason;
import com.eldanix.model.ReportStatus;
import com.eldanix.payload.request.CreateReportRequest;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.repository.FolderRepository;
import com.eldanix.repository.PageRepository;
import com.eldanix.repository.ReportRepository;

import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ReportService {

    /**
     * Inclusive bounds on the trimmed description length, applied only when the reason is OTHER.
     */
    private static final int OTHER_MIN_LEN = 10;
    private static final int OTHER_MAX_LEN = 2000;

    private static final String TARGET_PAGE = "page";
    private static final String TARGET_ATTACHMENT = "attachment";
    private static final String TARGET_FOLDER = "folder";

    /**
     * Keys are lower-case; incoming types are lower-cased with Locale.ROOT before lookup, so
     * "Page" or " FOLDER " are accepted.
     */
    private static final Set<String> SUPPORTED_TARGET_TYPES =
            Set.of(TARGET_PAGE, TARGET_ATTACHMENT, TARGET_FOLDER);

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

    private final ReportRepository reportRepository;
    private final PageRepository pageRepository;
    private final AttachmentRepository attachmentRepository;
    private final FolderRepository folderRepository;

    @Transactional
    public Report createReport(CreateReportRequest req, String ip, String userAgent, UUID createdByUserId) {
        // Blank strings become null, so a whitespace-only type or id fails the same checks as a
        // missing one.
        String targetType = normalize(req.getTargetType());
        String targetId = normalize(req.getTargetId());

        if (targetType == null || !SUPPORTED_TARGET_TYPES.contains(targetType.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException("Unsupported targetType: " + targetType);
        }
        if (targetId == null) {
            throw new IllegalArgumentException("targetId is required");
        }
        // Existence is checked before the reason, so an unknown target ends in
        // NoSuchElementException even when the reason is also missing.
        if (!targetExists(targetType.toLowerCase(Locale.ROOT), targetId)) {
            throw new NoSuchElementException("Target not found");
        }

        ReportReason reason = req.getReason();
        if (reason == null) {
            throw new IllegalArgumentException("reason is required");
        }

        // For any reason other than OTHER both stay null, so an email or description sent with
        // those reasons is dropped.
        String reporterEmail = null;
        String description = null;

        if (reason == ReportReason.OTHER) {
            reporterEmail = normalize(req.getReporterEmail());
            description = normalize(req.getDescription());

            if (reporterEmail == null || !EMAIL_PATTERN.matcher(reporterEmail).matches()) {
                throw new IllegalArgumentException("reporterEmail is required and must be a valid email when reason=OTHER");
            }
            if (description == null) {
                throw new IllegalArgumentException("description is required when reason=OTHER");
            }
            // Length is taken after trimming, in UTF-16 chars: "too short" (9) is rejected, a
            // 10-char text is kept, and 2001 chars are rejected.
            int len = description.length();
            if (len < OTHER_MIN_LEN || len > OTHER_MAX_LEN) {
                throw new IllegalArgumentException(
                        "description length must be " + OTHER_MIN_LEN + "–" + OTHER_MAX_LEN + " characters when reason=OTHER");
            }
        }

        // The stored type is the lower-cased form, but the id keeps its case, so a page shortUrl
        // is saved as sent; the user agent is trimmed and capped at 512 chars.
        Report report = Report.builder()
                .targetType(targetType.toLowerCase(Locale.ROOT))
                .targetId(targetId)
                .reason(reason)
                .reporterEmail(reporterEmail)
                .description(description)
                .ip(ip)
                .userAgent(trimToMax(userAgent, 512))
                .createdByUserId(createdByUserId)
                .status(ReportStatus.RECEIVED)
                .build();

        return reportRepository.save(report);
    }

    /**
     * The switch only ever receives lower-cased types.
     */
    private boolean targetExists(String targetType, String targetId) {
        // Page may be identified by shortUrl OR UUID. Non-Page ids are UUID only.
        return switch (targetType) {
            case TARGET_PAGE -> pageExists(targetId);
            case TARGET_ATTACHMENT -> existsByUuid(targetId, attachmentRepository::existsById);
            case TARGET_FOLDER -> existsByUuid(targetId, folderRepository::existsById);
            default -> pageExists(targetId);
        };
    }

    /**
     * Turns a malformed id into false instead of a parse error, so a bad id ends in the same
     * not-found result as an absent row.
     */
    private boolean existsByUuid(String targetId, Predicate<UUID> exists) {
        try {
            return exists.test(UUID.fromString(targetId));
        } catch (IllegalArgumentException notAUuid) {
            return false;
        }
    }

    /**
     * Tries UUID first, and any string UUID.fromString rejects is looked up as a short URL; a
     * short URL that happens to parse as a UUID is only checked against page ids.
     */
    private boolean pageExists(String targetId) {
        try {
            UUID uuid = UUID.fromString(targetId);
            return pageRepository.existsById(uuid);
        } catch (IllegalArgumentException ignore) {
            // Not a UUID, treat as shortUrl
            return pageRepository.findByShortUrl(targetId).isPresent();
        }
    }

    private String normalize(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * Trims first, then keeps the first maxLen chars: a 600-char agent is cut to 512, and null
     * stays null.
     */
    private String trimToMax(String s, int maxLen) {
        if (s == null) return null;
        String t = s.trim();
        if (t.length() <= maxLen) return t;
        return t.substring(0, maxLen);
    }
}
