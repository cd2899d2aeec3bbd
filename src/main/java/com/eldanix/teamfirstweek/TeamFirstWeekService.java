/*
 * Tracks a workspace owner's progress through five first-week steps and emails reminders for the
 * earliest step still missing. Client events go through record, which keeps only the owner's
 * events and passes them to the Store. Both progress and tick read State back from the Store.
 * Before using it, each first records a join once the member count shows a second member. For
 * workspaces started between one and seven days ago, tick picks at most one nudge per workspace
 * per run. It mails only after Store.claim reports success, so the store's claim columns decide
 * what is sent.
 */
package com.eldanix.teamfirstweek;

import com.eldanix.reminders.ReminderTexts;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class TeamFirstWeekService {

    /**
     * The names are the client event strings upper-cased; MEMBER_JOINED has no client string and
     * is only derived from the member count.
     */
    public enum Event { TEAM_CREATED, MEMBERS_INVITED, MEMBER_JOINED, FIRST_DRIVE_UPLOAD, FIRST_CALL }
    public enum Nudge { INVITE_COLLEAGUES("invite-colleagues"), REMIND_COLLEAGUES("remind-colleagues"), MOVE_FILES("move-files"), HOLD_FIRST_CALL("hold-first-call");
        private final String clientId; Nudge(String id) { clientId = id; }
        public String clientId() { return clientId; }
    }

    /**
     * Matches the five keys that steps and empty produce.
     */
    public static final int TOTAL_STEPS = 5;
    /**
     * A workspace is first nudged no sooner than 24 hours after it started and never after 7 days;
     * the one-day cooldown becomes the cutoff handed to Store.claim.
     */
    private static final Duration FIRST_MAIL_AFTER = Duration.ofHours(24);
    private static final Duration MAIL_COOLDOWN = Duration.ofDays(1);
    private static final Duration WINDOW = Duration.ofDays(7);
    /**
     * member_joined is absent, so a join cannot be reported by a client.
     */
    private static final Set<String> CLIENT_EVENTS = Set.of("team_created", "members_invited", "first_drive_upload", "first_call");

    private final Store store;
    private final Access access;
    private final Members members;
    private final Owners owners;
    private final Mailer mailer;
    private final OptOuts optOuts;
    private final UnsubscribeLinks unsubscribe;
    private final String appBase;

    public record Owner(String email, String language, boolean confirmed) {}
    public record Progress(int completed, int total, boolean active, Map<String, Boolean> steps) {}
    /**
     * Each step timestamp stays null until that step happens; sent maps each nudge already claimed
     * to its claim time.
     */
    public record State(UUID workspaceId, UUID ownerUserId, Instant startedAt, Instant invitedAt, Instant joinedAt, Instant firstFileAt, Instant firstCallAt, Instant lastNudgeAt, Map<Nudge, Instant> sent) {
        /**
         * A null map becomes empty, and any other map is copied so later changes to the caller's
         * map do not leak in.
         */
        public State { sent = sent == null ? Map.of() : Map.copyOf(sent); }
        public static State started(UUID workspace, UUID owner, Instant at) { return new State(workspace, owner, at, null, null, null, null, null, Map.of()); }
        /**
         * TEAM_CREATED returns the state unchanged because startedAt is fixed at creation; every
         * other event fills only its own field.
         */
        public State with(Event event, Instant at) { return switch (event) { case TEAM_CREATED -> this; case MEMBERS_INVITED -> new State(workspaceId, ownerUserId, startedAt, first(invitedAt, at), joinedAt, firstFileAt, firstCallAt, lastNudgeAt, sent); case MEMBER_JOINED -> new State(workspaceId, ownerUserId, startedAt, invitedAt, first(joinedAt, at), firstFileAt, firstCallAt, lastNudgeAt, sent); case FIRST_DRIVE_UPLOAD -> new State(workspaceId, ownerUserId, startedAt, invitedAt, joinedAt, first(firstFileAt, at), firstCallAt, lastNudgeAt, sent); case FIRST_CALL -> new State(workspaceId, ownerUserId, startedAt, invitedAt, joinedAt, firstFileAt, first(firstCallAt, at), lastNudgeAt, sent); }; }
        /**
         * Replaces lastNudgeAt and the whole sent map in one step.
         */
        public State withMail(Instant at, Map<Nudge, Instant> newSent) { return new State(workspaceId, ownerUserId, startedAt, invitedAt, joinedAt, firstFileAt, firstCallAt, at, newSent); }
        // keeps the earliest timestamp once set
        private static Instant first(Instant old, Instant value) { return old == null ? value : old; }
    }

    public interface Store {
        void record(UUID workspaceId, UUID ownerUserId, Event event, Instant at);
        Optional<State> find(UUID workspaceId);
        List<State> candidates(Instant startedAfter, Instant startedBefore);
        void joined(UUID workspaceId, Instant at);
        boolean claim(UUID workspaceId, Nudge nudge, Instant at, Instant dailyCutoff);
    }

    public interface Access { boolean isOwner(UUID userId, UUID workspaceId); }
    public interface Members { int count(UUID workspaceId); }
    public interface Owners { Optional<Owner> find(UUID ownerUserId); }
    public interface Mailer { void send(String to, ReminderTexts.Letter letter, String idempotencyKey); }
    public interface OptOuts { boolean optedOut(String email); }
    public interface UnsubscribeLinks { String link(String email, String language); }

    public TeamFirstWeekService(Store store, Access access, Members members, Owners owners, Mailer mailer, OptOuts optOuts, UnsubscribeLinks unsubscribe, String appBase) {
        this.store = store; this.access = access; this.members = members; this.owners = owners; this.mailer = mailer; this.optOuts = optOuts; this.unsubscribe = unsubscribe; this.appBase = strip(appBase);
    }

    public void record(UUID userId, String event, Map<String, Object> data, Instant at) {
        // Returns silently on any null argument or on an event string outside CLIENT_EVENTS.
        if (userId == null || event == null || !CLIENT_EVENTS.contains(event) || data == null) return;
        UUID workspace = uuid(data.get("workspaceId"));
        // A workspaceId that is missing or not a UUID string parses to null and is dropped, as is
        // one the user does not own.
        if (workspace == null || !access.isOwner(userId, workspace)) return;
        // Upper-casing with Locale.ROOT maps first_drive_upload to FIRST_DRIVE_UPLOAD whatever the
        // default locale is; a null time falls back to the server clock.
        store.record(workspace, userId, Event.valueOf(event.toUpperCase(Locale.ROOT)), at == null ? Instant.now() : at);
    }

    public Progress progress(UUID userId, UUID workspaceId, Instant now) {
        // Null ids and non-owners both get Forbidden.
        if (userId == null || workspaceId == null || !access.isOwner(userId, workspaceId)) throw new Forbidden();
        State state = store.find(workspaceId).orElse(null);
        // No row yet: all five steps false and inactive.
        if (state == null) return empty();
        state = refreshJoined(state, now == null ? Instant.now() : now);
        Map<String, Boolean> steps = steps(state);
        // Since team_created is always true for an existing row, done is at least 1 here.
        int done = (int) steps.values().stream().filter(Boolean::booleanValue).count();
        // Active means unfinished and still inside seven days. For example, a start on day 1 at
        // 09:00 checked on day 8 at 09:00 is not before start plus 7 days, so it is inactive.
        return new Progress(done, TOTAL_STEPS, done < TOTAL_STEPS && (now == null ? Instant.now() : now).isBefore(state.startedAt().plus(WINDOW)), steps);
    }

    public int tick(Instant now) {
        Instant at = now == null ? Instant.now() : now;
        int sent = 0;
        // With at = day 10 12:00, this asks for starts from day 3 12:00 through day 9 12:00.
        for (State raw : store.candidates(at.minus(WINDOW), at.minus(FIRST_MAIL_AFTER))) {
            State state = refreshJoined(raw, at);
            Optional<Nudge> next = next(state);
            if (next.isEmpty()) continue;
            Owner owner = owners.find(state.ownerUserId()).orElse(null);
            // Skips owners who cannot be found, are unconfirmed, have no usable email, or have
            // opted out.
            if (owner == null || !owner.confirmed() || blank(owner.email()) || optOuts.optedOut(owner.email())) continue;
            // The claim comes before the send. False means this nudge was already claimed or
            // another one went out after the cooldown cutoff, so nothing is mailed.
            if (!store.claim(state.workspaceId(), next.get(), at, at.minus(MAIL_COOLDOWN))) continue;
            ReminderTexts.Letter letter = TeamFirstWeekLetters.letter(next.get(), owner.language(), workspaceUrl(state.workspaceId(), next.get()), unsubscribe.link(owner.email(), owner.language()));
            // The key is the same for every send of one nudge to one workspace.
            mailer.send(owner.email(), letter, "team-first-week:" + next.get().clientId() + ":" + state.workspaceId());
            sent++;
        }
        return sent;
    }

    // a second member in the workspace counts as someone having joined
    private State refreshJoined(State state, Instant at) {
        // The count is checked only while no join is recorded. Afterwards the row is reread so the
        // returned state carries the timestamp the store kept. If the row is gone, it falls back
        // to an in-memory update.
        if (state.joinedAt() == null && members.count(state.workspaceId()) > 1) {
            store.joined(state.workspaceId(), at);
            return store.find(state.workspaceId()).orElse(state.with(Event.MEMBER_JOINED, at));
        }
        return state;
    }

    private Optional<Nudge> next(State state) {
        // Only the earliest missing step is considered. If its nudge was already sent, the result
        // is empty rather than moving on: with no invite yet and the invite mail sent, neither the
        // file mail nor the call mail goes out.
        if (state.invitedAt() == null) return unsent(state, Nudge.INVITE_COLLEAGUES);
        if (state.joinedAt() == null) return unsent(state, Nudge.REMIND_COLLEAGUES);
        if (state.firstFileAt() == null) return unsent(state, Nudge.MOVE_FILES);
        if (state.firstCallAt() == null) return unsent(state, Nudge.HOLD_FIRST_CALL);
        return Optional.empty();
    }

    private static Optional<Nudge> unsent(State state, Nudge nudge) { return state.sent().containsKey(nudge) ? Optional.empty() : Optional.of(nudge); }
    /**
     * MOVE_FILES links to the import settings and every other nudge to the workspace home.
     * Trailing slashes were stripped from appBase, so exactly one slash joins base and id.
     */
    private String workspaceUrl(UUID workspaceId, Nudge nudge) { return appBase + "/" + workspaceId + (nudge == Nudge.MOVE_FILES ? "/settings/import" : "/home"); }
    /**
     * Same keys in the same order as steps, all false.
     */
    private static Progress empty() { Map<String, Boolean> steps = new LinkedHashMap<>(); steps.put("team_created", false); steps.put("members_invited", false); steps.put("member_joined", false); steps.put("first_drive_upload", false); steps.put("first_call", false); return new Progress(0, TOTAL_STEPS, false, steps); }

    private static Map<String, Boolean> steps(State state) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        // Always true, because a row exists only after some event was recorded for the workspace.
        out.put("team_created", true);
        out.put("members_invited", state.invitedAt() != null);
        out.put("member_joined", state.joinedAt() != null);
        out.put("first_drive_upload", state.firstFileAt() != null);
        out.put("first_call", state.firstCallAt() != null);
        return out;
    }
    /**
     * Accepts any value whose string form is a UUID; anything else yields null instead of an
     * exception.
     */
    private static UUID uuid(Object value) { try { return value == null ? null : UUID.fromString(String.valueOf(value)); } catch (IllegalArgumentException ignored) { return null; } }
    private static boolean blank(String value) { return value == null || value.isBlank(); }
    /**
     * A null base becomes empty, so links then start with the slash.
     */
    private static String strip(String value) { return value == null ? "" : value.replaceAll("/+$", ""); }
    /**
     * Thrown by progress when the caller does not own the workspace.
     */
    public static final class Forbidden extends RuntimeException {}
}
