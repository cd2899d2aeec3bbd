package com.eldanix.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Turns a concluded meeting's material into the ordered beats of a recap of at most
 * {@link #MAX_SECONDS} seconds.
 *
 * <p>Pure and IO-free: every input arrives as plain data ({@link Material}) and every output is
 * plain data ({@link Beat}).
 */
public final class MeetingRecapScript {

    private MeetingRecapScript() {}

    /** Hard ceiling on the recap's runtime. */
    public static final double MAX_SECONDS = 40.0;
    /** Lead-in before a spoken start, so a cut opens just ahead of the words. */
    public static final double LEAD_IN_SECONDS = 0.5;
    /** Budget reserved for the opening frame before any claim beat. */
    static final double OPENING_SECONDS = 2.5;
    /** Budget reserved for the attendee beat (omitted entirely when nobody is named). */
    static final double CAST_SECONDS = 3.5;
    /** Budget for a single "what we talked about" line. */
    static final double TOPIC_SECONDS = 3.5;
    /** Budget for a decision. */
    static final double DECISION_SECONDS = 4.0;
    /** Budget for an open item / commitment / risk. */
    static final double OPEN_SECONDS = 3.5;
    /** Budget for a quoted moment. */
    static final double MOMENT_SECONDS = 4.0;
    /** Minimum spacing between two chosen claims of the same role. */
    static final double MIN_GAP_SECONDS = 15.0;
    /** Where the opening frame is cut when no attendee's first-heard time is known. */
    static final double SETTLE_SECONDS = 12.0;
    /** Near-duplicate threshold for folding one claim into another. */
    private static final double RESTATEMENT_OVERLAP = 0.7;
    private static final int MAX_NAMES = 4;

    public enum Role { OPENING, CAST, TOPIC, DECISION, OPEN, MOMENT }

    /**
     * One cut's worth of story: what supports the words on screen, and the words.
     *
     * <p>{@code anchorSec} is the offset inside the recording where the beat's clip starts; null when
     * there is none. {@code quote} is the claim's quote, {@code full} the whole text before shortening,
     * and {@code lead} the meeting line (date and length) shown with the beat.
     */
    public record Beat(
            Role role,
            String badge,
            String text,
            String note,
            UUID personId,
            Double anchorSec,
            double seconds,
            String quote,
            String full,
            String lead) {

        /** True when the shown text is only part of the full text. */
        public boolean isTrimmed() {
            // A null or blank full text never counts as trimmed.
            return full != null && !full.isBlank() && !full.equals(text);
        }
    }

    /** An attendee with their total speaking time and when they were first heard. */
    public record Attendee(UUID personId, String name, long spokenMs, Long firstHeardMs) {}

    /**
     * One reviewed claim. {@code startMs} is the moment it was spoken; a claim without it is never
     * shown.
     */
    public record Claim(
            String kind,
            String text,
            String speaker,
            UUID personId,
            Long startMs,
            String quote,
            String reviewStatus) {}

    /** Everything the script is written from. */
    public record Material(
            String title,
            Date occurredAt,
            long durationMs,
            List<Attendee> attendees,
            List<Claim> claims) {}

    /**
     * Whether a claim can be shown: it has text, a quote and a non-negative start, and was not
     * rejected in review.
     */
    public static boolean rests(Claim claim) {
        // A null review status becomes the string "null", so it is kept. Only "REJECTED" is
        // excluded, ignoring case and surrounding spaces.
        return claim != null
                && claim.text() != null && !claim.text().isBlank()
                && claim.quote() != null && !claim.quote().isBlank()
                && claim.startMs() != null && claim.startMs() >= 0
                && !"REJECTED".equalsIgnoreCase(String.valueOf(claim.reviewStatus()).trim());
    }

    public static List<Beat> write(Material material) {
        if (material == null) return List.of();

        List<Claim> claims = admitted(material.claims());
        // Without a claim worth showing there is no recap.
        if (claims.isEmpty()) return List.of();

        Double rooms = settled(material.attendees());
        List<Beat> beats = new ArrayList<>();
        Beat opening = opening(material, rooms);
        if (opening != null) beats.add(opening);
        Beat cast = cast(material.attendees(), rooms == null ? null : openingAt(rooms, material.durationMs()));
        if (cast != null) beats.add(cast);

        String lead = meetingLine(material);
        // The opening beat is always present, so this is 2.5 seconds, or 6.0 with the cast beat.
        // With the cast, claims get 34.0 of the 40.
        double reserved = beats.stream().mapToDouble(Beat::seconds).sum();
        List<Claim> chosen = choose(claims, MAX_SECONDS - reserved);
        // If no claim fits the remaining budget, the recap is dropped entirely, not left with just
        // its opening beats.
        if (chosen.isEmpty()) return List.of();

        // Story order is fixed: moments, then topics, then decisions, then what is open; each by start.
        for (Role role : List.of(Role.MOMENT, Role.TOPIC, Role.DECISION, Role.OPEN)) {
            List<Claim> own = chosen.stream()
                    .filter(c -> roleOf(c.kind()) == role)
                    .sorted(Comparator.comparingLong(Claim::startMs))
                    .toList();
            for (Claim c : own) beats.add(claimBeat(role, c));
        }

        // The same meeting line is attached to every beat, including the opening and the cast.
        return beats.stream().map(b -> withLead(b, lead)).toList();
    }

    /** Whether the beats hold at least one claim beat; without one a recap is not worth rendering. */
    public static boolean worthRendering(List<Beat> beats) {
        return beats != null && beats.stream().anyMatch(b -> isClaim(b.role()));
    }

    /** The total screen time of the beats. */
    public static double seconds(List<Beat> beats) {
        return beats == null ? 0 : beats.stream().mapToDouble(Beat::seconds).sum();
    }

    private static boolean isClaim(Role role) {
        return role == Role.TOPIC || role == Role.DECISION || role == Role.OPEN || role == Role.MOMENT;
    }

    /**
     * The claims that rest, ordered by start, with restatements of the same role folded into one.
     */
    private static List<Claim> admitted(List<Claim> claims) {
        if (claims == null || claims.isEmpty()) return List.of();

        List<Claim> anchored = new ArrayList<>();
        for (Claim c : claims) {
            if (rests(c)) anchored.add(c);
        }
        // After this sort, the earliest of a set of restatements is the one kept. A later one
        // replaces it only through betterIdentified.
        anchored.sort(Comparator.comparingLong(Claim::startMs));

        // A restatement of a kept claim is folded into it rather than shown again.
        List<Claim> unique = new ArrayList<>();
        for (Claim c : anchored) {
            int existing = indexOfSame(unique, c);
            if (existing < 0) {
                unique.add(c);
                continue;
            }
            // The replacement takes the earlier claim's position, so the list may no longer be
            // strictly in start order. The story order is re-sorted in write.
            if (betterIdentified(c, unique.get(existing))) unique.set(existing, c);
        }
        return List.copyOf(unique);
    }

    private static int indexOfSame(List<Claim> kept, Claim c) {
        for (int i = 0; i < kept.size(); i++) {
            Claim k = kept.get(i);
            // Claims fold only within the same role, on a restatement of either the text or the
            // quote.
            if (roleOf(k.kind()) == roleOf(c.kind())
                    && (MeetingTextSimilarity.isRestatement(k.text(), c.text(), RESTATEMENT_OVERLAP)
                        || MeetingTextSimilarity.isRestatement(k.quote(), c.quote(), RESTATEMENT_OVERLAP))) {
                return i;
            }
        }
        return -1;
    }

    /** Prefer the version whose speaker is identified as a person. */
    private static boolean betterIdentified(Claim candidate, Claim kept) {
        return kept.personId() == null && candidate.personId() != null;
    }

    /**
     * Fill the budget left after the opening beats, round by round in priority order, while every
     * beat still fits. A claim that would overflow is skipped (a later, smaller one may still fit).
     */
    private static List<Claim> choose(List<Claim> claims, double budgetSeconds) {
        Map<Role, List<Claim>> byRole = new EnumMap<>(Role.class);
        for (Claim c : claims) byRole.computeIfAbsent(roleOf(c.kind()), r -> new ArrayList<>()).add(c);

        // Moment first, then the decision, then what is open, then the topic.
        List<Role> priority = List.of(Role.MOMENT, Role.DECISION, Role.OPEN, Role.TOPIC);

        List<Claim> taken = new ArrayList<>();
        double spent = 0;
        boolean progressed = true;
        // Each round takes at most one claim per role and stops once a whole round takes nothing.
        // With 34.0: two full rounds cost 15.0 each, then a moment brings it to 34.0, and
        // everything else overflows.
        while (progressed) {
            progressed = false;
            for (Role role : priority) {
                List<Claim> bucket = byRole.getOrDefault(role, List.of());
                // This takes the earliest claim in the bucket that is neither taken nor too close
                // to a taken one of its role.
                Claim next = bucket.stream()
                        .filter(c -> !taken.contains(c))
                        .filter(c -> !crowds(taken, c))
                        .findFirst().orElse(null);
                if (next == null) continue;
                double cost = secondsFor(role);
                // A continue rather than a break, so a cheaper role later in the round can still
                // fit.
                if (spent + cost > budgetSeconds) continue;
                taken.add(next);
                spent += cost;
                progressed = true;
            }
        }
        return taken;
    }

    /** Whether a claim of the same role was already taken within {@link #MIN_GAP_SECONDS}. */
    private static boolean crowds(List<Claim> taken, Claim candidate) {
        // Spacing is compared in milliseconds, 15000 here. Claims exactly 15 s apart are allowed,
        // and claims of different roles may sit arbitrarily close.
        return taken.stream().anyMatch(t -> Math.abs(t.startMs() - candidate.startMs()) < MIN_GAP_SECONDS * 1000
                && roleOf(t.kind()) == roleOf(candidate.kind()));
    }

    private static Beat claimBeat(Role role, Claim c) {
        // Open a hair before the words so the cut does not start mid-phrase.
        double at = Math.max(0, c.startMs() / 1000.0 - LEAD_IN_SECONDS);
        String fullMoment = flatten(c.text());
        return new Beat(role, badge(role), MeetingRecapStory.shorten(c.text()),
                blankToNull(c.speaker()), c.personId(), round(at), secondsFor(role), c.quote(), fullMoment, null);
    }

    private static Beat opening(Material material, Double rooms) {
        String date = blankToNull(material.title());
        // A blank title falls back to a fixed label with a null full text, so that beat never
        // reads as trimmed.
        return new Beat(Role.OPENING, badge(Role.OPENING),
                date == null ? "Совещание" : MeetingRecapStory.shorten(date),
                null, null, openingAt(rooms, material.durationMs()), OPENING_SECONDS,
                null, date == null ? null : flatten(date), null);
    }

    private static Beat cast(List<Attendee> attendees, Double rooms) {
        if (attendees == null || attendees.isEmpty()) return null;
        List<Attendee> ordered = new ArrayList<>(attendees);
        // Highest speaking time first. The set below keeps a repeated name at its first,
        // most-speaking place.
        ordered.sort(Comparator.comparingLong(Attendee::spokenMs).reversed());
        // Each name once, most speaking time first.
        Set<String> names = new LinkedHashSet<>();
        for (Attendee a : ordered) {
            String name = blankToNull(a.name());
            if (name != null) names.add(name);
        }
        if (names.isEmpty()) return null;
        List<String> list = new ArrayList<>(names);
        // With 6 distinct names, the first 4 are shown followed by " и ещё 2". The note counts
        // distinct names, not attendees.
        String line = list.size() <= MAX_NAMES
                ? String.join(", ", list)
                : String.join(", ", list.subList(0, MAX_NAMES)) + " и ещё " + (list.size() - MAX_NAMES);
        // Anchor the cast right after the opening frame.
        Double at = rooms == null ? null : round(rooms + OPENING_SECONDS);
        return new Beat(Role.CAST, badge(Role.CAST), MeetingRecapStory.shorten(line),
                people(list.size()), null, at, CAST_SECONDS, null, String.join(", ", list), null);
    }

    /** The meeting's date and length as one line, either part left out when unknown. */
    static String meetingLine(Material material) {
        String date = date(material.occurredAt());
        String length = minutes(material.durationMs());
        // If both the date and the length are unknown, the line is null.
        if (date == null) return length;
        return length == null ? date : date + " · " + length;
    }

    private static Beat withLead(Beat b, String lead) {
        return new Beat(b.role(), b.badge(), b.text(), b.note(), b.personId(), b.anchorSec(),
                b.seconds(), b.quote(), b.full(), lead);
    }

    /**
     * When the last attendee was first heard, minus the lead-in, in seconds; null when nobody's
     * first-heard time is known.
     */
    static Double settled(List<Attendee> attendees) {
        if (attendees == null) return null;
        // This takes the latest non-negative first-heard time. 20000 ms gives 19.5; anything under
        // 500 ms gives 0.0.
        return attendees.stream()
                .map(Attendee::firstHeardMs)
                .filter(Objects::nonNull)
                .filter(ms -> ms >= 0)
                .max(Comparator.naturalOrder())
                .map(ms -> round(Math.max(0, ms / 1000.0 - LEAD_IN_SECONDS)))
                .orElse(null);
    }

    /**
     * The instant the opening frame is cut at: the settled time (or {@link #SETTLE_SECONDS}), but
     * never so late that the opening frame would run past the end of the recording.
     */
    static double openingAt(Double rooms, long durationMs) {
        // A 10 s recording caps the opening at 7.5, even if the settled time is 19.5. Recordings
        // under 2.5 s open at 0.
        double ceiling = Math.max(0, durationMs / 1000.0 - OPENING_SECONDS);
        double wanted = rooms == null ? SETTLE_SECONDS : rooms;
        return round(Math.max(0, Math.min(wanted, ceiling)));
    }

    static double secondsFor(Role role) {
        return switch (role) {
            case OPENING -> OPENING_SECONDS;
            case CAST -> CAST_SECONDS;
            case TOPIC -> TOPIC_SECONDS;
            case DECISION -> DECISION_SECONDS;
            case OPEN -> OPEN_SECONDS;
            case MOMENT -> MOMENT_SECONDS;
        };
    }

    static String badge(Role role) {
        return switch (role) {
            case OPENING -> "В прошлых сериях";
            case CAST -> "Кто был";
            case TOPIC -> "О чём говорили";
            case DECISION -> "Что решили";
            case OPEN -> "Что осталось";
            case MOMENT -> "Живой момент";
        };
    }

    /** The beat a claim kind sits under; unknown kinds count as topics. */
    static Role roleOf(String kind) {
        if (kind == null) return Role.TOPIC;
        // Locale.ROOT keeps the case folding independent of the JVM's default locale.
        return switch (kind.trim().toUpperCase(Locale.ROOT)) {
            case "MOMENT" -> Role.MOMENT;
            case "DECISION" -> Role.DECISION;
            // Commitments, actions, risks and open questions are all what still has to happen.
            case "OPEN_QUESTION", "RISK", "COMMITMENT", "ACTION_ITEM", "EXPLICIT_COMMITMENT" -> Role.OPEN;
            default -> Role.TOPIC;
        };
    }

    private static final String[] MONTHS = {
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};

    static String date(Date occurredAt) {
        if (occurredAt == null) return null;
        // The day and month use the JVM's default time zone, so a meeting near midnight can show a
        // different day on another host. Calendar.MONTH is zero-based, matching the array.
        Calendar cal = Calendar.getInstance();
        cal.setTime(occurredAt);
        return cal.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[cal.get(Calendar.MONTH)];
    }

    static String people(int count) {
        if (count <= 0) return null;
        // Russian plural rules apply: 11–14 take the many form, a final 1 takes the singular, and
        // a final 2–4 the few form. So 21 is singular, while 12 and 25 are many.
        long mod100 = count % 100;
        long mod10 = count % 10;
        String noun;
        if (mod100 >= 11 && mod100 <= 14) noun = "участников";
        else if (mod10 == 1) noun = "участник";
        else if (mod10 >= 2 && mod10 <= 4) noun = "участника";
        else noun = "участников";
        return count + " " + noun;
    }

    static String minutes(long durationMs) {
        if (durationMs <= 0) return null;
        // This rounds to the nearest minute with a floor of 1. 20 s gives 1, 90 s gives 2, and a
        // zero or negative length gives null above.
        long minutes = Math.max(1, Math.round(durationMs / 60_000.0));
        long mod100 = minutes % 100;
        long mod10 = minutes % 10;
        String noun;
        if (mod100 >= 11 && mod100 <= 14) noun = "минут";
        else if (mod10 == 1) noun = "минута";
        else if (mod10 >= 2 && mod10 <= 4) noun = "минуты";
        else noun = "минут";
        return minutes + " " + noun;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /** Trims and collapses interior whitespace into single spaces. */
    private static String flatten(String s) {
        String trimmed = blankToNull(s);
        return trimmed == null ? null : trimmed.replaceAll("\\s+", " ");
    }

    private static double round(double v) {
        // This rounds to one decimal, so 12.34 becomes 12.3 and 12.35 becomes 12.4, barring
        // floating-point representation.
        return Math.round(v * 10.0) / 10.0;
    }

}
