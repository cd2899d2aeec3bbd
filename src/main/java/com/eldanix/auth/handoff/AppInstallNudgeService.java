package com.eldanix.auth.handoff;

import com.eldanix.model.Device;
import com.eldanix.repository.DeviceRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks per account whether the mobile and desktop apps are installed and
 * decides when the user may be asked to install the mobile app.
 */
public class AppInstallNudgeService {

    /** Minimum spacing between prompts, whatever the answer was. */
    static final Duration PROMPT_SPACING = Duration.ofHours(20);

    /**
     * The only accepted answers, compared after trimming and lower-casing.
     */
    private static final Set<String> ANSWERS = Set.of("later", "never", "install");

    public record State(
            boolean mobileInstalled,
            boolean desktopInstalled,
            boolean declined,
            boolean promptAvailable,
            Instant firstPromptAt
    ) {
    }

    private final AppInstallNudgeStore store;
    private final DeviceRepository devices;
    private final HandoffAnalytics analytics;
    private final Clock clock;

    public AppInstallNudgeService(AppInstallNudgeStore store, DeviceRepository devices,
                                  HandoffAnalytics analytics, Clock clock) {
        this.store = store;
        this.devices = devices;
        this.analytics = analytics;
        this.clock = clock;
    }

    /**
     * An account with no row reads as nothing installed, not declined and prompt available.
     */
    public State state(UUID userId) {
        Optional<AppInstallNudgeStore.Row> row = store.find(userId);
        // Devices are the installation truth for mobile: a registered iOS or
        // Android push token counts as the app, whatever the user answered.
        boolean mobile = row.map(r -> r.mobileInstalledAt() != null).orElse(false);
        // Writes the mobile install back so later reads skip the device query. The local flag is
        // set even if another request recorded it first.
        if (!mobile && hasMobileApp(userId)) {
            store.markInstalled(userId, "mobile", clock.instant());
            mobile = true;
        }
        boolean desktop = row.map(r -> r.desktopInstalledAt() != null).orElse(false);
        boolean declined = row.map(r -> r.declinedAt() != null).orElse(false);
        Instant last = row.map(AppInstallNudgeStore.Row::lastPromptAt).orElse(null);
        // Example: a last prompt 19 hours ago gives no prompt, 21 hours ago gives one. Exactly 20
        // hours still gives none because isBefore is strict.
        boolean available = !mobile && !declined
                && (last == null || last.isBefore(clock.instant().minus(PROMPT_SPACING)));
        return new State(mobile, desktop, declined,
                available, row.map(AppInstallNudgeStore.Row::firstPromptAt).orElse(null));
    }

    /**
     * Asks permission to show the install prompt on one surface. Returns false
     * when the mobile app is installed, when the user declined, or when
     * another prompt went out within {@link #PROMPT_SPACING}.
     */
    public boolean takePrompt(UUID userId, String surface) {
        State s = state(userId);
        if (s.mobileInstalled() || s.declined()) {
            return false;
        }
        Instant now = clock.instant();
        // The store enforces spacing atomically, so the check above is only a shortcut. Concurrent
        // callers cannot both be granted.
        boolean granted = store.takePromptSlot(userId, now, now.minus(PROMPT_SPACING));
        if (granted) {
            analytics.record(userId, "install_prompt_shown",
                    Map.of("surface", LoginHandoffService.normalizeSurface(surface)));
        }
        return granted;
    }

    public void answer(UUID userId, String surface, String answer) {
        // Null becomes the empty string, which is not in ANSWERS and is rejected.
        String a = answer == null ? "" : answer.trim().toLowerCase(Locale.ROOT);
        if (!ANSWERS.contains(a)) {
            throw new IllegalArgumentException("HANDOFF_BAD_ANSWER");
        }
        // Only "never" is persisted. "later" and "install" are recorded in analytics only.
        if ("never".equals(a)) {
            store.decline(userId, clock.instant());
        }
        analytics.record(userId, "install_prompt_answered",
                Map.of("surface", LoginHandoffService.normalizeSurface(surface), "answer", a));
    }

    /** Records the install of a target and emits an event the first time only. */
    public void markInstalled(UUID userId, String target, String platform) {
        if (userId == null) {
            return;
        }
        // The store returns true only for the first write of a target, so repeated calls emit a
        // single event.
        if (store.markInstalled(userId, target, clock.instant())) {
            analytics.record(userId, "app_installed",
                    Map.of("target", target, "platform", platform == null ? "" : platform));
        }
    }

    private boolean hasMobileApp(UUID userId) {
        return devices.findByUserIdAndRevokedAtIsNullAndPushDisabledAtIsNullAndPushTokenIsNotNull(userId).stream()
                .anyMatch(AppInstallNudgeService::isMobileApp);
    }

    /**
     * Only the ios or android push platforms count as the mobile app, case-insensitive.
     */
    static boolean isMobileApp(Device d) {
        String p = d == null ? null : d.getPushPlatform();
        return p != null && (p.equalsIgnoreCase("ios") || p.equalsIgnoreCase("android"));
    }
}
