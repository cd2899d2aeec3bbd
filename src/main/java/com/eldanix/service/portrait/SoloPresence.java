package com.eldanix.service.portrait;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Интервалы присутствия людей в записи: где человек один, сколько людей было одновременно
 * и кто остался без портрета.
 */
public final class SoloPresence {

    private SoloPresence() {
    }

    /** Полуинтервал {@code [from,to)} в секундах с начала записи. */
    public record Interval(double from, double to) {
        public double seconds() {
            return Math.max(0, to - from);
        }

        public boolean overlaps(Interval other) {
            return other != null && from < other.to() && other.from() < to;
        }
    }

    /**
     * Отрезки собственного интервала, на которых никого больше нет.
     *
     * <p>Свой интервал сужается на {@code pad} с каждого края, чужие расширяются на {@code guard}.
     * Остаются куски не короче {@code minSeconds}, самые длинные первыми.
     */
    public static List<Interval> alone(Interval own, Collection<Interval> others,
                                       double guard, double pad, double minSeconds) {
        if (own == null) {
            return List.of();
        }
        // Example: own [10,40) with pad 2 becomes [12,38). Another [20,25) with guard 1 blocks
        // [19,26). That leaves [12,19) and [26,38), returned as 12 s first, then 7 s.
        double from = own.from() + pad;
        double to = own.to() - pad;
        // A pad of half the interval or more leaves nothing.
        if (to <= from) {
            return List.of();
        }
        List<Interval> blocked = new ArrayList<>();
        if (others != null) {
            for (Interval other : others) {
                if (other == null || other.seconds() <= 0) {
                    continue;
                }
                Interval widened = new Interval(other.from() - guard, other.to() + guard);
                // Only widened intervals that cross the narrowed range are kept, so below every
                // busy.from is less than to.
                if (widened.to() > from && widened.from() < to) {
                    blocked.add(widened);
                }
            }
        }
        blocked.sort(Comparator.comparingDouble(Interval::from));

        List<Interval> free = new ArrayList<>();
        double cursor = from;
        for (Interval busy : blocked) {
            if (busy.from() > cursor) {
                free.add(new Interval(cursor, Math.min(busy.from(), to)));
            }
            // Taking the maximum lets overlapping or nested blocked intervals pass without opening
            // a false gap between them.
            cursor = Math.max(cursor, busy.to());
            if (cursor >= to) {
                break;
            }
        }
        if (cursor < to) {
            free.add(new Interval(cursor, to));
        }
        return free.stream()
                .filter(interval -> interval.seconds() >= minSeconds)
                .sorted(Comparator.comparingDouble(Interval::seconds).reversed())
                .toList();
    }

    /** Наибольшее число людей, присутствовавших одновременно; интервалы каждого сначала сливаются. */
    public static int mostAtOnce(Map<String, List<Interval>> byPerson) {
        if (byPerson == null || byPerson.isEmpty()) {
            return 0;
        }
        List<double[]> events = new ArrayList<>();   // {момент, +1 / -1}
        for (List<Interval> sessions : byPerson.values()) {
            // Merging first keeps one person's overlapping sessions from being counted as two
            // people.
            for (Interval merged : merge(sessions)) {
                if (merged.seconds() <= 0) {
                    continue;
                }
                events.add(new double[]{merged.from(), 1});
                events.add(new double[]{merged.to(), -1});
            }
        }
        // выход прежде входа в ту же секунду: смена людей не считается одновременным присутствием
        events.sort(Comparator.<double[]>comparingDouble(event -> event[0]).thenComparingDouble(event -> event[1]));
        // Example: A [0,10) and B [10,20) give 1, not 2.
        int best = 0;
        int now = 0;
        for (double[] event : events) {
            now += (int) event[1];
            best = Math.max(best, now);
        }
        return best;
    }

    /** Объединяет пересекающиеся и соприкасающиеся отрезки; пустые и {@code null} отбрасываются. */
    public static List<Interval> merge(Collection<Interval> intervals) {
        if (intervals == null || intervals.isEmpty()) {
            return List.of();
        }
        List<Interval> sorted = intervals.stream()
                .filter(interval -> interval != null && interval.seconds() > 0)
                .sorted(Comparator.comparingDouble(Interval::from))
                .toList();
        List<Interval> out = new ArrayList<>();
        for (Interval interval : sorted) {
            // The <= also joins touching intervals: [0,5) and [5,8) become [0,8). Sorting by from
            // makes a single pass enough.
            if (!out.isEmpty() && interval.from() <= out.get(out.size() - 1).to()) {
                Interval last = out.remove(out.size() - 1);
                out.add(new Interval(last.from(), Math.max(last.to(), interval.to())));
            } else {
                out.add(interval);
            }
        }
        return out;
    }

    /** Кто из всех остался без портрета, в исходном порядке. */
    public static List<String> unplaced(Collection<String> everybody, Collection<String> withPortrait) {
        if (everybody == null) {
            return List.of();
        }
        // A null withPortrait leaves everybody unplaced. Duplicates in everybody are kept.
        return everybody.stream()
                .filter(person -> withPortrait == null || !withPortrait.contains(person))
                .toList();
    }
}
