package com.eldanix.service.meetinganalysis.input;

import org.springframework.stereotype.Component;

/**
 * Estimates how many tokens a piece of transcript costs against a given model, so windows can be planned by size
 * instead of a fixed segment count.
 */
public interface TokenEstimator {

    int estimate(String text, String model);

    /**
     * Character-ratio approximation: the characters-per-token divisor is blended from a Cyrillic and a Latin ratio by
     * the Cyrillic share of the text.
     */
    @Component
    class CharacterRatioTokenEstimator implements TokenEstimator {

        private static final double LATIN_CHARS_PER_TOKEN = 3.5;
        private static final double CYRILLIC_CHARS_PER_TOKEN = 2.0;

        @Override
        public int estimate(String text, String model) {
            // This guard also keeps the division below from using a zero length.
            if (text == null || text.isEmpty()) {
                return 0;
            }
            int cyrillic = 0;
            for (int i = 0; i < text.length(); i++) {
                // Each UTF-16 char is classified on its own. The model argument plays no part in
                // the estimate.
                if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.CYRILLIC) {
                    cyrillic++;
                }
            }
            double cyrillicShare = (double) cyrillic / text.length();
            // The divisor blends linearly from 3.5 for all-Latin text to 2.0 for all-Cyrillic
            // text. For example, 10 chars that are half Cyrillic give 2.75.
            double charsPerToken = cyrillicShare * CYRILLIC_CHARS_PER_TOKEN + (1 - cyrillicShare) * LATIN_CHARS_PER_TOKEN;
            // Rounding up means any non-empty text costs at least 1. Continuing the example, 10 /
            // 2.75 = 3.64, which becomes 4.
            return (int) Math.ceil(text.length() / charsPerToken);
        }
    }
}
