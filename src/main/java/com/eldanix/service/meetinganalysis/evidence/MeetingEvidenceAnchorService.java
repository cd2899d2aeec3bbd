/*
 * Checks each segment range that the model proposed for a finding against the transcript and
 * grades it. anchor indexes segments by ordinal and sends each range through rangeProblem, which
 * rejects inverted, unknown, too long or gapped ranges. Each valid range is then tried at three
 * levels using MeetingEvidenceNormalizer: exact quote phrase, content overlap with the finding
 * text, then content overlap with the quote. Every level also requires that span and finding agree
 * on negation. The result keeps every span, including rejected ones, along with the highest-ranked
 * status, the highest similarity and the warnings collected on the way.
 */
package com.eldanix.service.meetinganalysis.evidence;

import com.eldanix.service.meetinganalysis.domain.MeetingVerificationStatus;
import com.eldanix.service.meetinganalysis.input.MeetingAnalysisSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Привязывает тезисы к стенограмме.
 *
 * <p>Уровни проверки диапазона:
 * <ul>
 *   <li>дословная цитата присутствует в тексте диапазона;</li>
 *   <li>содержательные слова тезиса лексически покрыты диапазоном;</li>
 *   <li>содержательные слова цитаты лексически покрыты диапазоном.</li>
 * </ul>
 * Во всех случаях наличие отрицания в диапазоне и в тезисе должно совпадать.
 */
@Service
public class MeetingEvidenceAnchorService {

    /**
     * Inclusive segment limit: with the default of 12, ordinals 5–16 pass and 5–17 are rejected.
     */
    @Value("${meeting.analysis.v2.evidence.max-span-segments:12}")
    private int maxSpanSegments = 12;

    /**
     * Limit in milliseconds from the first segment's start to the last segment's end; the default
     * is three minutes.
     */
    @Value("${meeting.analysis.v2.evidence.max-span-ms:180000}")
    private long maxSpanMs = 180000L;

    /** Минимальное лексическое покрытие содержательных токенов тезиса для VERIFIED_SPAN. */
    @Value("${meeting.analysis.v2.evidence.span-threshold:0.6}")
    private double spanThreshold = 0.6;

    /** Минимальное покрытие цитаты токенами диапазона для VERIFIED_FUZZY. */
    @Value("${meeting.analysis.v2.evidence.fuzzy-threshold:0.75}")
    private double fuzzyThreshold = 0.75;

    /**
     * Результат привязки.
     *
     * @param evidence           привязанные диапазоны (могут содержать и REJECTED-диапазоны)
     * @param verificationStatus итоговый статус для тезиса
     * @param verificationScore  наилучший показатель привязки (выше - лучше)
     * @param warnings           человекочитаемые причины, для observability
     */
    public record AnchoredFinding(List<VerifiedEvidenceSpan> evidence,
                                  MeetingVerificationStatus verificationStatus,
                                  double verificationScore,
                                  List<String> warnings) {
    }

    /**
     * @param findingText текст тезиса — сверяется с диапазоном по содержательным словам и отрицанию
     * @param proposed    диапазоны, возвращённые моделью
     * @param segments    сегменты стенограммы
     */
    public AnchoredFinding anchor(String findingText,
                                  List<ProposedEvidenceSpan> proposed,
                                  List<MeetingAnalysisSegment> segments) {
        List<String> warnings = new ArrayList<>();
        List<VerifiedEvidenceSpan> anchored = new ArrayList<>();
        // When two segments share an ordinal, the first in list order is kept. The segments list
        // must not be null, because it is streamed before the proposals are checked.
        Map<Integer, MeetingAnalysisSegment> byOrdinal = segments.stream()
                .collect(Collectors.toMap(MeetingAnalysisSegment::ordinal, s -> s, (kept, duplicate) -> kept));

        // With no proposals there is nothing to grade, so the result is UNVERIFIED with a score of
        // 0 and no spans.
        if (proposed == null || proposed.isEmpty()) {
            warnings.add("модель не указала ни одного места в транскрипте");
            return new AnchoredFinding(List.of(), MeetingVerificationStatus.UNVERIFIED, 0.0, List.copyOf(warnings));
        }

        // best counts similarity from unverified spans too, so the score can be above zero while
        // the status stays UNVERIFIED.
        double best = 0.0;
        MeetingVerificationStatus bestStatus = MeetingVerificationStatus.UNVERIFIED;
        for (ProposedEvidenceSpan span : proposed) {
            // Шаг 1: заявленные границы должны быть целым настоящим сегментным диапазоном.
            String rangeProblem = rangeProblem(span, byOrdinal);
            // A rejected range keeps the model's ordinals as given. Because of the continue, it
            // adds nothing to best or bestStatus.
            if (rangeProblem != null) {
                anchored.add(VerifiedEvidenceSpan.rejected(span.startOrdinal(), span.endOrdinal(), rangeProblem));
                warnings.add("диапазон " + span.startOrdinal() + "–" + span.endOrdinal() + ": " + rangeProblem);
                continue;
            }

            List<MeetingAnalysisSegment> run = run(span, byOrdinal);
            // The quote may match either the analysis text or the raw text, and null raw text
            // joins as empty.
            String sourceText = run.stream().map(MeetingAnalysisSegment::analysisText)
                    .collect(Collectors.joining(" "));
            String rawText = run.stream().map(s -> s.rawText() == null ? "" : s.rawText())
                    .collect(Collectors.joining(" "));

            // Шаг 2: определяем уровень привязки.
            MeetingVerificationStatus status;
            Double similarity = null;

            // Both texts must contain a negation word, or neither may. For example, a finding
            // containing "не" against a span without one fails every verified level.
            boolean negationAgrees = MeetingEvidenceNormalizer.hasNegation(sourceText)
                    == MeetingEvidenceNormalizer.hasNegation(findingText);

            // Only a non-blank quote whose tokens appear consecutively in the span can reach this
            // level, and it scores a fixed 1.0.
            if (negationAgrees
                    && span.quote() != null
                    && !span.quote().isBlank()
                    && (MeetingEvidenceNormalizer.containsPhrase(sourceText, span.quote())
                    || MeetingEvidenceNormalizer.containsPhrase(rawText, span.quote()))) {
                status = MeetingVerificationStatus.VERIFIED_EXACT;
                similarity = 1.0;
            } else {
                // Worked example: if 3 of the finding's 5 distinct content tokens occur in the
                // span, overlap is 0.6, which meets the default threshold.
                double overlap = MeetingEvidenceNormalizer.contentOverlap(sourceText, findingText);
                if (overlap >= spanThreshold && negationAgrees) {
                    status = MeetingVerificationStatus.VERIFIED_SPAN;
                    similarity = overlap;
                } else {
                    // This level measures the quote, not the finding, against the span; a null
                    // quote scores 0.
                    double quoteOverlap = span.quote() == null ? 0.0
                            : MeetingEvidenceNormalizer.contentOverlap(sourceText, span.quote());
                    if (quoteOverlap >= fuzzyThreshold && negationAgrees) {
                        status = MeetingVerificationStatus.VERIFIED_FUZZY;
                        similarity = quoteOverlap;
                    } else {
                        status = MeetingVerificationStatus.UNVERIFIED;
                        // A span that stays unverified still records the larger of its two
                        // overlaps as its similarity.
                        similarity = Math.max(overlap, quoteOverlap);
                        // Spans whose overlap met a threshold but whose negation disagreed also
                        // end up here, and only they get this warning.
                        if (!negationAgrees) {
                            warnings.add("диапазон " + span.startOrdinal() + "–" + span.endOrdinal()
                                    + ": отрицание не совпадает с текстом находки");
                        }
                    }
                }
            }

            // run is never empty here, because rangeProblem already confirmed start ≤ end and that
            // every ordinal in between exists.
            MeetingAnalysisSegment first = run.get(0);
            MeetingAnalysisSegment last = run.get(run.size() - 1);
            // The stored quote is the transcript text of the span, and its rejection reason is
            // null.
            anchored.add(new VerifiedEvidenceSpan(
                    first.segmentId(), last.segmentId(),
                    first.ordinal(), last.ordinal(),
                    first.startMs(), last.endMs(),
                    sourceText, status, similarity, null));

            if (similarity != null && similarity > best) {
                best = similarity;
            }
            // Only a strictly higher rank replaces the current status, so among equal statuses the
            // earlier span wins.
            if (rank(status) > rank(bestStatus)) {
                bestStatus = status;
            }
        }

        // Без хотя бы одного подтверждённого диапазона тезис остаётся UNVERIFIED.
        boolean anyVerified = anchored.stream().anyMatch(VerifiedEvidenceSpan::isVerified);
        if (!anyVerified) {
            bestStatus = MeetingVerificationStatus.UNVERIFIED;
        }
        // The spans and warnings are handed back as unmodifiable copies.
        return new AnchoredFinding(List.copyOf(anchored), bestStatus, best, List.copyOf(warnings));
    }

    private String rangeProblem(ProposedEvidenceSpan span, Map<Integer, MeetingAnalysisSegment> byOrdinal) {
        // Checks run in order and the first failure is returned; null means the range is valid.
        if (span.startOrdinal() > span.endOrdinal()) {
            return "конец раньше начала";
        }
        if (!byOrdinal.containsKey(span.startOrdinal()) || !byOrdinal.containsKey(span.endOrdinal())) {
            return "сегментов с такими номерами в транскрипте нет";
        }
        // Example: ordinals 3–14 give a length of 12, which is still allowed under the default
        // limit.
        int length = span.endOrdinal() - span.startOrdinal() + 1;
        if (length > maxSpanSegments) {
            return "диапазон длиннее " + maxSpanSegments + " сегментов";
        }
        // Диапазон должен быть непрерывным.
        for (int ordinal = span.startOrdinal(); ordinal <= span.endOrdinal(); ordinal++) {
            // Every ordinal between the bounds must exist; for example, 3–6 is rejected when
            // segment 5 is absent.
            if (!byOrdinal.containsKey(ordinal)) {
                return "диапазон прерывается на сегменте " + ordinal;
            }
        }
        // Example: a first segment starting at 0 ms and a last ending at 200000 ms exceed the
        // 180000 default, giving "диапазон длиннее 180 с".
        long durationMs = byOrdinal.get(span.endOrdinal()).endMs() - byOrdinal.get(span.startOrdinal()).startMs();
        if (durationMs > maxSpanMs) {
            return "диапазон длиннее " + maxSpanMs / 1000 + " с";
        }
        return null;
    }

    /**
     * Relies on rangeProblem having passed; otherwise a missing ordinal would put null into the
     * list.
     */
    private static List<MeetingAnalysisSegment> run(ProposedEvidenceSpan span,
                                                    Map<Integer, MeetingAnalysisSegment> byOrdinal) {
        List<MeetingAnalysisSegment> run = new ArrayList<>();
        for (int ordinal = span.startOrdinal(); ordinal <= span.endOrdinal(); ordinal++) {
            run.add(byOrdinal.get(ordinal));
        }
        return run;
    }

    /**
     * Orders statuses for picking the best one; REJECTED ranks below UNVERIFIED and so never
     * displaces it.
     */
    private static int rank(MeetingVerificationStatus status) {
        return switch (status) {
            case VERIFIED_EXACT -> 4;
            case VERIFIED_SPAN -> 3;
            case VERIFIED_FUZZY -> 2;
            case UNVERIFIED -> 1;
            case REJECTED -> 0;
        };
    }
}
