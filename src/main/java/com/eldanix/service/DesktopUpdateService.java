/*
 * Stores desktop release records and client update events, and answers update checks from them.
 * upsertRelease validates and normalizes a request, updates the row matching the
 * channel/platform/arch/version key or creates one, and when the result is active it deactivates
 * the lane's other active releases. latestRelease takes the newest active release of a lane by
 * published time, then creation time, and compares its version with the client's via
 * ParsedVersion. recordEvent validates and stores one event, and the two list methods clamp their
 * page sizes. Every normalizer signals bad input with IllegalArgumentException before any
 * repository call is made.
 */
package com.eldanix.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.dto.desktopupdate.DesktopReleaseResponse;
import com.eldanix.dto.desktopupdate.DesktopReleaseUpsertRequest;
import com.eldanix.dto.desktopupdate.DesktopUpdateEventCreateRequest;
import com.eldanix.dto.desktopupdate.DesktopUpdateEventResponse;
import com.eldanix.dto.desktopupdate.DesktopUpdateManifestResponse;
import com.eldanix.model.DesktopRelease;
import com.eldanix.model.DesktopUpdateEvent;
import com.eldanix.repository.DesktopReleaseRepository;
import com.eldanix.repository.DesktopUpdateEventRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class DesktopUpdateService {

    /**
     * Longer event messages are cut to this length by normalizeMessage, not rejected.
     */
    private static final int MAX_MESSAGE_LEN = 4000;
    /**
     * Cap shared by release download URLs and event server URLs.
     */
    private static final int MAX_URL_LEN = 1024;
    /**
     * Cap for every version-like string: release version, minimum versions and the event versions.
     */
    private static final int MAX_VERSION_LEN = 128;
    /**
     * Upper bound on listReleases page size after the default of 20 is applied.
     */
    private static final int MAX_RELEASES_LIMIT = 100;
    /**
     * Upper bound on listEvents page size after the default of 50 is applied.
     */
    private static final int MAX_EVENTS_LIMIT = 200;

    private final DesktopReleaseRepository desktopReleaseRepository;
    private final DesktopUpdateEventRepository desktopUpdateEventRepository;
    /**
     * Used only by serializeDetails to turn event details into a JSON string.
     */
    private final ObjectMapper objectMapper;

    /**
     * Channel, platform, arch and version form the identity key, so a repeat upsert with the same
     * key overwrites that row in place. All required-field checks run before the lookup, so
     * invalid input leaves the store untouched.
     */
    @Transactional
    public DesktopReleaseResponse upsertRelease(DesktopReleaseUpsertRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is required");
        }

        String channel = normalizeChannel(request.getChannel());
        String platform = normalizePlatform(request.getPlatform());
        String arch = normalizeArch(request.getArch());
        String version = requireVersion(request.getVersion());
        String payloadKind = normalizePayloadKind(request.getPayloadKind());
        String downloadUrl = requireUrl(request.getDownloadUrl());
        String sha256 = requireSha256(request.getSha256());
        // Omitting active means true; only an explicit false stores the release as inactive.
        boolean active = request.getActive() == null || request.getActive();

        // The lookup uses normalized values, so "mac"/"x86_64" and "MACOS"/"X64" resolve to the
        // same row.
        DesktopRelease release = desktopReleaseRepository
                .findByChannelAndPlatformAndArchAndVersion(channel, platform, arch, version)
                .orElseGet(DesktopRelease::new);

        release.setChannel(channel);
        release.setPlatform(platform);
        release.setArch(arch);
        release.setVersion(version);
        release.setPayloadKind(payloadKind);
        release.setDownloadUrl(downloadUrl);
        release.setSha256(sha256);
        // Optional fields are overwritten too, so an upsert that omits md5, minimum versions or
        // notes clears any values stored earlier.
        release.setMd5(normalizeMd5(request.getMd5()));
        release.setMinSupportedVersion(trimToLength(request.getMinSupportedVersion(), MAX_VERSION_LEN));
        release.setMinWrapperVersion(trimToLength(request.getMinWrapperVersion(), MAX_VERSION_LEN));
        release.setReleaseNotes(trimToNull(request.getReleaseNotes()));
        // Null counts as not mandatory.
        release.setMandatory(Boolean.TRUE.equals(request.getMandatory()));
        release.setActive(active);
        // Defaults to now; this timestamp is the first sort key in latestRelease and listReleases.
        release.setPublishedAtMs(request.getPublishedAtMs() == null ? System.currentTimeMillis() : request.getPublishedAtMs());

        // deactivateOtherLaneReleases compares ids against the saved entity, so it has to run
        // after this save.
        DesktopRelease saved = desktopReleaseRepository.save(release);
        // An inactive upsert leaves the lane's other releases alone, so a lane can end up with no
        // active release.
        if (active) {
            deactivateOtherLaneReleases(saved);
        }
        return toReleaseResponse(saved);
    }

    /**
     * Throws when the lane has no active release. With no current version sent, updateAvailable is
     * true. Example: release "1.4.0" with current "1.3.9" gives true; current "1.4.0" gives false.
     */
    @Transactional(readOnly = true)
    public DesktopUpdateManifestResponse latestRelease(String channel, String platform, String arch, String currentVersion) {
        String normalizedChannel = normalizeChannel(channel);
        String normalizedPlatform = normalizePlatform(platform);
        String normalizedArch = normalizeArch(arch);

        DesktopRelease release = desktopReleaseRepository
                .findFirstByChannelAndPlatformAndArchAndActiveTrueOrderByPublishedAtMsDescCreatedAtMsDesc(
                        normalizedChannel, normalizedPlatform, normalizedArch)
                .orElseThrow(() -> new IllegalArgumentException("No desktop release configured"));

        String normalizedCurrentVersion = trimToLength(currentVersion, MAX_VERSION_LEN);
        // If either version cannot be parsed, isReleaseNewerThanCurrent reports an update.
        boolean updateAvailable = normalizedCurrentVersion == null
                || isReleaseNewerThanCurrent(release.getVersion(), normalizedCurrentVersion);

        return new DesktopUpdateManifestResponse(
                updateAvailable,
                normalizedCurrentVersion,
                toReleaseResponse(release)
        );
    }

    /**
     * userId, deviceId and sessionId come from the caller rather than the request body and may be
     * null. Channel, platform, arch, eventType and status are required; the other fields are
     * optional.
     */
    @Transactional
    public DesktopUpdateEventResponse recordEvent(UUID userId, String deviceId, String sessionId, DesktopUpdateEventCreateRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request is required");
        }

        DesktopUpdateEvent event = new DesktopUpdateEvent();
        event.setUserId(userId);
        event.setSupportReportId(request.getSupportReportId());
        event.setChannel(normalizeChannel(request.getChannel()));
        event.setPlatform(normalizePlatform(request.getPlatform()));
        event.setArch(normalizeArch(request.getArch()));
        event.setCurrentVersion(trimToLength(request.getCurrentVersion(), MAX_VERSION_LEN));
        event.setTargetVersion(trimToLength(request.getTargetVersion(), MAX_VERSION_LEN));
        event.setWrapperVersion(trimToLength(request.getWrapperVersion(), MAX_VERSION_LEN));
        event.setEventType(normalizeEventType(request.getEventType()));
        event.setStatus(normalizeEventStatus(request.getStatus()));
        event.setServerUrl(trimToLength(request.getServerUrl(), MAX_URL_LEN));
        // Uses the same 128-character cap as the listEvents filter, so a filter value matches what
        // was stored.
        event.setDeviceId(trimToLength(deviceId, 128));
        event.setSessionId(trimToLength(sessionId, 128));
        event.setMessage(normalizeMessage(request.getMessage()));
        // A missing or empty details map is stored as null rather than "{}".
        event.setDetailsJson(serializeDetails(request.getDetails()));

        return toEventResponse(desktopUpdateEventRepository.save(event));
    }

    /**
     * A limit of zero or less becomes 20 and anything above 100 becomes 100; for example, 500
     * gives 100 and -3 gives 20.
     */
    @Transactional(readOnly = true)
    public List<DesktopReleaseResponse> listReleases(int limit) {
        int normalizedLimit = Math.max(1, Math.min(limit <= 0 ? 20 : limit, MAX_RELEASES_LIMIT));
        return desktopReleaseRepository.findAllByOrderByPublishedAtMsDescCreatedAtMsDesc(PageRequest.of(0, normalizedLimit))
                .stream()
                .map(this::toReleaseResponse)
                .toList();
    }

    @Transactional(readOnly = true)
    public List<DesktopUpdateEventResponse> listEvents(int limit, String deviceId) {
        // Same clamping as listReleases, with a default of 50 and a cap of 200.
        int normalizedLimit = Math.max(1, Math.min(limit <= 0 ? 50 : limit, MAX_EVENTS_LIMIT));
        // A null or blank deviceId gives null here, which selects the unfiltered query across all
        // devices.
        String normalizedDeviceId = trimToLength(deviceId, 128);
        if (normalizedDeviceId != null) {
            return desktopUpdateEventRepository.findByDeviceIdOrderByCreatedAtMsDesc(normalizedDeviceId, PageRequest.of(0, normalizedLimit))
                    .stream()
                    .map(this::toEventResponse)
                    .toList();
        }
        return desktopUpdateEventRepository.findAllByOrderByCreatedAtMsDesc(PageRequest.of(0, normalizedLimit))
                .stream()
                .map(this::toEventResponse)
                .toList();
    }

    /**
     * Loads every active release of the saved release's lane and marks each other one inactive. It
     * runs inside upsertRelease's transaction, so a failure here also rolls back the upsert.
     */
    private void deactivateOtherLaneReleases(DesktopRelease release) {
        List<DesktopRelease> activeReleases = desktopReleaseRepository.findByChannelAndPlatformAndArchAndActiveTrue(
                release.getChannel(),
                release.getPlatform(),
                release.getArch()
        );
        for (DesktopRelease candidate : activeReleases) {
            // The saved release is skipped by id match, and so are candidates without an id.
            if (candidate.getId() != null && !candidate.getId().equals(release.getId())) {
                candidate.setActive(false);
                desktopReleaseRepository.save(candidate);
            }
        }
    }

    /**
     * Copies fields one to one; the argument order has to match the DesktopReleaseResponse
     * constructor.
     */
    private DesktopReleaseResponse toReleaseResponse(DesktopRelease release) {
        return new DesktopReleaseResponse(
                release.getId(),
                release.getChannel(),
                release.getPlatform(),
                release.getArch(),
                release.getVersion(),
                release.getPayloadKind(),
                release.getDownloadUrl(),
                release.getSha256(),
                release.getMd5(),
                release.getMinSupportedVersion(),
                release.getMinWrapperVersion(),
                release.getReleaseNotes(),
                release.isMandatory(),
                release.isActive(),
                release.getPublishedAtMs(),
                release.getCreatedAtMs(),
                release.getUpdatedAtMs()
        );
    }

    /**
     * detailsJson is stored on the event but is not part of the response.
     */
    private DesktopUpdateEventResponse toEventResponse(DesktopUpdateEvent event) {
        return new DesktopUpdateEventResponse(
                event.getId(),
                event.getUserId(),
                event.getSupportReportId(),
                event.getChannel(),
                event.getPlatform(),
                event.getArch(),
                event.getCurrentVersion(),
                event.getTargetVersion(),
                event.getWrapperVersion(),
                event.getEventType(),
                event.getStatus(),
                event.getServerUrl(),
                event.getDeviceId(),
                event.getSessionId(),
                event.getMessage(),
                event.getCreatedAtMs(),
                event.getUpdatedAtMs()
        );
    }

    /**
     * Jackson failures are rethrown as IllegalArgumentException, the same type used for validation
     * errors.
     */
    private String serializeDetails(Map<String, Object> details) {
        if (details == null || details.isEmpty()) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(details);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("details must be serializable");
        }
    }

    /**
     * Blank input is rejected, while over-long input is truncated to 128 characters instead.
     */
    private String requireVersion(String value) {
        String normalized = trimToLength(value, MAX_VERSION_LEN);
        if (normalized == null) {
            throw new IllegalArgumentException("version is required");
        }
        return normalized;
    }

    private String requireUrl(String value) {
        String normalized = trimToLength(value, MAX_URL_LEN);
        if (normalized == null) {
            throw new IllegalArgumentException("downloadUrl is required");
        }
        if (!normalized.startsWith("https://") && !normalized.startsWith("http://")) {
            throw new IllegalArgumentException("downloadUrl must be http or https");
        }
        return normalized;
    }

    /**
     * Accepts either letter case and stores lowercase, so equal digests are stored identically.
     */
    private String requireSha256(String value) {
        String normalized = trimToNull(value);
        if (normalized == null || !normalized.matches("(?i)^[0-9a-f]{64}$")) {
            throw new IllegalArgumentException("sha256 must be a 64-char hex string");
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Optional: blank gives null, but a present value must be exactly 32 hex characters.
     */
    private String normalizeMd5(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return null;
        }
        if (!normalized.matches("(?i)^[0-9a-f]{32}$")) {
            throw new IllegalArgumentException("md5 must be a 32-char hex string");
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Any nonblank channel is accepted; uppercasing makes "beta" and "BETA" the same lane.
     */
    private String normalizeChannel(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            throw new IllegalArgumentException("channel is required");
        }
        return normalized.toUpperCase(Locale.ROOT);
    }

    /**
     * Aliases collapse to one canonical name; the error message echoes the raw input.
     */
    private String normalizePlatform(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            throw new IllegalArgumentException("platform is required");
        }
        String upper = normalized.toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "MAC", "MACOS", "OSX" -> "MACOS";
            case "WINDOWS", "WIN" -> "WINDOWS";
            case "LINUX" -> "LINUX";
            default -> throw new IllegalArgumentException("Unsupported platform: " + value);
        };
    }

    /**
     * "AARCH64" maps to ARM64, and "AMD64" or "X86_64" map to X64.
     */
    private String normalizeArch(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            throw new IllegalArgumentException("arch is required");
        }
        String upper = normalized.toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "ARM64", "AARCH64" -> "ARM64";
            case "X64", "AMD64", "X86_64" -> "X64";
            default -> throw new IllegalArgumentException("Unsupported arch: " + value);
        };
    }

    /**
     * A missing kind defaults to RUNTIME_ZIP; a present one must be one of the two known kinds.
     */
    private String normalizePayloadKind(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return "RUNTIME_ZIP";
        }
        String upper = normalized.toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "RUNTIME_ZIP", "FULL_INSTALLER" -> upper;
            default -> throw new IllegalArgumentException("Unsupported payloadKind: " + value);
        };
    }

    /**
     * Required, and restricted to the fixed set below, uppercased.
     */
    private String normalizeEventType(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            throw new IllegalArgumentException("eventType is required");
        }
        String upper = normalized.toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "CHECK", "DOWNLOAD", "VERIFY", "APPLY", "RESTART", "ROLLBACK", "NOTIFY", "OPEN_LINK" -> upper;
            default -> throw new IllegalArgumentException("Unsupported eventType: " + value);
        };
    }

    /**
     * Required, and restricted to the four statuses below, uppercased.
     */
    private String normalizeEventStatus(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            throw new IllegalArgumentException("status is required");
        }
        String upper = normalized.toUpperCase(Locale.ROOT);
        return switch (upper) {
            case "STARTED", "SUCCEEDED", "FAILED", "SKIPPED" -> upper;
            default -> throw new IllegalArgumentException("Unsupported status: " + value);
        };
    }

    private String normalizeMessage(String value) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return null;
        }
        if (normalized.length() > MAX_MESSAGE_LEN) {
            return normalized.substring(0, MAX_MESSAGE_LEN);
        }
        return normalized;
    }

    /**
     * Trims before cutting, so "  abcd " with max 3 gives "abc". Blank input gives null.
     */
    private String trimToLength(String value, int maxLength) {
        String normalized = trimToNull(value);
        if (normalized == null) {
            return null;
        }
        return normalized.length() <= maxLength ? normalized : normalized.substring(0, maxLength);
    }

    /**
     * Blank and whitespace-only strings become null, which every required/optional check relies
     * on.
     */
    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Identical strings short-circuit to false. Numeric parts are compared left to right, with the
     * shorter list padded with zeros: "1.10.0" against "1.9.3" returns true at 10 > 9, while "1.2"
     * and "1.2.0" tie and fall through to the qualifier rank, then the qualifier text.
     */
    private boolean isReleaseNewerThanCurrent(String releaseVersion, String currentVersion) {
        if (Objects.equals(releaseVersion, currentVersion)) {
            return false;
        }
        ParsedVersion release = ParsedVersion.parse(releaseVersion);
        ParsedVersion current = ParsedVersion.parse(currentVersion);
        if (release == null || current == null) {
            return true;
        }

        int max = Math.max(release.numbers().size(), current.numbers().size());
        for (int i = 0; i < max; i++) {
            int releasePart = i < release.numbers().size() ? release.numbers().get(i) : 0;
            int currentPart = i < current.numbers().size() ? current.numbers().get(i) : 0;
            if (releasePart != currentPart) {
                return releasePart > currentPart;
            }
        }

        if (release.qualifierRank() != current.qualifierRank()) {
            return release.qualifierRank() > current.qualifierRank();
        }
        // Reached when ranks tie, for example two unknown qualifiers at 150: "PREVIEW" against
        // "NIGHTLY" compares alphabetically and gives true, and equal qualifiers give false.
        return release.qualifier().compareTo(current.qualifier()) > 0;
    }

    /**
     * Holds the numeric parts, a rank for the qualifier and the uppercased qualifier. parse
     * returns null for blank input or any non-numeric part.
     */
    private record ParsedVersion(List<Integer> numbers, int qualifierRank, String qualifier) {
        private static ParsedVersion parse(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            String trimmed = raw.trim();
            String base = trimmed;
            String qualifier = "";
            // Only the first dash splits base from qualifier: "2.0.0-rc-1" yields qualifier
            // "RC-1", which falls to the default rank 150 rather than RC's 300.
            int dash = trimmed.indexOf('-');
            if (dash >= 0) {
                base = trimmed.substring(0, dash);
                qualifier = trimmed.substring(dash + 1);
            }

            // String.split drops trailing empty segments, so "1.2." parses as [1, 2], while "1..2"
            // has an empty middle part that fails the digit check and gives null.
            String[] parts = base.split("\\.");
            List<Integer> numbers = new ArrayList<>(parts.length);
            for (String part : parts) {
                if (!part.matches("\\d+")) {
                    return null;
                }
                // Digit runs too large for an int throw here, so the whole version counts as
                // unparsable.
                try {
                    numbers.add(Integer.parseInt(part));
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            String normalizedQualifier = qualifier.trim().toUpperCase(Locale.ROOT);
            // Release forms rank highest, then RC, BETA and ALPHA. Unknown qualifiers sit at 150,
            // between ALPHA and BETA, and SNAPSHOT/DEV rank lowest.
            int qualifierRank = switch (normalizedQualifier) {
                case "", "GA", "STABLE", "RELEASE" -> 400;
                case "RC" -> 300;
                case "BETA" -> 200;
                case "ALPHA" -> 100;
                case "SNAPSHOT", "DEV" -> 0;
                default -> 150;
            };
            return new ParsedVersion(numbers, qualifierRank, normalizedQualifier);
        }
    }
}
