package com.eldanix.service.projectcontinuity.lineage;

import com.eldanix.service.projectcontinuity.domain.ProjectStateItemKind;
import com.eldanix.service.projectcontinuity.domain.ProjectStateRelationType;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The deterministic court for a transition.
 *
 * <p>A predecessor is not a cause: it carries no obligation to have anything to do with what came
 * after it. The only thing that makes one element a *predecessor of the successor* is a stated
 * reason. This class either accepts that reason on its grounds, or refuses with a stated reason.
 *
 * <p>Principles:
 * <ul>
 *   <li>no reason given - no link;</li>
 *   <li>no structure - nothing to compare: without a named object the transition is refused;</li>
 *   <li>compares normalized, crudely stemmed words, not raw strings.</li>
 * </ul>
 */
public final class TransitionGrounding {

    private TransitionGrounding() {
    }

    /** The comparable essence of an element. */
    public record Side(String kind, String text, String object, String objectKind, String purpose,
                       String expectedOutcome) {
    }

    /** The decision: whether the predecessor is one, and on which grounds. */
    public record Verdict(boolean accepted, String ground, String refusal,
                          String sharedObject, String sharedPurpose, String explanation) {

        static Verdict no(String refusal, String explanation) {
            return new Verdict(false, null, refusal, null, null, explanation);
        }
    }

    public static final class Ground {
        private Ground() {
        }

        /** Same subject, same purpose - the successor continues what was started. */
        public static final String SAME_OBJECT_AND_PURPOSE = "SAME_OBJECT_AND_PURPOSE";
        /** An open question got an answer: the same subject. */
        public static final String ANSWER_TO_THE_SAME_QUESTION = "ANSWER_TO_THE_SAME_QUESTION";
        /** The same subject and purpose, but the expected outcome is opposite - a dispute. */
        public static final String SAME_OBJECT_OPPOSITE_OUTCOME = "SAME_OBJECT_OPPOSITE_OUTCOME";
    }

    public static final class Refusal {
        private Refusal() {
        }

        /** Only who came first. */
        public static final String ONLY_CHRONOLOGY = "ONLY_CHRONOLOGY";
        /** Shared words only - and those are about different things. */
        public static final String ONLY_TEXT_SIMILARITY = "ONLY_TEXT_SIMILARITY";
        /** One object, but different purposes - a topic adjacency, not a continuation. */
        public static final String SAME_OBJECT_DIFFERENT_PURPOSE = "SAME_OBJECT_DIFFERENT_PURPOSE";
        /** The action wasn't unpacked, so there is nothing to honestly compare. */
        public static final String NO_ACTIVITY_STRUCTURE = "NO_ACTIVITY_STRUCTURE";
        /** Relation is present, reason isn't. */
        public static final String NO_STATED_REASON = "NO_STATED_REASON";
        /** The relation itself doesn't speak of being grown from something. */
        public static final String RELATION_IS_NOT_A_TRANSITION = "RELATION_IS_NOT_A_TRANSITION";
        /** An element can't grow out of itself. */
        public static final String SAME_ITEM = "SAME_ITEM";
    }

    /** The relations that can describe a transition. */
    public static final Set<ProjectStateRelationType> TRANSITION_RELATIONS = Set.of(
            ProjectStateRelationType.REFINES,
            ProjectStateRelationType.SUPERSEDES,
            ProjectStateRelationType.RESOLVES,
            ProjectStateRelationType.CONTRADICTS,
            ProjectStateRelationType.LEADS_TO);

    /** Words that carry no subject. */
    private static final Set<String> NOISE = Set.of(
            "для", "как", "что", "это", "все", "весь", "вся", "уже", "его",
            "нас", "нам", "them", "the", "and", "for", "with", "our", "чтобы",
            "будет", "надо", "нужно", "может", "быть", "если", "тоже", "ещё",
            "еще", "или", "при", "над", "под", "про", "без", "год", "раз");

    /** Court's decision. */
    public static Verdict evaluate(Side predecessor, Side successor,
                                   ProjectStateRelationType relation,
                                   String claimedReason, boolean sameItem) {
        // Check order fixes which refusal is reported when several apply: same item, then
        // relation, then reason, then missing sides.
        if (sameItem) {
            return Verdict.no(Refusal.SAME_ITEM,
                    "Элемент не может вырасти из самого себя.");
        }
        if (relation == null || !TRANSITION_RELATIONS.contains(relation)) {
            return Verdict.no(Refusal.RELATION_IS_NOT_A_TRANSITION,
                    "Такая связь ничего не говорит о том, из чего это выросло.");
        }
        // Only presence is checked here; the wording of the reason is never compared with either
        // side.
        if (claimedReason == null || claimedReason.isBlank()) {
            return Verdict.no(Refusal.NO_STATED_REASON, "Связь не объяснена.");
        }
        if (predecessor == null || successor == null) {
            return Verdict.no(Refusal.NO_ACTIVITY_STRUCTURE, "Нечего сравнивать.");
        }

        String prevObject = normalize(predecessor.object());
        String nextObject = normalize(successor.object());
        // normalize() also yields null when every word is short or noise, so an object like "для
        // нас" refuses here too.
        if (prevObject == null || nextObject == null) {
            // Without a normalized object there is no ground for "the same thing". We refuse
            // rather than infer the predecessor from the wording.
            return Verdict.no(Refusal.NO_ACTIVITY_STRUCTURE,
                    "Действие не разобрано: предмет не назван, и сравнивать можно только слова.");
        }

        // Matching words are not enough: differing non-blank object kinds make the objects
        // different.
        boolean sameObject = sameThing(prevObject, nextObject)
                && sameKind(predecessor, successor);

        if (!sameObject) {
            // Shared words in the free text or the objects only change which refusal is given; the
            // verdict is a refusal either way.
            boolean sayAboutTheSame = sharesAnyWord(normalize(predecessor.text()), normalize(successor.text()))
                    || sharesAnyWord(prevObject, nextObject);
            return sayAboutTheSame
                    ? Verdict.no(Refusal.ONLY_TEXT_SIMILARITY,
                    "Общие слова есть, но речь о разном: предмет не совпал.")
                    : Verdict.no(Refusal.ONLY_CHRONOLOGY,
                    "Общего нет ничего: связывает только то, что одно было раньше другого.");
        }

        String prevPurpose = normalize(predecessor.purpose());
        String nextPurpose = normalize(successor.purpose());
        // A purpose missing on either side counts as a different purpose, never as a match.
        boolean samePurpose = prevPurpose != null && nextPurpose != null
                && sameThing(prevPurpose, nextPurpose);

        if (!samePurpose) {
            // The kind is compared against the enum constant name, so it must be spelled exactly
            // as that name. Such an answer is accepted without a shared purpose, so sharedPurpose
            // stays null.
            if (relation == ProjectStateRelationType.RESOLVES
                    && ProjectStateItemKind.OPEN_QUESTION.name().equals(predecessor.kind())) {
                return new Verdict(true, Ground.ANSWER_TO_THE_SAME_QUESTION, null,
                        shared(prevObject, nextObject), null,
                        "Открытый вопрос о том же предмете получил ответ.");
            }
            return Verdict.no(Refusal.SAME_OBJECT_DIFFERENT_PURPOSE,
                    "Предмет один, но цели разные: это соседство по теме, а не продолжение.");
        }

        String sharedObject = shared(prevObject, nextObject);
        String sharedPurpose = shared(prevPurpose, nextPurpose);

        // Reached only after object and purpose both matched; CONTRADICTS with a different purpose
        // is refused above.
        if (relation == ProjectStateRelationType.CONTRADICTS) {
            // With the same subject and the same purpose, a contradiction is read as a dispute over the outcome.
            return new Verdict(true, Ground.SAME_OBJECT_OPPOSITE_OUTCOME, null,
                    sharedObject, sharedPurpose,
                    "Тот же предмет и та же цель, но ожидаемый результат противоположен: "
                            + "это спор об одном и том же, а не две разные работы.");
        }

        return new Verdict(true, Ground.SAME_OBJECT_AND_PURPOSE, null,
                sharedObject, sharedPurpose,
                "Совпали предмет и цель: работа та же и продолжается.");
    }

    // ---- normalization ----------------------------------------------------------------------

    private static String normalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        Set<String> words = words(raw);
        // Returns null, not an empty string, so callers can test for "nothing left" with one null
        // check.
        return words.isEmpty() ? null : String.join(" ", words);
    }

    private static Set<String> words(String raw) {
        // Insertion order keeps the first occurrence, so joined and shared words come out in a
        // stable order.
        Set<String> out = new LinkedHashSet<>();
        for (String token : raw.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
            // Tokens under four characters are dropped before the noise check.
            if (token.length() < 4 || NOISE.contains(token)) {
                continue;
            }
            out.add(stem(token));
        }
        return out;
    }

    /**
     * Very crude stemming: words longer than five characters lose their last two characters, so
     * forms of one word that differ only in a short ending come together.
     */
    private static String stem(String token) {
        // "planning" (8) becomes "planni"; "plans" (5) is kept whole.
        return token.length() > 5 ? token.substring(0, token.length() - 2) : token;
    }

    /**
     * Two phrases speak of the *same* one when the words of one are contained in the other, or when
     * at least half of all their distinct words are shared.
     */
    private static boolean sameThing(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Inputs here are already normalized, so words() splits and stems them again; both sides
        // take the same path, so the comparison stays consistent (a 13-letter word becomes 11,
        // then 9 letters).
        Set<String> wa = words(a);
        Set<String> wb = words(b);
        if (wa.isEmpty() || wb.isEmpty()) {
            return false;
        }
        // Containment wins regardless of size, so a one-word object matches any longer object that
        // includes that word.
        if (wa.containsAll(wb) || wb.containsAll(wa)) {
            return true;
        }
        int common = 0;
        for (String w : wb) {
            if (wa.contains(w)) {
                common++;
            }
        }
        // Jaccard test on distinct words: {a,b,c} against {a,b,d} gives 2 common of 4 in union,
        // exactly 0.5, so same; {a,b,c} against {a,d} gives 1/4, so different.
        int union = wa.size() + wb.size() - common;
        return union > 0 && (double) common / union >= 0.5;
    }

    private static boolean sharesAnyWord(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        Set<String> wa = words(a);
        for (String w : words(b)) {
            if (wa.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Object kinds must match when both sides name one; differing kinds mean different things even
     * when the words are the same.
     */
    private static boolean sameKind(Side predecessor, Side successor) {
        String a = predecessor.objectKind();
        String b = successor.objectKind();
        // Blank counts as unknown, the same as null.
        if (a == null || b == null || a.isBlank() || b.isBlank()) {
            // One of them has no kind: we can't say they are of different kinds.
            return true;
        }
        // Trimmed and case-insensitive, so " Module" equals "module".
        return a.trim().equalsIgnoreCase(b.trim());
    }

    private static String shared(String a, String b) {
        Set<String> wa = words(a);
        Set<String> out = new LinkedHashSet<>();
        for (String w : words(b)) {
            if (wa.contains(w)) {
                out.add(w);
            }
        }
        // Null when there is no overlap; after a positive sameThing() at least one word is shared.
        return out.isEmpty() ? null : String.join(", ", out);
    }
}
