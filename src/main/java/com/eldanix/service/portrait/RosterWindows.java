package com.eldanix.service.portrait;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Окна постоянного состава комнаты: отрезки записи, на которых никто не входит и не выходит,
 * а людей не меньше заданного числа. Здесь же собирается объяснение, почему такого окна нет.
 */
public final class RosterWindows {

    private RosterWindows() {
    }

    /** Окно постоянного состава: границы в секундах и кто в нём. */
    public record Window(double from, double to, List<String> roster) {
        public double seconds() {
            return Math.max(0, to - from);
        }

        public int people() {
            return roster.size();
        }

        /** Краткое описание вида «18с, 4 человек». */
        public String describe() {
            // Seconds are printed with no decimals, so an 18.4 s window with four people reads
            // "18с, 4 человек". Locale.ROOT keeps the text the same on any machine.
            return String.format(Locale.ROOT, "%.0fс, %d человек", seconds(), people());
        }
    }

    // --- постоянство ----------------------------------------------------

    /**
     * Отрезки постоянного состава, сужённые на {@code pad} с каждого края. Порог {@code minSeconds}
     * проверяется уже после сужения. Сначала идут самые длинные, при равной длине — раньше начавшиеся.
     */
    public static List<Window> stable(Map<String, List<SoloPresence.Interval>> byPerson,
                                      double pad, double minSeconds, int minPeople) {
        List<Window> raw = segments(byPerson, minPeople);
        List<Window> out = new ArrayList<>();
        for (Window s : raw) {
            // Narrowing can push from past to. seconds() then clamps to 0, so such a window
            // survives only when minSeconds is 0 or less.
            Window w = new Window(s.from() + pad, s.to() - pad, s.roster());
            if (w.seconds() >= minSeconds) {
                out.add(w);
            }
        }
        // Windows of equal length fall back to the earlier start, so the order is fixed for a
        // given input.
        out.sort(Comparator.comparingDouble(Window::seconds).reversed().thenComparingDouble(Window::from));
        return out;
    }

    /**
     * Постоянно ли окно: каждый, кто хоть на мгновение оказался в окне, пробыл в нём целиком,
     * и набор таких людей совпадает с составом окна.
     */
    public static boolean isConstant(Window window, Map<String, List<SoloPresence.Interval>> byPerson) {
        if (window == null || byPerson == null || window.seconds() <= 0) {
            return false;
        }
        Set<String> inside = new LinkedHashSet<>();
        for (Map.Entry<String, List<SoloPresence.Interval>> e : byPerson.entrySet()) {
            boolean covered = false;
            boolean touched = false;
            for (SoloPresence.Interval interval : e.getValue()) {
                if (interval == null) {
                    continue;
                }
                // Coverage must come from a single interval. Two sessions that meet inside the
                // window leave covered false and touched true, so the window is rejected.
                if (interval.from() <= window.from() && interval.to() >= window.to()) {
                    covered = true;
                }
                // The comparisons are strict: an interval ending exactly at window.from, or
                // starting at window.to, does not touch the window.
                if (interval.from() < window.to() && window.from() < interval.to()) {
                    touched = true;
                }
            }
            if (covered) {
                inside.add(e.getKey());
            } else if (touched) {
                // вошёл или вышел внутри окна — значит, это не постоянство, а смена состава
                return false;
            }
        }
        // This compares sets, so order does not matter. A roster member with no interval spanning
        // the whole window makes the sets differ.
        return inside.equals(new LinkedHashSet<>(window.roster()));
    }

    /** Кто стоит в этот момент, по алфавиту. Граница полуоткрытая: ушедший в эту секунду уже не в кадре. */
    public static List<String> rosterAt(Map<String, List<SoloPresence.Interval>> byPerson, double second) {
        List<String> out = new ArrayList<>();
        if (byPerson == null) {
            return out;
        }
        byPerson.forEach((person, sessions) -> {
            for (SoloPresence.Interval s : sessions) {
                if (s != null && s.from() <= second && second < s.to()) {
                    out.add(person);
                    // This returns from the lambda only and moves on to the next person. A person
                    // with overlapping sessions is therefore listed once.
                    return;
                }
            }
        });
        // The alphabetical order lets segments() compare rosters from different moments with
        // List.equals.
        out.sort(Comparator.naturalOrder());
        return out;
    }

    // --- отказ ----------------------------------------------------------

    /**
     * Почему постоянного окна нет. Различает два случая: ни разу не собралось нужное число людей,
     * и отрезки есть, но после полей {@code pad} все они короче {@code minSeconds}.
     */
    public static String whyNoWindow(Map<String, List<SoloPresence.Interval>> byPerson,
                                     double pad, double minSeconds, int minPeople) {
        List<Window> raw = segments(byPerson, minPeople);
        if (raw.isEmpty()) {
            return String.format(Locale.ROOT,
                    "в комнате ни разу не было %d человек сразу — сопоставлять плитки не с чем",
                    minPeople);
        }
        // This length is measured before pad is taken off each edge, which is why the message
        // mentions the pad separately.
        Window longest = raw.stream().max(Comparator.comparingDouble(Window::seconds)).orElse(raw.get(0));
        return String.format(Locale.ROOT,
                "состав комнаты менялся слишком часто: самый длинный отрезок без входов и выходов — "
                        + "%.0fс при %d участниках, а с краёв на перестройку сетки уходит по %.0fс "
                        + "и остаётся меньше нужных %.0fс",
                longest.seconds(), longest.people(), pad, minSeconds);
    }

    // --- разрезка -------------------------------------------------------

    /**
     * Максимальные отрезки с неизменным составом не меньше {@code minPeople}. Запись режется по всем
     * границам интервалов сразу, состав каждого кусочка берётся в его середине, а соседние кусочки
     * с одинаковым составом сшиваются.
     */
    private static List<Window> segments(Map<String, List<SoloPresence.Interval>> byPerson, int minPeople) {
        if (byPerson == null || byPerson.isEmpty()) {
            return List.of();
        }
        List<Double> bounds = new ArrayList<>();
        for (List<SoloPresence.Interval> sessions : byPerson.values()) {
            for (SoloPresence.Interval s : sessions) {
                if (s == null || s.seconds() <= 0) {
                    continue;
                }
                bounds.add(s.from());
                bounds.add(s.to());
            }
        }
        // No interval starts or ends strictly between two neighbouring bounds, so each piece has a
        // single roster throughout.
        bounds = bounds.stream().distinct().sorted().toList();

        List<Window> out = new ArrayList<>();
        for (int i = 0; i + 1 < bounds.size(); i++) {
            double from = bounds.get(i);
            double to = bounds.get(i + 1);
            if (to <= from) {
                continue;
            }
            // The midpoint lies strictly inside the piece, which avoids the half-open boundary
            // where a leaver and an arrival meet.
            List<String> roster = rosterAt(byPerson, (from + to) / 2);
            // A piece with nobody in it is never a window, even when minPeople is 0 or negative.
            if (roster.size() < Math.max(1, minPeople)) {
                continue;
            }
            // одинаковый состав на соседних кусочках — это один отрезок, сшиваем
            if (!out.isEmpty()
                    && out.get(out.size() - 1).roster().equals(roster)
                    && Math.abs(out.get(out.size() - 1).to() - from) < 1e-9) {
                // Pieces are stitched only when the previous window ends where this one starts. If
                // a piece in between was skipped, the same roster on both sides stays as two
                // windows.
                Window prev = out.remove(out.size() - 1);
                out.add(new Window(prev.from(), to, roster));
            } else {
                out.add(new Window(from, to, roster));
            }
        }
        return out;
    }
}
