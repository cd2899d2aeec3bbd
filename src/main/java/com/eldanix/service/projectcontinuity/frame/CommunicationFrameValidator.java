/*
 * Checks a parsed frame and returns every problem it finds as field and reason pairs instead of
 * throwing. validate applies the same provenance and support checks to the three top-level
 * statements, the three gap statements, each communication function and each participant intent;
 * an intent must also name a speaker key or a participant id. isInsufficient is a separate
 * emptiness test that ignores provenance and references.
 */
package com.eldanix.service.projectcontinuity.frame;

import com.eldanix.service.projectcontinuity.domain.ContinuityProvenance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Локальная проверка рамки звонка: происхождение утверждений и ссылки на находки.
 *
 * <p>Список проблем возвращается вызывающему.</p>
 */
public final class CommunicationFrameValidator {

    /**
     * field names the checked part, such as gap.missing or participantIntents; list items share
     * one field name, so the index of a failing item is not recorded.
     */
    public record Problem(String field, String reason) {
    }

    private CommunicationFrameValidator() {
    }

    /**
     * @param knownFindingIds id находок, которые существуют в этом прогоне
     */
    public static List<Problem> validate(CommunicationFrame frame,
            Collection<UUID> knownFindingIds) {
        List<Problem> problems = new ArrayList<>();
        // A null frame yields exactly one problem and skips every other check.
        if (frame == null) {
            problems.add(new Problem("frame", "\u0440\u0430\u043c\u043a\u0438 \u043d\u0435\u0442"));
            return problems;
        }
        // A null id collection becomes an empty set, so in that case every non-null reference is
        // reported as unknown.
        Set<UUID> known = knownFindingIds == null ? Set.of() : new LinkedHashSet<>(knownFindingIds);

        checkStatement(problems, "oneSentence", frame.oneSentence(), known);
        checkStatement(problems, "immediateOccasion", frame.immediateOccasion(), known);
        checkStatement(problems, "practicalNeed", frame.practicalNeed(), known);

        // A null gap is skipped entirely, just as a null statement is.
        if (frame.gap() != null) {
            checkStatement(problems, "gap.currentState", frame.gap().currentState(), known);
            checkStatement(problems, "gap.desiredState", frame.gap().desiredState(), known);
            checkStatement(problems, "gap.missing", frame.gap().missing(), known);
        }

        if (frame.communicationFunctions() != null) {
            for (CommunicationFrame.CommunicationFunction function : frame.communicationFunctions()) {
                // Null list entries are skipped without a problem, and the function type is not
                // checked.
                if (function == null) {
                    continue;
                }
                checkProvenance(problems, "communicationFunctions", function.provenance());
                checkSupport(problems, "communicationFunctions", function.provenance(),
                        function.supportFindingIds(), known);
            }
        }

        if (frame.participantIntents() != null) {
            for (CommunicationFrame.ParticipantIntent intent : frame.participantIntents()) {
                if (intent == null) {
                    continue;
                }
                // The model schema has no participantId, so an intent taken from a model answer
                // passes this check only with a non-blank speakerKey.
                if (isBlank(intent.speakerKey()) && intent.participantId() == null) {
                    problems.add(new Problem("participantIntents", "\u043d\u0430\u043c\u0435\u0440\u0435\u043d\u0438\u0435 \u0431\u0435\u0437 \u0433\u043e\u0432\u043e\u0440\u044f\u0449\u0435\u0433\u043e"));
                }
                checkProvenance(problems, "participantIntents", intent.provenance());
                checkSupport(problems, "participantIntents", intent.provenance(),
                        intent.supportFindingIds(), known);
            }
        }
        return problems;
    }

    /** Рамка пуста и по утверждениям, и по намерениям участников. */
    public static boolean isInsufficient(CommunicationFrame frame) {
        // A null frame counts as insufficient.
        if (frame == null) {
            return true;
        }
        // && binds tighter than ||, so the gap statements are read only when gap is non-null.
        // Communication functions are not considered, so a frame that holds only functions is
        // insufficient.
        boolean anyText = hasText(frame.oneSentence()) || hasText(frame.immediateOccasion())
                || hasText(frame.practicalNeed())
                || frame.gap() != null && (hasText(frame.gap().currentState())
                || hasText(frame.gap().desiredState()) || hasText(frame.gap().missing()));
        // Any non-empty intent list counts, even one that holds only null entries.
        boolean anyIntent = frame.participantIntents() != null
                && !frame.participantIntents().isEmpty();
        return !anyText && !anyIntent;
    }

    private static void checkStatement(List<Problem> problems, String field,
            CommunicationFrame.Statement statement, Set<UUID> known) {
        if (statement == null) {
            return; // отсутствующее утверждение допустимо
        }
        checkProvenance(problems, field, statement.provenance());
        checkSupport(problems, field, statement.provenance(), statement.supportFindingIds(), known);
    }

    private static void checkProvenance(List<Problem> problems, String field, String provenance) {
        // Null and blank provenance count as the same problem; the early returns give at most one
        // provenance problem per checked item.
        if (provenance == null || provenance.isBlank()) {
            problems.add(new Problem(field, "\u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u043e \u043f\u0440\u043e\u0438\u0441\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435"));
            return;
        }
        // RECOMMENDATION is a ContinuityProvenance name, but it is rejected here before valueOf
        // would accept it.
        if (ContinuityProvenance.RECOMMENDATION.name().equals(provenance)) {
            problems.add(new Problem(field, "\u0440\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0430\u0446\u0438\u044f \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u0430 \u0432 \u0440\u0430\u043c\u043a\u0435 \u0440\u0430\u0437\u0433\u043e\u0432\u043e\u0440\u0430"));
            return;
        }
        try {
            // valueOf needs an exact, case-sensitive match, so "source" or " SOURCE" is reported
            // as unknown.
            ContinuityProvenance.valueOf(provenance);
        } catch (IllegalArgumentException e) {
            problems.add(new Problem(field, "\u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0435 \u043f\u0440\u043e\u0438\u0441\u0445\u043e\u0436\u0434\u0435\u043d\u0438\u0435: " + provenance));
        }
    }

    private static void checkSupport(List<Problem> problems, String field, String provenance,
            List<UUID> support, Set<UUID> known) {
        // Each unknown id adds its own problem, so a repeated bad id is reported once for every
        // occurrence.
        List<UUID> ids = support == null ? List.of() : support;
        for (UUID id : ids) {
            if (id == null) {
                continue;
            }
            if (!known.contains(id)) {
                problems.add(new Problem(field, "\u0441\u0441\u044b\u043b\u043a\u0430 \u043d\u0430 \u043d\u0435\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0443\u044e \u043d\u0430\u0445\u043e\u0434\u043a\u0443: " + id));
            }
        }
        // For example, provenance SOURCE with supportFindingIds [] adds this problem, while the
        // same empty list under HYPOTHESIS or UNKNOWN passes; this check runs even after an
        // invalid provenance was reported.
        if (ContinuityProvenance.SOURCE.name().equals(provenance) && ids.isEmpty()) {
            problems.add(new Problem(field, "\u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u0431\u0435\u0437 \u0435\u0434\u0438\u043d\u043e\u0439 \u043e\u043f\u043e\u0440\u044b"));
        }
    }

    private static boolean hasText(CommunicationFrame.Statement statement) {
        return statement != null && !isBlank(statement.text());
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
