package com.eldanix.service.portrait;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Решение, кто из спикеров какой квадрат: взаимное, чтобы два спикера никогда не делили квадрат. */
public final class PortraitAssignment {

    private PortraitAssignment() {}

    /** Единственный спикер и единственный показанный квадрат. */
    public record Sole(String person, int tile) {}

    /**
     * Когда на камере ровно один человек и показан ровно один квадрат с лицом, привязка
     * следует из того, что больше некому.
     */
    public static Optional<Sole> sole(Collection<String> cameraOnPeople, Collection<Integer> faceTiles) {
        // Null input gives empty, and so does anything but exactly one of each. Sizes are counted
        // as given, so a list naming the same person twice has size 2 and yields empty.
        if (cameraOnPeople == null || faceTiles == null) {
            return Optional.empty();
        }
        if (cameraOnPeople.size() != 1 || faceTiles.size() != 1) {
            return Optional.empty();
        }
        return Optional.of(new Sole(cameraOnPeople.iterator().next(), faceTiles.iterator().next()));
    }

    /** Результат назначения: кому какой показанный квадрат и почему остальным отказано. */
    public record Outcome(
            Map<String, Integer> assigned, // человек → номер показанного квадрата
            Map<String, String> rejected,  // человек → по какой причине без карточки
            List<String> notes           // по одной строке на каждого назначенного
    ) {}

    /**
     * Считает все назначения разом. {@code evidence} — по каждому говорящему оценки:
     * квадрат → уровень совпадения.
     *
     * Первыми идут самые «категоричные» — у кого лучший квадрат сильнее всего отрывается
     * от второго, — и забирают себе квадрат.
     */
    public static Outcome decide(Map<String, Evidence> evidence,
                                 double minScore, double minMargin, double minExclusiveSeconds) {
        // Insertion order follows decision order, so assigned, rejected and notes all read
        // strongest evidence first.
        Map<String, Integer> assigned = new LinkedHashMap<>();
        Map<String, String> rejected = new LinkedHashMap<>();
        List<String> notes = new ArrayList<>();

        List<String> order = new ArrayList<>(evidence.keySet());
        // Sorted by decisiveness, highest first, with ties broken by the top score. For example,
        // scores {1: 0.8, 2: 0.2} give 4.0 and go before {3: 0.9, 4: 0.6} at 1.5. A person with a
        // single measured tile gets infinity and goes first. Null or empty scores sort last.
        order.sort(Comparator.comparingDouble((String p) -> -decisiveness(scoresOf(evidence.get(p))))
                .thenComparingDouble(p -> -strongest(scoresOf(evidence.get(p)))));

        // Once a tile is claimed, no later person can pick it. This is what keeps any two speakers
        // from sharing a tile.
        List<Integer> taken = new ArrayList<>();
        for (String person : order) {
            Evidence ev = evidence.get(person);
            if (ev == null || ev.scores() == null || ev.scores().isEmpty()) {
                rejected.put(person, "nothing was measured for them");
                continue;
            }
            // Слишком мало речи без перекрытий — квадраты не различить.
            if (ev.exclusiveSeconds() < minExclusiveSeconds) {
                rejected.put(person, String.format(
                        "only %.1fs of speech nobody talked over, under the %.1fs needed to tell tiles apart",
                        ev.exclusiveSeconds(), minExclusiveSeconds));
                continue;
            }
            List<Integer> free = ev.scores().keySet().stream()
                    .filter(c -> !taken.contains(c))
                    .toList();
            if (free.isEmpty()) {
                rejected.put(person, "every tile showing a face was claimed on stronger evidence");
                continue;
            }

            List<Integer> ranked = free.stream()
                    .sorted(Comparator.comparingDouble((Integer c) -> -ev.scores().get(c)))
                    .toList();
            int winner = ranked.get(0);
            double best = ev.scores().get(winner);
            // The runner-up is taken among free tiles only, so the margin can exceed the
            // decisiveness used for ordering. With one free tile the runner-up is 0, the margin is
            // infinite, and only the score and fold checks apply.
            double runnerUp = ranked.size() > 1 ? ev.scores().get(ranked.get(1)) : 0.0;
            double margin = margin(best, runnerUp);

            if (best < minScore) {
                rejected.put(person, String.format(
                        "no tile reacts when they speak (best %.2f, needs %.2f)", best, minScore));
                continue;
            }
            if (margin < minMargin) {
                rejected.put(person, String.format(
                        "two tiles match nearly equally (%.2f vs %.2f, margin x%.2f, needs x%.2f)",
                        best, runnerUp, margin, minMargin));
                continue;
            }
            // Проверяем, держится ли победитель, если убрать часть речи.
            String unstable = instability(ev, free, winner, minMargin);
            if (unstable != null) {
                rejected.put(person, unstable);
                continue;
            }

            assigned.put(person, winner);
            taken.add(winner);
            notes.add(String.format("%s -> tile %d (score %.2f, margin x%.2f)",
                    person, winner, best, margin));
        }
        return new Outcome(assigned, rejected, notes);
    }

    /**
     * Перепроверяет назначение на каждой выборке без одного куска речи. Возвращает причину
     * отказа, если на какой-то выборке побеждает другой квадрат или отрыв падает ниже нужного,
     * и {@code null}, если назначение устойчиво.
     */
    private static String instability(Evidence ev, List<Integer> free, int winner, double minMargin) {
        // Fewer than two folds is rejected outright; a missing cross-check is never treated as a
        // pass.
        if (ev.folds() == null || ev.folds().size() < 2) {
            return "all of their speech is one uninterrupted stretch, so the match cannot be "
                    + "cross-checked";
        }
        // Each fold is ranked among the same free tiles, limited to those the fold measured. A
        // fold that lacks the winner but has another free tile makes that tile win, and the person
        // is rejected.
        for (Map<Integer, Double> fold : ev.folds()) {
            List<Integer> ranked = free.stream()
                    .filter(fold::containsKey)
                    .sorted(Comparator.comparingDouble((Integer c) -> -fold.get(c)))
                    .toList();
            if (ranked.isEmpty()) {
                continue; // в этой выборке нет ни одного свободного квадрата
            }
            if (ranked.get(0) != winner) {
                return String.format("the match depends on a single moment: leaving one"
                                + " burst of their speech out moves it from tile %d to tile %d",
                        winner, ranked.get(0));
            }
            double foldMargin = margin(fold.get(ranked.get(0)),
                    ranked.size() > 1 ? fold.get(ranked.get(1)) : 0.0);
            if (foldMargin < minMargin) {
                return String.format("the match depends on a single moment: leaving one"
                                + " burst of their speech out drops the margin to x%.2f,"
                                + " under the x%.2f needed",
                        foldMargin, minMargin);
            }
        }
        return null;
    }

    private static double margin(double best, double runnerUp) {
        // A runner-up at or below 1e-9, negative included, gives infinity instead of dividing by
        // near zero. For example, 0.6 / 0.2 = 3.0.
        return runnerUp <= 1e-9 ? Double.POSITIVE_INFINITY : best / runnerUp;
    }

    private static Map<Integer, Double> scoresOf(Evidence ev) {
        return ev == null ? null : ev.scores();
    }

    private static double strongest(Map<Integer, Double> row) {
        if (row == null || row.isEmpty()) {
            return 0.0;
        }
        return row.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
    }

    /** Во сколько раз лучший квадрат сильнее второго. */
    private static double decisiveness(Map<Integer, Double> row) {
        if (row == null || row.isEmpty()) {
            return 0.0;
        }
        // Uses every measured tile, claimed or not, because ordering is fixed before any tile is
        // taken.
        List<Double> sorted = row.values().stream().sorted(Comparator.reverseOrder()).toList();
        double runnerUp = sorted.size() > 1 ? sorted.get(1) : 0.0;
        return margin(sorted.get(0), runnerUp);
    }

    /** Доказательства по одному говорящему: оценки и их перепроверки. */
    public record Evidence(
            /** Квадрат → оценка совпадения. */
            Map<Integer, Double> scores,
            /** Те же оценки, посчитанные без одного куска речи. */
            List<Map<Integer, Double>> folds,
            /** Секунды его речи, никем больше не перекрытые. */
            double exclusiveSeconds) {}
}
