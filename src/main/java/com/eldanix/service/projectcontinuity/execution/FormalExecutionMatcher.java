package com.eldanix.service.projectcontinuity.execution;

import com.eldanix.service.projectcontinuity.domain.FormalProjectLinkType;
import com.eldanix.service.projectcontinuity.thread.ActivityThreadRules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Детерминированный подбор существующих проектов, которые могут быть формальным исполнением
 * данного направления.
 *
 * <p>Правила простые и предсказуемые:
 * <ul>
 *   <li>Кандидаты берутся только из переданных ссылок встреч: если встреча, отнесённая
 *       к направлению, уже отнесена к проекту, этот проект — кандидат. Слова в заголовках не
 *       выдумывают проекты из ничего.</li>
 *   <li>Кандидат попадает в предложение, если общих с направлением встреч не меньше
 *       {@link #MIN_SHARED_MEETINGS}, либо при хотя бы одной общей встрече пересечение слов
 *       в названиях достаточно сильное (например, «Pilot MVP Launch» и «MVP Pilot»).</li>
 *   <li>Слова названий нормализуются через {@link ActivityThreadRules}.</li>
 * </ul>
 *
 * <p>Класс не знает ни о репозиториях, ни о видимости: ему дают уже отфильтрованные по видимости
 * карты «проект → сколько общих встреч» и «проект → имя». Это держит правило тестируемым
 * без Spring.
 */
public final class FormalExecutionMatcher {

    /** Сколько общих встреч достаточно, чтобы предложить связь без сходства названий. */
    public static final int MIN_SHARED_MEETINGS = 2;

    /** Сходство названий достаточно сильное, чтобы предложить связь на одной встрече. */
    public static final double STRONG_TITLE_OVERLAP = 0.5;

    private FormalExecutionMatcher() {
    }

    /** Один предложенный проект с причиной предложения. */
    public record Candidate(UUID projectId, int sharedMeetings, double titleOverlap,
                            FormalProjectLinkType linkType, String reason) { }

    /**
     * Кандидаты на предложение связи.
     *
     * @param threadTitle         рабочее название направления
     * @param sharedMeetingsByProject проект → число встреч, общих с направлением
     * @param projectNames        имена тех же проектов; проекты без имени пропускаются
     */
    public static List<Candidate> candidates(String threadTitle,
                                             Map<UUID, Integer> sharedMeetingsByProject,
                                             Map<UUID, String> projectNames) {
        List<Candidate> out = new ArrayList<>();
        if (sharedMeetingsByProject == null) {
            return out;
        }
        for (Map.Entry<UUID, Integer> entry : sharedMeetingsByProject.entrySet()) {
            UUID projectId = entry.getKey();
            // A null count becomes zero, which worthProposing always rejects.
            int shared = entry.getValue() == null ? 0 : entry.getValue();
            String name = projectNames == null ? null : projectNames.get(projectId);
            // Projects missing from the name map were hidden or deleted upstream and are dropped
            // here.
            if (name == null) {
                continue;
            }
            double overlap = titleOverlap(threadTitle, name);
            if (!worthProposing(shared, overlap)) {
                continue;
            }
            out.add(new Candidate(projectId, shared, overlap, linkTypeFor(overlap),
                    reasonFor(shared, overlap)));
        }
        // Сильнейший сигнал вперёд: больше общих встреч, затем лучшее сходство названий, затем id —
        // чтобы порядок был детерминирован при ничьей.
        out.sort(Comparator.comparingInt(Candidate::sharedMeetings)
                .thenComparingDouble(Candidate::titleOverlap)
                .reversed()
                .thenComparing(candidate -> candidate.projectId().toString()));
        return out;
    }

    /** Хватит ли доказательств, чтобы показать связь человеку; решение всё равно ему. */
    public static boolean worthProposing(int sharedMeetings, double titleOverlap) {
        // Two or more shared meetings are enough regardless of titles. One meeting also needs an
        // overlap of at least 0.5, and zero meetings never qualify.
        if (sharedMeetings >= MIN_SHARED_MEETINGS) {
            return true;
        }
        return sharedMeetings >= 1 && titleOverlap >= STRONG_TITLE_OVERLAP;
    }

    /** Сильное сходство названий — контейнер исполнения, остальное — контекст источника. */
    public static FormalProjectLinkType linkTypeFor(double titleOverlap) {
        // This uses the same threshold as worthProposing, so a one-meeting candidate is always an
        // execution container. SOURCE_CONTEXT only arises with two or more meetings and weak title
        // overlap.
        return titleOverlap >= STRONG_TITLE_OVERLAP
                ? FormalProjectLinkType.EXECUTION_CONTAINER
                : FormalProjectLinkType.SOURCE_CONTEXT;
    }

    /**
     * Причина предложения простыми словами: число общих встреч и, если есть, процент
     * совпадения названий.
     */
    public static String reasonFor(int sharedMeetings, double titleOverlap) {
        StringBuilder text = new StringBuilder();
        text.append("Встреч направления отнесено к этому проекту: ").append(sharedMeetings);
        // With zero overlap the percentage is left out. The value is rounded, so an overlap of 2/3
        // is shown as 67%.
        if (titleOverlap > 0) {
            text.append("; совпадение названий: ")
                    .append(Math.round(titleOverlap * 100)).append('%');
        }
        return text.toString();
    }

    /**
     * Доля слов названий, общих с меньшим по объёму — {@code пересечение / min(|A|,|B|)}. Так
     * более короткое название, целиком вложенное в другое, получает полное сходство, как для
     * «Pilot MVP Launch» ↔ «MVP Pilot».
     */
    public static double titleOverlap(String left, String right) {
        Set<String> a = words(left);
        Set<String> b = words(right);
        // A blank title on either side, or one that normalises to nothing, gives no overlap.
        if (a.isEmpty() || b.isEmpty()) {
            return 0.0;
        }
        Set<String> common = new LinkedHashSet<>(a);
        common.retainAll(b);
        if (common.isEmpty()) {
            return 0.0;
        }
        // The result lies in 0..1. Word sets of 3 and 2 sharing 2 words give 2/2 = 1.0, while sets
        // of 4 and 3 sharing 1 word give 1/3 ≈ 0.33.
        return (double) common.size() / Math.min(a.size(), b.size());
    }

    private static Set<String> words(String title) {
        String normalized = ActivityThreadRules.canonicalWordsOf(title);
        if (normalized == null || normalized.isBlank()) {
            return Set.of();
        }
        // Repeated words collapse, so each word counts once.
        return new LinkedHashSet<>(Arrays.asList(normalized.split(" ")));
    }
}
