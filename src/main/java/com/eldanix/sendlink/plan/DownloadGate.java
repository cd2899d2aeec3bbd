package com.eldanix.sendlink.plan;

import com.eldanix.security.UserPrincipal;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The download gate.
 *
 * <p>While disabled, everyone downloads clean. While enabled, a clean download needs a
 * signed-in user whose {@link Paid} check passes; otherwise the caller answers with
 * {@link #refuse} (HTTP 402 with the upgrade link and any free URLs). With
 * {@code freeRequiresLogin} on, even the free tier needs a signed-in user, and anonymous
 * visitors get {@link #loginRequired} (HTTP 401). Both refusals are sent with
 * {@code Cache-Control: no-store} and emit a best-effort audit event.
 */
public class DownloadGate {

    /** The machine error string of the 402 refusal. */
    public static final String ERROR = "download_gate";

    /** The stable error code of the 402 refusal. */
    public static final String CODE = "ERR_DOWNLOAD_GATE";

    /** The audit event emitted on the 402 refusal. */
    public static final String EVENT = "download_gate_shown";

    /**
     * The machine error string of the signed-out refusal; distinct from {@link #ERROR}
     * so the client can show a sign-in prompt instead of a payment wall.
     */
    public static final String LOGIN_ERROR = "download_login";

    /**
     * The stable error code of the 401 refusal.
     */
    public static final String LOGIN_CODE = "ERR_DOWNLOAD_LOGIN";

    /** The audit event emitted on the signed-out refusal. */
    public static final String LOGIN_EVENT = "download_login_shown";

    /**
     * Whether the user may download clean at the given instant. It may throw; allowsClean treats a
     * throw as not paid.
     */
    @FunctionalInterface
    public interface Paid {
        boolean paid(UUID userId, Instant now);
    }

    /** Sink for the refusal audit events; failures are swallowed by the gate. */
    @FunctionalInterface
    public interface Events {
        void emit(UUID userId, String type, Map<String, Object> data, boolean automated);
    }

    /**
     * What was refused: the surface, the format, the template slug, the {@code from} marker
     * of the page, and the free URLs offered instead, if any.
     */
    public record Refusal(String surface, String format, String template, String from, String freePdfUrl,
                          String freeFileUrl) {

        /**
         * For surfaces with only a free PDF. freeFileUrl stays null, so refuse leaves it out of
         * the body.
         */
        public Refusal(String surface, String format, String template, String from, String freePdfUrl) {
            this(surface, format, template, from, freePdfUrl, null);
        }
    }

    /**
     * Whether a workspace may download clean at the given instant. byWorkspaces passes trimmed
     * ids.
     */
    @FunctionalInterface
    public interface WorkspaceClean {
        boolean clean(String workspaceId, Instant now);
    }

    /** Accepted {@code from} markers: kebab/snake case, at most 64 characters. */
    private static final Pattern MARKER = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    /** Accepted template slugs: kebab case, at most 128 characters. */
    private static final Pattern SLUG = Pattern.compile("[a-z0-9][a-z0-9-]{0,127}");

    private final boolean enabled;
    private final boolean freeRequiresLogin;
    private final Paid paid;
    private final Events events;
    private final Clock clock;

    /**
     * Free downloads stay open to anonymous visitors.
     */
    public DownloadGate(boolean enabled, Paid paid, Events events, Clock clock) {
        this(enabled, false, paid, events, clock);
    }

    public DownloadGate(boolean enabled, boolean freeRequiresLogin, Paid paid, Events events, Clock clock) {
        this.enabled = enabled;
        this.freeRequiresLogin = freeRequiresLogin;
        this.paid = paid;
        this.events = events;
        this.clock = clock;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Whether the free download is allowed: always, unless the gate is on and requires login for anonymous users. */
    public boolean allowsFree(UUID userId) {
        // For example, with the gate on and login required, a null user gets false. Any signed-in
        // user gets true, paid or not.
        return !enabled || !freeRequiresLogin || userId != null;
    }

    /**
     * The refusal for a signed-out reader: a 401 naming the surface and, when valid, the
     * template, so the client can offer sign-in.
     */
    public ResponseEntity<Object> loginRequired(Refusal refusal, boolean automated) {
        // A template that does not match SLUG is dropped from both the body and the event. Unlike
        // refuse, this body has no upgrade link or free URLs.
        String template = refusal.template() != null && SLUG.matcher(refusal.template()).matches()
                ? refusal.template() : null;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", LOGIN_ERROR);
        body.put("code", LOGIN_CODE);
        body.put("surface", refusal.surface());
        if (template != null) {
            body.put("template", template);
        }
        // With no event sink, nothing is audited, but the 401 is still returned.
        if (events != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("trigger", "download");
            data.put("surface", refusal.surface());
            if (refusal.format() != null) {
                data.put("format", refusal.format());
            }
            if (template != null) {
                data.put("template", template);
            }
            // A malformed marker is dropped silently rather than rejecting the request.
            if (refusal.from() != null && MARKER.matcher(refusal.from()).matches()) {
                data.put("from", refusal.from());
            }
            try {
                // The signed-out event never carries a user id.
                events.emit(null, LOGIN_EVENT, data, automated);
            } catch (RuntimeException ignored) {
                // Best-effort.
            }
        }
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .cacheControl(CacheControl.noStore())
                .body(body);
    }

    /**
     * True if the user can download clean: the gate is off, or the user is signed in and paid.
     * A failing paid check counts as not paid.
     */
    public boolean allowsClean(UUID userId) {
        if (!enabled) {
            return true;
        }
        // An enabled gate with no paid check refuses clean downloads to everyone.
        if (userId == null || paid == null) {
            return false;
        }
        try {
            // The clock is read on each call, so the check always sees the current time.
            return paid.paid(userId, clock.instant());
        } catch (RuntimeException e) {
            // A failing check counts as not paid, which turns into a 402 rather than an error.
            return false;
        }
    }

    /**
     * The 402 refusal: the machine error code, the upgrade link, the free URLs if present,
     * and {@code signedIn} so the client can choose between sign-in and checkout.
     */
    public ResponseEntity<Object> refuse(UUID userId, Refusal refusal, boolean automated) {
        // Only a well-formed slug is carried into the upgrade link and the audit event.
        String template = refusal.template() != null && SLUG.matcher(refusal.template()).matches()
                ? refusal.template() : null;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", ERROR);
        body.put("code", CODE);
        // The upgrade link is always present. Only a valid template adds the back link.
        body.put("upgradeUrl", upgradePath(template));
        // The free URLs are passed on as given, without validation.
        if (refusal.freePdfUrl() != null) {
            body.put("freePdfUrl", refusal.freePdfUrl());
        }
        if (refusal.freeFileUrl() != null) {
            body.put("freeFileUrl", refusal.freeFileUrl());
        }
        body.put("signedIn", userId != null);
        if (events != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("trigger", "download");
            data.put("surface", refusal.surface());
            if (refusal.format() != null) {
                data.put("format", refusal.format());
            }
            if (template != null) {
                data.put("template", template);
            }
            if (refusal.from() != null && MARKER.matcher(refusal.from()).matches()) {
                data.put("from", refusal.from());
            }
            // The event records sign-in as "1" or "0", while the response body uses a boolean.
            data.put("signed_in", userId != null ? "1" : "0");
            try {
                events.emit(userId, EVENT, data, automated);
            } catch (RuntimeException e) {
                // Best-effort.
            }
        }
        return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                .cacheControl(CacheControl.noStore())
                .body(body);
    }

    /** The signed-in {@link UserPrincipal} id from the security context, {@code null} if anonymous. */
    public static UUID currentUserId() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof UserPrincipal principal) {
            return principal.getId();
        }
        return null;
    }

    /**
     * The relative upgrade path; with a template it carries a {@code back} link to the
     * template's page.
     */
    static String upgradePath(String template) {
        String path = "/pay/send?trigger=download";
        if (template == null) {
            return path;
        }
        // For example, template "nda-short" gives
        // "/pay/send?trigger=download&back=%2Ft%2Fnda-short".
        return path + "&back=" + URLEncoder.encode("/t/" + template, StandardCharsets.UTF_8);
    }

    /**
     * A {@link Paid} check over the user's workspaces: the user counts as paid if any of
     * the workspaces from {@code resolveWorkspaces} passes {@code isClean}.
     */
    public static Paid byWorkspaces(Function<UUID, Collection<String>> resolveWorkspaces,
                                    WorkspaceClean isClean) {
        return (userId, now) -> {
            // Stops at the first clean workspace and skips null ids. A null collection or a
            // throwing check surfaces as an exception, which allowsClean turns into not paid.
            for (String ws : resolveWorkspaces.apply(userId)) {
                if (ws != null && isClean.clean(ws.trim(), now)) {
                    return true;
                }
            }
            return false;
        };
    }
}
