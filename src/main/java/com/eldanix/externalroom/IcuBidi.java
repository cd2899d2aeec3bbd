/*
 * Supplies the PDF renderer with ICU4J-based bidirectional text handling through two shared
 * constants. SPLITTER builds a fresh Splitter per request, and each Splitter owns its own ICU Bidi
 * object, so setParagraph must run before the run queries that read that object's state. REORDERER
 * is one stateless instance. It reverses right-to-left text with mirroring and converts Arabic
 * letters to and from their contextual forms, returning the input unchanged when ICU rejects it.
 */
package com.eldanix.externalroom;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;
import com.ibm.icu.text.BidiRun;
import com.openhtmltopdf.bidi.BidiReorderer;
import com.openhtmltopdf.bidi.BidiSplitter;
import com.openhtmltopdf.bidi.BidiSplitterFactory;
import com.openhtmltopdf.bidi.BidiTextRun;

/**
 * ICU4J-backed BidiSplitterFactory and BidiReorderer for the PDF room. ICU4J splits
 * bidirectional text into runs and shapes Arabic.
 */
final class IcuBidi {
    private IcuBidi() {
    }

    // ---- splitter --------------------------------------------------------------
    static final BidiSplitterFactory SPLITTER = Splitter::new;

    private static final class Splitter implements BidiSplitter {

        /**
         * Holds the analysis of the last paragraph passed to setParagraph; countTextRuns and
         * getVisualRun read it and so depend on that call.
         */
        private final Bidi bidi = new Bidi();

        @Override
        public void setParagraph(String paragraph, byte defaultDirection) {
            // 1 = RTL, 0 = LTR, anything else lets ICU detect it (defaulting to LTR)
            byte level = defaultDirection == Bidi.RTL
                ? Bidi.RTL : defaultDirection == Bidi.LTR
                    ? Bidi.LTR : Bidi.LEVEL_DEFAULT_LTR;
            bidi.setPara(paragraph, level, null);
        }

        @Override
        public int countTextRuns() {
            return bidi.countRuns();
        }

        @Override
        public BidiTextRun getVisualRun(int runIndex) {
            BidiRun run = bidi.getVisualRun(runIndex);
            // Folds ICU's run direction into exactly RTL or LTR, so any run not reported as RTL is
            // treated as LTR.
            byte direction = run.getDirection() == Bidi.RTL
                ? Bidi.RTL : Bidi.LTR;
            return new BidiTextRun(run.getStart(), run.getLength(), direction);
        }

        @Override
        public byte getBaseDirection(String text) {
            byte d = Bidi.getBaseDirection(text);
            // Any other ICU answer, such as for text with no strong directional characters, maps
            // to NEUTRAL.
            return d == Bidi.RTL ? Bidi.RTL
                : d == Bidi.LTR ? Bidi.LTR : Bidi.NEUTRAL;
        }
    }

    // ---- reorderer -------------------------------------------------------------
    static final BidiReorderer REORDERER = new Reorderer();

    private static final class Reorderer implements BidiReorderer {

        @Override
        public String reorderRTLTextToLTR(String text) {
            // Reverses the whole string and mirrors paired characters, so "(ab)" becomes ")ba("
            // and then "(ba)".
            return Bidi.writeReverse(text, Bidi.DO_MIRRORING);
        }

        @Override
        public String shapeText(String text) {
            try {
                // A new shaper per call keeps the shared instance free of state; on a shaping
                // error the text is returned unchanged.
                return new ArabicShaping(ArabicShaping.LETTERS_SHAPE)
                    .shape(text);
            } catch (ArabicShapingException e) {
                return text;
            }
        }

        /**
         * Reverse of {@link #shapeText}: contextual presentation forms back to the plain
         * (LETTERS_UNSHAPE) Unicode letters.
         */
        @Override
        public String deshapeText(String text) {
            try {
                return new ArabicShaping(ArabicShaping.LETTERS_UNSHAPE).shape(text);
            } catch (ArabicShapingException e) {
                return text;
            }
        }

        @Override
        public boolean isLiveImplementation() {
            return true;
        }
    }
}
