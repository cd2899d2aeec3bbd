/*
 * Builds read-only admin views of users as String-keyed maps for JSON: a stat summary, a filtered
 * and paged user list, a per-user detail, a failed-login report and a filterable access-event
 * feed. Each public method loads rows from the repositories, joins them in memory by user id
 * through private helpers that return per-user maps, and then copies fields into insertion-ordered
 * maps so keys keep a stable order. Only the user repository is required. Every other repository
 * may be absent, and each helper that needs one checks for null and returns an empty map, an empty
 * list or zero instead. No method writes anything, and helpers share no state between calls.
 */
package com.eldanix.service;

import com.eldanix.audit.AccessEvent;
import com.eldanix.audit.AccessEventRepo;
import com.eldanix.model.Device;
import com.eldanix.model.Invitation;
import com.eldanix.model.LoginAttempt;
import com.eldanix.model.Page;
import com.eldanix.model.ProjectTask;
import com.eldanix.model.RefreshTokenSession;
import com.eldanix.model.User;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.repository.DeviceRepository;
import com.eldanix.repository.EntityManager;
import com.eldanix.repository.InvitationRepository;
import com.eldanix.repository.LoginAttemptRepository;
import com.eldanix.repository.RefreshTokenSessionRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import jakarta.persistence.criteria.Predicate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Backstage reads over the user directory for platform admins.
 *
 * <p>Each dependency is optional: a missing one simply contributes nothing instead of
 * failing to start.
 */
@Service
public class AdminUserDirectoryService {

    /**
     * Constructor-injected and required. Every view starts from it, and it also resolves user ids
     * to names and emails for invitations and audit rows.
     */
    private final UserRepository userRepository;
    /**
     * Field-injected with required = false, so it stays null when no such bean exists, and every
     * reader below tests it first. The same holds for the six fields that follow.
     */
    @Autowired(required = false) private RefreshTokenSessionRepository sessionRepository;
    @Autowired(required = false) private DeviceRepository deviceRepository;
    @Autowired(required = false) private InvitationRepository invitationRepository;
    @Autowired(required = false) private LoginAttemptRepository loginAttemptRepository;
    @Autowired(required = false) private UserWorkspaceMembershipRepository membershipRepository;
    @Autowired(required = false) private AccessEventRepo accessEventRepo;
    /**
     * Used only by itemsOf, to turn the item ids in audit events into items for display names.
     */
    @Autowired(required = false) private EntityManager workspaceItems;

    public AdminUserDirectoryService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /** Headline counts for the Users screen's stat bar. */
    public Map<String, Object> summary() {
        // Loads every user once, and all counts below come from this one in-memory list, so the
        // whole table is read on each call.
        List<User> all = userRepository.findAll();
        Date monthAgo = daysAgo(30);
        Date weekAgo = daysAgo(7);

        // total counts only users for which isDeletedOrAccessDisabled is false, and the
        // unconfirmed and two-factor counts use the same base. blocked and deleted count over all
        // users, so one user can appear in both.
        long alive = all.stream().filter(u -> !u.isDeletedOrAccessDisabled()).count();
        long unconfirmed = all.stream().filter(u -> !u.isDeletedOrAccessDisabled() && !u.isConfirmed()).count();
        long twoFactor = all.stream().filter(u -> !u.isDeletedOrAccessDisabled() && u.isTwoFactorEnabled()).count();
        long blocked = all.stream().filter(User::isAccessDisabled).count();
        long deleted = all.stream().filter(User::isDeleted).count();

        // One last-seen map serves all three activity counts below. countSeenSince ignores entries
        // for users outside the live set, so sessions of blocked or deleted users do not raise the
        // figures.
        Map<UUID, Date> lastSeen = lastSeenByUser();
        long activeMonth = countSeenSince(all, lastSeen, monthAgo);
        long activeWeek = countSeenSince(all, lastSeen, weekAgo);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", alive);
        out.put("deleted", deleted);
        out.put("blocked", blocked);
        out.put("unconfirmed", unconfirmed);
        out.put("twoFactorEnabled", twoFactor);
        out.put("activeLast7Days", activeWeek);
        out.put("activeLast30Days", activeMonth);
        // With the epoch as cutoff, countSeenSince counts every live user with any dated signal,
        // so the difference is the live users never seen. For example, 120 live users with 95
        // having a session or device date gives 25.
        out.put("neverSeen", alive - countSeenSince(all, lastSeen, new Date(0)));
        // Sums live sessions over all users. Without the session repository the key is still
        // present with 0, so the stat bar keeps its shape.
        out.put("openSessions", sessionRepository == null ? 0L : countOpenSessions());
        // This is the size of one page of at most 1000 failed attempts from the last 24 hours, so
        // the figure tops out at 1000.
        out.put("failedLoginsLast24h", loginAttemptRepository == null ? 0
                : loginAttemptRepository.findByOutcomeAndAttemptedAtAfterOrderByAttemptedAtDesc(
                        "FAILED", daysAgo(1), PageRequest.of(0, 1000)).size());
        return out;
    }

    /** Filtered, paged directory of users. Filtering is in-memory. */
    public Map<String, Object> list(String query, String status, int page, int size) {
        // The needle is trimmed and lower-cased once here. matchesQuery relies on that and only
        // lower-cases the user's fields.
        String needle = query == null ? "" : query.trim().toLowerCase();
        // Sorting by createdAt descending happens after filtering, so "total" below is the number
        // of matches, not of all users.
        List<User> all = userRepository.findAll().stream()
            .filter(user -> matchesQuery(user, needle))
            .filter(user -> matchesStatus(user, status))
            .sorted(Comparator.comparing(User::getCreatedAt, Comparator.nullsLast(Date::compareTo)).reversed())
            .toList();

        // Offset of the first row on the page. For example, page 2 with size 20 gives 40, so rows
        // 40 to 59 are shown, and a page past the end yields an empty list rather than an error.
        int from = Math.max(0, page) * Math.max(1, size);
        List<User> pageItems = from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));

        // Each lookup runs once per request and returns a map keyed by user id, so each row below
        // is filled by map reads rather than per-row queries. The inviter and place lookups are
        // narrowed to the users on this page, and the others cover all users.
        Map<UUID, Date> lastSeen = lastSeenByUser();
        Map<UUID, Long> broughtIn = broughtInCounts();
        Map<UUID, String> inviterOf = inviterNames(pageItems);
        Map<UUID, Long> sessions = openSessionsByUser();
        Map<UUID, String> whereFrom = lastPlaceByUser(pageItems);
        Map<UUID, Long> failedWeek = failedLoginsByUser(daysAgo(7));

        List<Map<String, Object>> rows = new ArrayList<>(pageItems.size());
        for (User user : pageItems) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", user.getId());
            row.put("name", user.getName());
            row.put("email", user.getEmail());
            row.put("status", statusOf(user));
            row.put("confirmed", user.isConfirmed());
            row.put("twoFactorEnabled", user.isTwoFactorEnabled());
            row.put("createdAt", user.getCreatedAt());
            // A missing map entry becomes null for lastSeenAt, lastPlace and invitedBy, and 0
            // through getOrDefault for the counts.
            row.put("lastSeenAt", lastSeen.get(user.getId()));
            row.put("openSessions", sessions.getOrDefault(user.getId(), 0L));
            row.put("lastPlace", whereFrom.get(user.getId()));
            row.put("invitedBy", inviterOf.get(user.getId()));
            row.put("broughtIn", broughtIn.getOrDefault(user.getId(), 0L));
            row.put("failedLoginsLast7Days", failedWeek.getOrDefault(user.getId(), 0L));
            rows.add(row);
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", all.size());
        // Echoes page and size as given, not as clamped for the offset.
        out.put("page", page);
        out.put("size", size);
        out.put("users", rows);
        return out;
    }

    /** One user in full: profile, security posture, activity, devices and sessions. */
    public Map<String, Object> detail(UUID userId) {
        // A missing user yields null rather than an exception, so the caller decides the not-found
        // response.
        User user = userRepository.findById(userId).orElse(null);
        if (user == null) return null;

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", user.getId());
        out.put("name", user.getName());
        out.put("email", user.getEmail());
        out.put("nickname", user.getNickname());
        out.put("username", user.getUsername());
        out.put("status", statusOf(user));
        out.put("confirmed", user.isConfirmed());
        out.put("twoFactorEnabled", user.isTwoFactorEnabled());
        out.put("createdAt", user.getCreatedAt());
        out.put("updatedAt", user.getUpdatedAt());
        out.put("lang", user.getLang());
        out.put("timeZone", user.getTimeZone());
        // Counts memberships from findByUserIdAndDeletedFalse, so removed memberships are not
        // included.
        out.put("workspaces", membershipCount(userId));

        out.put("sessions", sessionsOf(userId));
        out.put("devices", devicesOf(userId));
        // Reuses the list-view helper with a one-element list, so the inviter comes from the first
        // matching invitation found.
        out.put("invitedBy", inviterNames(List.of(user)).get(userId));
        // broughtInCounts builds the count for every inviter, and only this user's entry is read.
        out.put("broughtIn", broughtInCounts().getOrDefault(userId, 0L));
        out.put("invitesSent", invitesSentBy(userId));

        out.put("loginAttempts", attemptsOf(userId));
        // Holds the 50 most recent access events. activityLast30Days is a separate count query and
        // can exceed 50.
        out.put("activity", activityOf(userId, 50));
        out.put("activityLast30Days", activityCount(userId));
        return out;
    }

    /**
     * Failed logins over the last days: grouped by source, plus the most recent attempts.
     */
    public Map<String, Object> failedLogins(int days, int limit) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Reports supported=false with empty lists, so the caller can tell "no data source" from
        // "no failures".
        if (loginAttemptRepository == null) {
            out.put("supported", false);
            out.put("groups", List.of());
            out.put("recent", List.of());
            return out;
        }
        // Both queries share this cutoff. Days below 1 are raised to 1, so 0 becomes the last 24
        // hours, though the "days" key below echoes the raw argument.
        Date since = daysAgo(Math.max(1, days));

        // groupFailures turns failed attempts since the cutoff into rows with source IP, email,
        // attempt count and last time. The page caps the number of groups at limit, at least 1.
        List<Map<String, Object>> groups = loginAttemptRepository
                .groupFailures("FAILED", since, PageRequest.of(0, Math.max(1, limit))).stream()
                .map(group -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("ipAddress", group.getIpAddress());
                    row.put("email", group.getEmail());
                    row.put("attempts", group.getAttempts());
                    row.put("lastAttemptAt", group.getLastAttemptAt());
                    return row;
                }).toList();

        // Separately lists the individual failed attempts, newest first, with the same limit. Each
        // row is shaped by attemptJson, like the detail view's login attempts.
        List<Map<String, Object>> recent = loginAttemptRepository
                .findByOutcomeAndAttemptedAtAfterOrderByAttemptedAtDesc(
                        "FAILED", since, PageRequest.of(0, Math.max(1, limit)))
                .stream().map(this::attemptJson).toList();

        out.put("supported", true);
        out.put("days", days);
        out.put("groups", groups);
        out.put("recent", recent);
        return out;
    }

    /**
     * The access-event feed behind "who used what, when".
     *
     * <p>Filterable by user, workspace, item, action, outcome, free text and a time window.
     * All filters are optional: with none the feed is the latest activity across the platform.
     */
    public Map<String, Object> auditFeed(Instant from, Instant to, UUID userId, UUID workspaceId,
                                         String action, String outcome, String query,
                                         int page, int size) {
        // Convenience form with no item filter. It forwards a null itemId, which the spec treats
        // like any other absent filter.
        return auditFeed(from, to, userId, workspaceId, null, action, outcome, query, page, size);
    }

    public Map<String, Object> auditFeed(Instant from, Instant to, UUID userId, UUID workspaceId,
                                         UUID itemId, String action, String outcome, String query,
                                         int page, int size) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Same keys as the populated result minus "shown", so callers can read them without null
        // checks.
        if (accessEventRepo == null) {
            out.put("supported", false);
            out.put("events", List.of());
            out.put("total", 0);
            out.put("actions", List.of());
            return out;
        }

        // An "All" choice arrives from the UI and must mean no filter, not a literal match.
        final String safeAction = blankToNull(action);
        final String safeOutcome = blankToNull(outcome);

        // The lambda runs for both findAll and count below, so the page and the total are filtered
        // identically. Each non-null argument adds one predicate, and the predicates are ANDed
        // together.
        Specification<AccessEvent> spec = (root, criteriaQuery, cb) -> {
            List<Predicate> where = new ArrayList<>();
            // Both bounds are inclusive, so from and to at the same instant match events at
            // exactly that instant.
            if (from != null) where.add(cb.greaterThanOrEqualTo(root.<Instant>get("eventTime"), from));
            if (to != null) where.add(cb.lessThanOrEqualTo(root.<Instant>get("eventTime"), to));
            if (userId != null) where.add(cb.equal(root.get("userId"), userId));
            if (workspaceId != null) where.add(cb.equal(root.get("workspaceId"), workspaceId));
            if (itemId != null) where.add(cb.equal(root.get("itemId"), itemId));
            if (safeAction != null) where.add(cb.equal(root.get("action"), safeAction));
            if (safeOutcome != null) where.add(cb.equal(root.get("outcome"), safeOutcome));
            // Free text is matched case-insensitively as a substring against any of five columns.
            // The two ids are cast to strings, so part of a UUID also matches.
            String needle = query == null ? "" : query.trim().toLowerCase();
            if (!needle.isEmpty()) {
                String like = "%" + needle + "%";
                where.add(cb.or(
                    cb.like(cb.lower(root.get("action").as(String.class)), like),
                    cb.like(cb.lower(root.get("outcome").as(String.class)), like),
                    cb.like(cb.lower(root.get("via").as(String.class)), like),
                    cb.like(cb.lower(root.get("itemId").as(String.class)), like),
                    cb.like(cb.lower(root.get("userId").as(String.class)), like)));
            }
            // With no filters the conjunction is an always-true predicate, which makes the query
            // the unfiltered latest-activity feed.
            return where.isEmpty() ? cb.conjunction() : cb.and(where.toArray(new Predicate[0]));
        };

        // The page index is at least 0 and the size is clamped to 1..500, so 0 becomes 1 and 2000
        // becomes 500. Newest events come first.
        List<AccessEvent> events = accessEventRepo.findAll(spec,
                PageRequest.of(Math.max(0, page), Math.min(Math.max(1, size), 500),
                        Sort.by(Sort.Direction.DESC, "eventTime"))).getContent();

        // Name, login and item lookups are batched over the events on this page only, one call
        // each, rather than per row.
        Map<UUID, String> names = namesOf(events);
        Map<UUID, String> logins = loginsOf(events);
        Map<UUID, WorkspaceItem> items = itemsOf(events);

        List<Map<String, Object>> rows = new ArrayList<>();
        for (AccessEvent event : events) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", event.getId());
            row.put("at", event.getEventTime());
            row.put("userId", event.getUserId());
            row.put("userName", names.get(event.getUserId()));
            row.put("userLogin", logins.get(event.getUserId()));
            row.put("action", event.getAction());
            row.put("outcome", event.getOutcome());
            // The item type is sent as its enum constant name, or null when absent.
            row.put("itemType", event.getItemType() == null ? null : event.getItemType().name());
            row.put("itemId", event.getItemId());
            WorkspaceItem item = items.get(event.getItemId());
            row.put("itemName", displayNameOf(item));
            // itemDeleted is false both for a live item and for an item that could not be loaded.
            row.put("itemDeleted", item != null && item.isDeleted());
            row.put("workspaceId", event.getWorkspaceId());
            row.put("via", event.getVia());
            row.put("httpStatus", event.getHttpStatus());
            row.put("chainSeq", event.getChainSeq());
            row.put("severity", severityOf(event));
            rows.add(row);
        }

        out.put("supported", true);
        out.put("events", rows);
        // The total is a separate count with the same spec, so it covers all matches, not just
        // this page. "actions" comes from distinctActions, which takes no filter arguments.
        out.put("total", accessEventRepo.count(spec));
        out.put("shown", rows.size());
        out.put("actions", accessEventRepo.distinctActions());
        return out;
    }

    /**
     * How a row should read: denied, destructive (a delete or restore) or normal.
     *
     * <p>{@code denied} is decided by the outcome, not the action name: an event is a denial
     * because it was refused, whatever verb it was refused for.
     */
    private static String severityOf(AccessEvent event) {
        // The outcome test comes first, so an event with outcome "deny" and action "PAGE_DELETE"
        // reads denied, not destructive.
        if ("DENY".equalsIgnoreCase(event.getOutcome())) {
            return "denied";
        }
        // A null action is treated as empty and so reads normal. Because of the upper-casing and
        // substring test, "bulk_delete" reads destructive.
        String action = event.getAction() == null ? "" : event.getAction().toUpperCase();
        return (action.contains("DELETE") || action.contains("RESTORE")) ? "destructive" : "normal";
    }

    /**
     * The items the events refer to, looked up in one call through {@link EntityManager}.
     */
    private Map<UUID, WorkspaceItem> itemsOf(List<AccessEvent> events) {
        // Only distinct non-null item ids are sent. With none, or without the bean, the lookup is
        // skipped and every row gets a null item name.
        if (workspaceItems == null) return Map.of();
        Set<UUID> ids = events.stream()
            .map(AccessEvent::getItemId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        if (ids.isEmpty()) return Map.of();
        try {
            return workspaceItems.findWorkspaceItemsByIds(ids, true);
        } catch (Exception e) {
            // Item names are optional: a failed lookup leaves them out.
            return Map.of();
        }
    }

    /**
     * A readable name for the item: its name, else a page's or task's title.
     */
    private static String displayNameOf(WorkspaceItem item) {
        if (item == null) return null;
        // A non-blank name wins. A blank or null name falls through to the subtype's title, and
        // any other item type gets null.
        String name = item.getName();
        if (name != null && !name.isBlank()) return name;
        if (item instanceof Page page) return blankToNull(page.getTitle());
        if (item instanceof ProjectTask task) return blankToNull(task.getTitle());
        return null;
    }

    /**
     * Maps each distinct user id in the events to a display name through displayOf. Ids with no
     * matching user are absent, which leaves userName null in the row.
     */
    private Map<UUID, String> namesOf(List<AccessEvent> events) {
        Set<UUID> ids = events.stream().map(AccessEvent::getUserId)
            .filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) return Map.of();
        Map<UUID, String> out = new HashMap<>();
        for (User user : userRepository.findAllById(ids)) {
            out.put(user.getId(), displayOf(user));
        }
        return out;
    }

    /**
     * Same lookup as namesOf but keeps the email. Each method issues its own findAllById call.
     */
    private Map<UUID, String> loginsOf(List<AccessEvent> events) {
        Set<UUID> ids = events.stream().map(AccessEvent::getUserId)
            .filter(Objects::nonNull).collect(Collectors.toSet());
        if (ids.isEmpty()) return Map.of();
        Map<UUID, String> out = new HashMap<>();
        for (User user : userRepository.findAllById(ids)) {
            out.put(user.getId(), user.getEmail());
        }
        return out;
    }

    /** Empty and the literal "all" both mean "no filter" — a UI convention, never a value. */
    private static String blankToNull(String value) {
        return (value == null || value.isBlank() || "all".equalsIgnoreCase(value)) ? null : value;
    }

    // ------------------------------------------------------------------ matching

    private boolean matchesQuery(User user, String needle) {
        // An empty needle matches every user. Otherwise a substring hit in any of name, email,
        // nickname or username is enough.
        if (needle.isEmpty()) return true;
        return contains(user.getName(), needle)
            || contains(user.getEmail(), needle)
            || contains(user.getNickname(), needle)
            || contains(user.getUsername(), needle);
    }

    private static boolean contains(String value, String needle) {
        return value != null && value.toLowerCase().contains(needle);
    }

    private boolean matchesStatus(User user, String status) {
        // Uses the same "no filter" values as blankToNull. Any other value must equal a derived
        // status ignoring case, so an unknown value such as "pending" matches no user.
        if (status == null || status.isBlank() || "all".equalsIgnoreCase(status)) return true;
        return status.equalsIgnoreCase(statusOf(user));
    }

    private static String statusOf(User user) {
        // The checks run in this order, so a user who is both access-disabled and deleted reports
        // as blocked. The unconfirmed label applies only to users who are neither.
        if (user.isAccessDisabled()) return "blocked";
        if (user.isDeleted()) return "deleted";
        if (!user.isConfirmed()) return "unconfirmed";
        return "active";
    }

    /** Failed-login counts per user in one read, not one per row. */
    private Map<UUID, Long> failedLoginsByUser(Date since) {
        if (loginAttemptRepository == null) return Map.of();
        Map<UUID, Long> out = new HashMap<>();
        // Reads at most the 5000 newest failed attempts in the window, so older ones beyond that
        // page are not counted. Attempts not tied to a user id are skipped.
        for (LoginAttempt attempt : loginAttemptRepository
                .findByOutcomeAndAttemptedAtAfterOrderByAttemptedAtDesc(
                        "FAILED", since, PageRequest.of(0, 5000))) {
            if (attempt.getUserId() == null) continue;
            out.merge(attempt.getUserId(), 1L, Long::sum);
        }
        return out;
    }

    // ------------------------------------------------------------------ activity

    /** Most recent live signal per user, drawn from both sessions and devices. */
    private Map<UUID, Date> lastSeenByUser() {
        Map<UUID, Date> out = new HashMap<>();
        if (sessionRepository != null) {
            for (RefreshTokenSession session : sessionRepository.findAll()) {
                // A session never used since it was issued counts as seen at its creation time.
                Date seen = session.getLastUsedAt() == null ? session.getCreatedAt() : session.getLastUsedAt();
                merge(out, session.getUserId(), seen);
            }
        }
        if (deviceRepository != null) {
            for (Device device : deviceRepository.findAll()) {
                // Devices and sessions merge into one map, so the later source wins. A session
                // used on the 3rd and a device active on the 5th give the 5th.
                merge(out, device.getUserId(), device.getLastActiveAt());
            }
        }
        return out;
    }

    /**
     * Keeps the later of the known and candidate dates. A null id or date leaves the map
     * unchanged.
     */
    private static void merge(Map<UUID, Date> out, UUID userId, Date candidate) {
        if (userId == null || candidate == null) return;
        Date known = out.get(userId);
        if (known == null || candidate.after(known)) {
            out.put(userId, candidate);
        }
    }

    private static long countSeenSince(List<User> users, Map<UUID, Date> lastSeen, Date since) {
        // Rebuilt on each call, and only users for which isDeletedOrAccessDisabled is false are
        // included.
        Set<UUID> alive = users.stream()
            .filter(u -> !u.isDeletedOrAccessDisabled())
            .map(User::getId)
            .collect(Collectors.toSet());
        return lastSeen.entrySet().stream()
            .filter(entry -> alive.contains(entry.getKey()))
            .filter(entry -> entry.getValue() != null && entry.getValue().after(since))
            .count();
    }

    private long countOpenSessions() {
        return openSessionsByUser().values().stream().mapToLong(Long::longValue).sum();
    }

    /**
     * A session is open when it is not revoked and either has no expiry or expires after now. The
     * same rule sets the "live" flag in sessionsOf.
     */
    private Map<UUID, Long> openSessionsByUser() {
        if (sessionRepository == null) return Map.of();
        Date now = new Date();
        return sessionRepository.findAll().stream()
            .filter(session -> session.getRevokedAt() == null)
            .filter(session -> session.getExpiresAt() == null || session.getExpiresAt().after(now))
            .filter(session -> session.getUserId() != null)
            .collect(Collectors.groupingBy(RefreshTokenSession::getUserId, Collectors.counting()));
    }

    // ------------------------------------------------------------------ invitations

    private Map<UUID, Long> broughtInCounts() {
        if (invitationRepository == null) return Map.of();
        // Only invitations with both an inviter and an invitee are counted, which are the accepted
        // ones by the rule in invitesSentBy, so pending invitations do not raise the number.
        return invitationRepository.findAll().stream()
            .filter(invitation -> invitation.getInviterId() != null)
            .filter(invitation -> invitation.getInviteeId() != null)
            .collect(Collectors.groupingBy(Invitation::getInviterId, Collectors.counting()));
    }

    private Map<UUID, String> inviterNames(List<User> users) {
        if (invitationRepository == null || users.isEmpty()) return Map.of();
        Set<UUID> ids = users.stream().map(User::getId).collect(Collectors.toSet());
        Map<UUID, UUID> inviterByInvitee = new HashMap<>();
        // putIfAbsent keeps the first invitation found for each invitee in the repository's
        // iteration order, so a user invited twice gets one inviter.
        for (Invitation invitation : invitationRepository.findAll()) {
            if (invitation.getInviteeId() == null || !ids.contains(invitation.getInviteeId())) continue;
            if (invitation.getInviterId() == null) continue;
            inviterByInvitee.putIfAbsent(invitation.getInviteeId(), invitation.getInviterId());
        }
        Map<UUID, String> out = new HashMap<>();
        // Runs one findById per invitee on the page. An inviter whose user row is gone leaves that
        // invitee without an entry.
        for (Map.Entry<UUID, UUID> entry : inviterByInvitee.entrySet()) {
            userRepository.findById(entry.getValue())
                .ifPresent(inviter -> out.put(entry.getKey(), displayOf(inviter)));
        }
        return out;
    }

    private List<Map<String, Object>> invitesSentBy(UUID userId) {
        if (invitationRepository == null) return List.of();
        // userId.equals skips invitations with a null inviter. Results are ordered by createdAt
        // descending and capped at 100.
        return invitationRepository.findAll().stream()
            .filter(invitation -> userId.equals(invitation.getInviterId()))
            .sorted(Comparator.comparing(Invitation::getCreatedAt, Comparator.nullsLast(Date::compareTo)).reversed())
            .limit(100)
            .map(invitation -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("email", invitation.getEmail());
                row.put("createdAt", invitation.getCreatedAt());
                // An invitation counts as accepted once it has an invitee id.
                row.put("accepted", invitation.getInviteeId() != null);
                return row;
            }).toList();
    }

    private static String displayOf(User user) {
        // Falls back to the email when the name is null or blank.
        return user.getName() != null && !user.getName().isBlank() ? user.getName() : user.getEmail();
    }

    // ------------------------------------------------------------------ sessions, devices

    private List<Map<String, Object>> sessionsOf(UUID userId) {
        if (sessionRepository == null) return List.of();
        Date now = new Date();
        // Loads every session and filters by user in memory. At most 100 are returned, ordered by
        // createdAt descending.
        return sessionRepository.findAll().stream()
            .filter(session -> userId.equals(session.getUserId()))
            .sorted(Comparator.comparing(RefreshTokenSession::getCreatedAt, Comparator.nullsLast(Date::compareTo)).reversed())
            .limit(100)
            .map(session -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", session.getId());
                row.put("ipAddress", session.getIpAddress());
                row.put("userAgent", session.getUserAgent());
                row.put("deviceId", session.getDeviceId());
                row.put("createdAt", session.getCreatedAt());
                row.put("lastUsedAt", session.getLastUsedAt());
                row.put("expiresAt", session.getExpiresAt());
                row.put("revokedAt", session.getRevokedAt());
                row.put("compromised", session.isCompromised());
                row.put("live", session.getRevokedAt() == null
                        && (session.getExpiresAt() == null || session.getExpiresAt().after(now)));
                return row;
            }).toList();
    }

    private List<Map<String, Object>> devicesOf(UUID userId) {
        if (deviceRepository == null) return List.of();
        return deviceRepository.findAll().stream()
            .filter(device -> userId.equals(device.getUserId()))
            .sorted(Comparator.comparing(Device::getLastActiveAt, Comparator.nullsFirst(Date::compareTo)).reversed())
            .limit(50)
            .map(device -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", device.getId());
                row.put("name", device.getName());
                row.put("type", device.getDeviceType());
                row.put("ipAddress", device.getIpAddress());
                row.put("location", device.getLocation());
                row.put("userAgent", device.getUserAgent());
                row.put("lastActiveAt", device.getLastActiveAt());
                row.put("revokedAt", device.getRevokedAt());
                return row;
            }).toList();
    }

    /** Location (or else IP) of each user's most recently active device, so the list can show where someone is coming from. */
    private Map<UUID, String> lastPlaceByUser(List<User> users) {
        if (deviceRepository == null || users.isEmpty()) return Map.of();
        Set<UUID> ids = users.stream().map(User::getId).collect(Collectors.toSet());
        Map<UUID, Device> latest = new HashMap<>();
        for (Device device : deviceRepository.findAll()) {
            if (device.getUserId() == null || !ids.contains(device.getUserId())) continue;
            Device known = latest.get(device.getUserId());
            // A device with a date replaces one without, and a later date replaces an earlier one.
            // A dateless device is kept only if it is the first seen for that user.
            if (known == null || (device.getLastActiveAt() != null
                    && (known.getLastActiveAt() == null || device.getLastActiveAt().after(known.getLastActiveAt())))) {
                latest.put(device.getUserId(), device);
            }
        }
        Map<UUID, String> out = new HashMap<>();
        latest.forEach((userId, device) -> {
            // Location is preferred when non-blank, else the IP. When both are blank the user gets
            // no entry, and the row shows null.
            String place = device.getLocation() != null && !device.getLocation().isBlank()
                    ? device.getLocation() : device.getIpAddress();
            if (place != null && !place.isBlank()) out.put(userId, place);
        });
        return out;
    }

    // ------------------------------------------------------------------ login attempts, activity

    private List<Map<String, Object>> attemptsOf(UUID userId) {
        if (loginAttemptRepository == null) return List.of();
        // The 50 most recent attempts of any outcome for this user.
        return loginAttemptRepository.findByUserIdOrderByAttemptedAtDesc(userId, PageRequest.of(0, 50))
            .stream().map(this::attemptJson).toList();
    }

    /**
     * Shared row shape for per-user attempts and for the failed-login report.
     */
    private Map<String, Object> attemptJson(LoginAttempt attempt) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", attempt.getId());
        row.put("email", attempt.getEmail());
        row.put("outcome", attempt.getOutcome());
        row.put("ipAddress", attempt.getIpAddress());
        row.put("userAgent", attempt.getUserAgent());
        row.put("attemptedAt", attempt.getAttemptedAt());
        return row;
    }

    private List<Map<String, Object>> activityOf(UUID userId, int limit) {
        if (accessEventRepo == null) return List.of();
        // Unlike auditFeed, these rows carry no user or item names.
        return accessEventRepo.findByUserIdOrderByEventTimeDesc(userId, PageRequest.of(0, limit))
            .stream().map(event -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", event.getId());
                row.put("at", event.getEventTime());
                row.put("action", event.getAction());
                row.put("outcome", event.getOutcome());
                row.put("itemType", event.getItemType() == null ? null : event.getItemType().name());
                row.put("itemId", event.getItemId());
                row.put("workspaceId", event.getWorkspaceId());
                row.put("via", event.getVia());
                row.put("httpStatus", event.getHttpStatus());
                row.put("chainSeq", event.getChainSeq());
                return row;
            }).toList();
    }

    private long activityCount(UUID userId) {
        // Counts events strictly after 30 days ago, converting the Date cutoff to an Instant to
        // compare with the event time.
        return accessEventRepo == null ? 0L
                : accessEventRepo.countByUserIdAndEventTimeAfter(userId, daysAgo(30).toInstant());
    }

    // ------------------------------------------------------------------ membership

    private long membershipCount(UUID userId) {
        return membershipRepository == null ? 0L
            : membershipRepository.findByUserIdAndDeletedFalse(userId).size();
    }

    private static Date daysAgo(int days) {
        // The 24L makes the product use long arithmetic. 30 days is 2,592,000,000 ms, beyond the
        // int maximum of 2,147,483,647, so an int product would wrap.
        return new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
    }
}
