/*
 * Decides whether transcript text is too degenerate to keep: empty output, subtitle credit
 * phrases, or text looping on one word or phrase. Every public entry point ends in evaluate.
 * evaluate normalizes the text, computes word and n-gram statistics once in QualityMetrics.from,
 * and runs one phrase scan plus three threshold checks on those metrics. A verdict is low quality
 * exactly when at least one Reason was recorded.
 */
package com.eldanix.video;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class TranscriptQualityGuard {
    /**
     * Window size and stride for the windowed diversity measure; a step of half the window makes
     * consecutive windows overlap by 250 words.
     */
    private static final int DIVERSITY_WINDOW_WORDS = 500;
    private static final int DIVERSITY_WINDOW_STEP_WORDS = 250;

    private TranscriptQualityGuard() {}

    public static boolean isLowQualityArtifactText(String raw) {
        return evaluate(raw).lowQuality();
    }

    /**
     * Evaluates transcript lines after joining the non-blank ones with single spaces.
     */
    public static Verdict evaluateLines(Collection<String> lines) {
        // A null or empty collection takes the same path as an empty string, so it yields a
        // low-quality verdict with reason EMPTY.
        if (lines == null || lines.isEmpty()) {
            return evaluate("");
        }
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            // Blank lines are dropped before a separator is written, so they never add doubled
            // spaces to the joined text.
            if (line == null || line.isBlank()) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append(' ');
            }
            joined.append(line);
        }
        return evaluate(joined.toString());
    }

    public static boolean isLowQualityArtifactText(Collection<String> lines) {
        return evaluateLines(lines).lowQuality();
    }

    public static String cleanForArtifact(String raw) {
        // The returned text only has tags stripped and whitespace collapsed, while the check
        // re-normalizes it internally; low-quality text, and null input, come back as an empty
        // string.
        String value = raw == null ? "" : raw.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        return isLowQualityArtifactText(value) ? "" : value;
    }

    public static Verdict evaluate(String raw) {
        String normalized = normalize(raw);
        EnumSet<Reason> reasons = EnumSet.noneOf(Reason.class);
        // Text that normalizes to nothing, such as only tags or punctuation, stops here with
        // zeroed metrics.
        if (normalized.isBlank()) {
            reasons.add(Reason.EMPTY);
            return new Verdict(true, QualityMetrics.empty(), Set.copyOf(reasons));
        }

        QualityMetrics metrics = QualityMetrics.from(normalized);
        if (isSubtitleBoilerplate(normalized)) {
            reasons.add(Reason.SUBTITLE_BOILERPLATE);
        }
        if (isLowLexicalDiversity(metrics)) {
            reasons.add(Reason.LOW_LEXICAL_DIVERSITY);
        }
        if (isDominatedByOneWord(metrics)) {
            reasons.add(Reason.DOMINANT_WORD);
        }
        if (isDominatedByRepeatedPhrase(metrics)) {
            reasons.add(Reason.DOMINANT_NGRAM);
        }

        // All checks run even after one fires, so reasons lists every triggered rule.
        return new Verdict(!reasons.isEmpty(), metrics, Set.copyOf(reasons));
    }

    private static boolean isSubtitleBoilerplate(String normalized) {
        return normalized.contains("редактор субтитров")
                || normalized.contains("корректор")
                || normalized.contains("субтитры субтитры")
                || normalized.contains("subtitle editor")
                || normalized.contains("subtitles by")
                || normalized.contains("captions by");
    }

    private static boolean isLowLexicalDiversity(QualityMetrics metrics) {
        // Needs at least 18 words; e.g. 20 words with 4 distinct give 4/20 = 0.2 and are flagged.
        // Above 500 words the windowed average replaces the whole-text ratio.
        return metrics.wordCount() >= 18 && metrics.windowedUniqueRatio() <= 0.22;
    }

    private static boolean isDominatedByOneWord(QualityMetrics metrics) {
        // Example: 12 words, one of them occurring 7 times, 5 distinct in all, give share 7/12 ≈
        // 0.58 and unique ratio 5/12 ≈ 0.42, so both limits hold.
        return metrics.wordCount() >= 12
                && metrics.maxWordShare() >= 0.55
                && metrics.uniqueRatio() <= 0.45;
    }

    private static boolean isDominatedByRepeatedPhrase(QualityMetrics metrics) {
        return metrics.wordCount() >= 8
                && metrics.maxRepeatedNgramCount() >= 4
                && metrics.repeatedNgramCoverage() >= 0.55;
    }

    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        // \p{Punct} covers only ASCII punctuation by default, so typographic quotes and dashes are
        // listed explicitly; each run becomes a space so neighbouring words stay apart.
        return raw.toLowerCase(Locale.ROOT)
                .replaceAll("<[^>]+>", " ")
                .replaceAll("[\\p{Punct}«»“”„—–]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public enum Reason {
        EMPTY,
        SUBTITLE_BOILERPLATE,
        LOW_LEXICAL_DIVERSITY,
        DOMINANT_WORD,
        DOMINANT_NGRAM
    }

    public record Verdict(boolean lowQuality, QualityMetrics metrics, Set<Reason> reasons) {
    }

    public record QualityMetrics(
            int wordCount,
            int uniqueWordCount,
            double uniqueRatio,
            double windowedUniqueRatio,
            int maxWordCount,
            double maxWordShare,
            int maxRepeatedNgramSize,
            int maxRepeatedNgramCount,
            double repeatedNgramCoverage
    ) {
        private static QualityMetrics empty() {
            return new QualityMetrics(0, 0, 0.0, 0.0, 0, 0.0, 0, 0, 0.0);
        }

        private static QualityMetrics from(String normalized) {
            String[] words = normalized.split("\\s+");
            Map<String, Integer> wordCounts = new HashMap<>();
            for (String word : words) {
                if (!word.isBlank()) {
                    wordCounts.merge(word, 1, Integer::sum);
                }
            }

            int wordCount = words.length;
            int uniqueWordCount = wordCounts.size();
            int maxWordCount = wordCounts.values().stream().max(Integer::compareTo).orElse(0);
            double uniqueRatio = ratio(uniqueWordCount, wordCount);
            double windowedUniqueRatio = windowedUniqueRatio(words, uniqueRatio);
            double maxWordShare = ratio(maxWordCount, wordCount);

            int bestNgramSize = 0;
            int bestNgramCount = 0;
            double bestNgramCoverage = 0.0;
            // Tries phrase lengths 2 to 6, skipping length n when there are fewer than 3n words,
            // and keeps the highest coverage; ties keep the shorter length. Overlapping
            // occurrences all count, so coverage can exceed 1.0: 'a b' repeated 6 times gives 'a
            // b' 12/12 = 1.0, but 'a b a b' occurs 5 times for 20/12 ≈ 1.67, and lengths 5 and 6
            // are skipped, so size 4 wins.
            for (int n = 2; n <= 6; n++) {
                if (words.length < n * 3) {
                    continue;
                }
                Map<String, Integer> ngrams = new HashMap<>();
                for (int i = 0; i <= words.length - n; i++) {
                    StringBuilder key = new StringBuilder();
                    for (int j = 0; j < n; j++) {
                        if (j > 0) {
                            key.append(' ');
                        }
                        key.append(words[i + j]);
                    }
                    ngrams.merge(key.toString(), 1, Integer::sum);
                }
                int maxNgramCount = ngrams.values().stream().max(Integer::compareTo).orElse(0);
                double coverage = ratio(maxNgramCount * n, wordCount);
                if (coverage > bestNgramCoverage) {
                    bestNgramSize = n;
                    bestNgramCount = maxNgramCount;
                    bestNgramCoverage = coverage;
                }
            }

            return new QualityMetrics(
                    wordCount,
                    uniqueWordCount,
                    uniqueRatio,
                    windowedUniqueRatio,
                    maxWordCount,
                    maxWordShare,
                    bestNgramSize,
                    bestNgramCount,
                    bestNgramCoverage
            );
        }

        private static double windowedUniqueRatio(String[] words, double fallback) {
            if (words.length <= DIVERSITY_WINDOW_WORDS) {
                return fallback;
            }
            double sum = 0.0;
            int windows = 0;
            // Windows must fit entirely: 900 words give starts 0 and 250, so words 750 to 899 fall
            // in no window.
            for (int start = 0; start + DIVERSITY_WINDOW_WORDS <= words.length; start += DIVERSITY_WINDOW_STEP_WORDS) {
                Set<String> distinct = new HashSet<>();
                for (int i = start; i < start + DIVERSITY_WINDOW_WORDS; i++) {
                    distinct.add(words[i]);
                }
                sum += ratio(distinct.size(), DIVERSITY_WINDOW_WORDS);
                windows++;
            }
            return windows == 0 ? fallback : sum / windows;
        }

        /**
         * A zero denominator maps to 0.0 instead of dividing.
         */
        private static double ratio(int numerator, int denominator) {
            if (denominator <= 0) {
                return 0.0;
            }
            return (double) numerator / denominator;
        }
    }
}
