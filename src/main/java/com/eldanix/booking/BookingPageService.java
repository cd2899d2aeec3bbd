/*
 * Manages each user's single booking page. save validates the settings; on first save it creates a
 * ServiceOffering and a page with a random public code, and on later saves it updates both, then
 * replaces the owner's staff hours in that workspace. view assembles Settings from the page, its
 * offering and those hours, so title, duration, buffer and horizon come from the offering. Owner
 * operations and the public lookup check enabledFor, which needs server.saas and the booking-page
 * flag. Failures surface as Rejected exceptions carrying an HTTP status and a code.
 */
package com.eldanix.booking;

import com.eldanix.repository.UserWorkspaceMembershipRepository;
import com.eldanix.service.FeatureFlagService;

import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The owner's one-link booking page. Hidden behind the {@code booking-page} flag: every
 * request answers 404 off {@code server.saas} or outside the rollout. The record ties the
 * existing ServiceOffering + staff hours into a single public surface at {@code /book/:code}.
 */
@Service
@Profile("server")
public class BookingPageService {

    public static final String FLAG_KEY = "booking-page";
    /**
     * The chosen duration is also written as the offering's slot step, so for example a 30-minute
     * page gets a 30-minute step.
     */
    private static final Set<Integer> DURATIONS = Set.of(15, 30, 60);
    /**
     * Compared after upper-casing, so "phone" is accepted and stored as "PHONE".
     */
    private static final Set<String> LOCATION_TYPES = Set.of("ROOM", "PHONE", "ADDRESS");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BookingPageRepository pages;
    private final ServiceCatalog catalog;
    private final StaffHoursRepository hours;
    private final com.eldanix.repository.UserWorkspaceMembershipRepository memberships;
    private final FeatureFlagService flags;
    /**
     * Bound from server.saas with a default of false, so every flag check fails unless the
     * property is set.
     */
    private final boolean saas;

    public BookingPageService(BookingPageRepository pages,
                              ServiceCatalog catalog,
                              StaffHoursRepository hours,
                              com.eldanix.repository.UserWorkspaceMembershipRepository memberships,
                              FeatureFlagService flags,
                              @Value("${server.saas:false}") boolean saas) {
        this.pages = pages;
        this.catalog = catalog;
        this.hours = hours;
        this.memberships = memberships;
        this.flags = flags;
        this.saas = saas;
    }

    /**
     * dayOfWeek must be 1..7 and the minutes count from midnight; validate requires start < end
     * and end ≤ 1440.
     */
    public record Hours(int dayOfWeek, int startMinute, int endMinute) {}

    public record Settings(UUID workspaceId,
                           String code,
                           boolean enabled,
                           String title,
                           String description,
                           int durationMinutes,
                           int bufferMinutes,
                           int horizonDays,
                           String timeZone,
                           String locationType,
                           String locationValue,
                           List<Hours> hours) {
    }

    /**
     * The message equals the code. The package-private constructor means only this package can
     * create one.
     */
    public static class Rejected extends RuntimeException {
        private final int status;
        private final String code;

        Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }

        public int status() {
            return status;
        }

        public String code() {
            return code;
        }
    }

    /** Feature gate: requires {@code server.saas} and the booking-page flag. */
    public boolean enabledFor(UUID userId, UUID workspaceId) {
        // Short-circuits: when saas is false the flag service is never consulted.
        return saas && flags.evaluate(FLAG_KEY, userId, workspaceId).enabled();
    }

    /** Owner view. */
    @Transactional(readOnly = true)
    public Optional<Settings> mine(UUID userId, UUID workspaceId) {
        // When a page exists, the flag is checked against the page's own workspace and the
        // requested workspaceId is ignored; the requested workspace is used only when there is no
        // page, so the empty result is reached only if the flag is on there.
        BookingPage page = pages.findByOwnerUserId(userId).orElse(null);
        requireFlag(userId, page == null ? workspaceId : page.getWorkspaceId());
        if (page == null) {
            return Optional.empty();
        }
        return Optional.of(view(page));
    }

    /** Create/update the whole page in one go. */
    @Transactional
    public Settings save(UUID userId, Settings incoming) {
        // Checks run in order: workspace present (400), flag (404), membership (403), field
        // validation (400). A caller outside the rollout therefore gets 404 before any validation
        // error.
        if (incoming == null || incoming.workspaceId() == null) {
            throw bad("WORKSPACE_REQUIRED");
        }
        requireFlag(userId, incoming.workspaceId());
        if (!memberships.existsByUserIdAndWorkspaceIdAndDeletedFalse(userId, incoming.workspaceId())) {
            throw new Rejected(403, "WORKSPACE_FORBIDDEN");
        }
        validate(incoming);
        BookingPage page = pages.findByOwnerUserId(userId).orElse(null);
        Date now = new Date();
        ServiceOffering offering;
        // First save: the offering gets fixed defaults (no before-buffer, zero lead time, no room,
        // RUB currency, payment mode NONE) and is assigned to the owner. The new page is not
        // persisted until pages.save further down.
        if (page == null) {
            offering = catalog.create(ServiceOffering.builder()
                    .workspaceId(incoming.workspaceId())
                    .name(incoming.title().trim())
                    .description(trim(incoming.description(), 2000))
                    .durationMinutes(incoming.durationMinutes())
                    .bufferBeforeMinutes(0)
                    .bufferAfterMinutes(incoming.bufferMinutes())
                    .slotStepMinutes(incoming.durationMinutes())
                    .leadTimeMinutes(0)
                    .horizonDays(incoming.horizonDays())
                    .requiresRoom(false)
                    .timeZone(incoming.timeZone())
                    .currency("RUB")
                    .paymentMode("NONE")
                    .active(true)
                    .sortOrder(0)
                    .build(), userId);
            catalog.assign(offering.getId(), userId);
            page = BookingPage.builder()
                    .id(UUID.randomUUID())
                    .ownerUserId(userId)
                    .workspaceId(incoming.workspaceId())
                    .offeringId(offering.getId())
                    .publicCode(newCode())
                    .createdAt(now)
                    .build();
        } else {
            // A page's workspace cannot change after creation.
            if (!page.getWorkspaceId().equals(incoming.workspaceId())) {
                throw bad("WORKSPACE_IMMUTABLE");
            }
            offering = catalog.find(page.getOfferingId()).orElseThrow(() -> bad("OFFERING_NOT_FOUND"));
        }
        // Applied on both paths, so on first save these repeat the builder values; the offering's
        // active state follows the enabled flag, so saving with enabled=false deactivates it.
        offering.setName(incoming.title().trim());
        offering.setDescription(trim(incoming.description(), 2000));
        offering.setDurationMinutes(incoming.durationMinutes());
        offering.setSlotStepMinutes(incoming.durationMinutes());
        offering.setBufferAfterMinutes(incoming.bufferMinutes());
        offering.setHorizonDays(incoming.horizonDays());
        offering.setTimeZone(incoming.timeZone());
        offering.setActive(incoming.enabled());
        catalog.save(offering);
        page.setEnabled(incoming.enabled());
        // The type is stored upper-cased and the location value is trimmed to 500 characters.
        page.setLocationType(incoming.locationType().toUpperCase(Locale.ROOT));
        page.setLocationValue(trim(incoming.locationValue(), 500));
        page.setUpdatedAt(now);
        page = pages.save(page);
        // Hours are replaced wholesale: all of this owner's rows in the page's workspace are
        // deleted, then the incoming ranges are inserted. A RuntimeException later in the method
        // rolls back the delete together with the rest of the transaction.
        hours.deleteByWorkspaceIdAndUserId(page.getWorkspaceId(), userId);
        for (Hours range : incoming.hours()) {
            hours.save(StaffHours.builder()
                    .id(UUID.randomUUID())
                    .workspaceId(page.getWorkspaceId())
                    .userId(userId)
                    .dayOfWeek(range.dayOfWeek())
                    .startMinute(range.startMinute())
                    .endMinute(range.endMinute())
                    .createdAt(now)
                    .updatedAt(now)
                    .build());
        }
        // Re-reads through view, so the caller sees the stored values (trimmed text, upper-cased
        // type) rather than its own input.
        return view(page);
    }

    /** Disabling the link deactivates the offering too. */
    @Transactional
    public void disable(UUID userId) {
        // With no page this returns without checking the flag; a missing offering is tolerated
        // here, whereas view throws.
        BookingPage page = pages.findByOwnerUserId(userId).orElse(null);
        if (page == null) {
            return;
        }
        requireFlag(userId, page.getWorkspaceId());
        page.setEnabled(false);
        page.setUpdatedAt(new Date());
        pages.save(page);
        catalog.find(page.getOfferingId()).ifPresent(o -> {
            o.setActive(false);
            catalog.save(o);
        });
    }

    /** Public link view. */
    @Transactional(readOnly = true)
    public Optional<Settings> publicPage(String code) {
        // Rejects anything other than exactly 22 URL-safe Base64 characters before touching the
        // database; that is the length newCode produces.
        if (code == null || !code.matches("[A-Za-z0-9_-]{22}")) {
            return Optional.empty();
        }
        BookingPage page = pages.findByPublicCodeAndEnabledTrue(code).orElse(null);
        // Disabled pages and pages whose owner is outside the rollout both look like a missing
        // page, with no exception.
        if (page == null || !enabledFor(page.getOwnerUserId(), page.getWorkspaceId())) {
            return Optional.empty();
        }
        return Optional.of(view(page));
    }

    /** Resolver for the public-booking surface. Throws 404. */
    @Transactional(readOnly = true)
    public BookingPage requirePublic(String code) {
        // publicPage applies the format and flag checks; the entity is then fetched again because
        // publicPage returns Settings, not the page.
        publicPage(code).orElseThrow(() -> new Rejected(404, "NOT_FOUND"));
        return pages.findByPublicCodeAndEnabledTrue(code)
                .orElseThrow(() -> new Rejected(404, "NOT_FOUND"));
    }

    /**
     * Throws 400 OFFERING_NOT_FOUND when the offering is gone. Hours are loaded for the owner
     * across all workspaces, ordered by day then start minute, and filtered to the page's
     * workspace; a null buffer reads as 0 and a null horizon as 30 days.
     */
    private Settings view(BookingPage page) {
        ServiceOffering offering = catalog.find(page.getOfferingId()).orElseThrow(() -> bad("OFFERING_NOT_FOUND"));
        List<Hours> ranges = hours.findByUserIdOrderByDayOfWeekAscStartMinuteAsc(page.getOwnerUserId()).stream()
                .filter(h -> page.getWorkspaceId().equals(h.getWorkspaceId()))
                .map(h -> new Hours(h.getDayOfWeek(), h.getStartMinute(), h.getEndMinute()))
                .toList();
        return new Settings(page.getWorkspaceId(), page.getPublicCode(), page.isEnabled(), offering.getName(),
                offering.getDescription(), offering.getDurationMinutes(),
                offering.getBufferAfterMinutes() == null ? 0 : offering.getBufferAfterMinutes(),
                offering.getHorizonDays() == null ? 30 : offering.getHorizonDays(),
                offering.getTimeZone(), page.getLocationType(), page.getLocationValue(), ranges);
    }

    private void requireFlag(UUID userId, UUID workspaceId) {
        if (!enabledFor(userId, workspaceId)) {
            throw new Rejected(404, "FEATURE_DISABLED");
        }
    }

    /**
     * The title's length is measured before trimming. The time zone must parse with ZoneId.of, so
     * region ids such as "Europe/Berlin" and offsets such as "+03:00" pass. For hours, a range
     * starting at 540 and ending at 1020 (09:00 to 17:00) is valid; reversed or equal bounds are
     * rejected.
     */
    private static void validate(Settings value) {
        if (value.title() == null || value.title().isBlank() || value.title().length() > 255) {
            throw bad("TITLE_INVALID");
        }
        if (!DURATIONS.contains(value.durationMinutes())) {
            throw bad("DURATION_INVALID");
        }
        if (value.bufferMinutes() < 0 || value.bufferMinutes() > 240) {
            throw bad("BUFFER_INVALID");
        }
        if (value.horizonDays() < 1 || value.horizonDays() > 365) {
            throw bad("HORIZON_INVALID");
        }
        if (value.timeZone() == null) {
            throw bad("TIME_ZONE_INVALID");
        }
        try {
            java.time.ZoneId.of(value.timeZone());
        } catch (java.time.DateTimeException invalid) {
            throw bad("TIME_ZONE_INVALID");
        }
        if (value.locationType() == null
                || !LOCATION_TYPES.contains(value.locationType().toUpperCase(Locale.ROOT))) {
            throw bad("LOCATION_INVALID");
        }
        if (value.hours() == null || value.hours().isEmpty()) {
            throw bad("HOURS_REQUIRED");
        }
        for (Hours range : value.hours()) {
            if (range.dayOfWeek() < 1 || range.dayOfWeek() > 7
                    || range.startMinute() < 0
                    || range.endMinute() > 24 * 60
                    || range.startMinute() >= range.endMinute()) {
                throw bad("HOURS_INVALID");
            }
        }
    }

    private static Rejected bad(String code) {
        return new Rejected(400, code);
    }

    /**
     * Trims whitespace, then cuts to at most max characters; null passes through unchanged.
     */
    private static String trim(String value, int max) {
        if (value == null) {
            return null;
        }
        String out = value.trim();
        return out.length() <= max ? out : out.substring(0, max);
    }

    /**
     * 16 random bytes encode to 22 URL-safe Base64 characters without padding, the form that
     * publicPage's pattern accepts.
     */
    private static String newCode() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
