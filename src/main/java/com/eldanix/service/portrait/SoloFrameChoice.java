package com.eldanix.service.portrait;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Выбор лучшего кадра отрезка для портрета: кадры без лица и с несколькими лицами отбрасываются,
 * из годных берётся кадр с наибольшей оценкой.
 */
public final class SoloFrameChoice {

    private SoloFrameChoice() {
    }

    /** Выбранный кадр: файл, рамка всего кадра, лицо, оценка и момент записи. */
    public record Shot(Path file, Rectangle cell, FaceFinder.Face face, PortraitFrameQuality.Verdict verdict,
                       double atSecond) {
    }

    @FunctionalInterface
    public interface SmileTest {
        /** Улыбается ли лицо в рамке {@code face} на кадре. */
        boolean smiles(BufferedImage tile, Rectangle face);
    }

    /** Помнит лучший из предложенных кадров и считает причины отказов для объяснения. */
    public static final class Chooser {
        private final int minFacePixels;
        private final SmileTest smiles;

        private Shot best;
        private int seen;
        private int withoutFace;
        private int withManyFaces;
        private String lastQualityRefusal;

        public Chooser(int minFacePixels, SmileTest smiles) {
            this.minFacePixels = minFacePixels;
            // Without a smile test every face counts as not smiling, so the second judge pass
            // never runs.
            this.smiles = smiles == null ? (tile, face) -> false : smiles;
        }

        /**
         * Предлагает очередной кадр. {@code faces} — то, что нашёл детектор;
         * {@code file} — где этот кадр лежит.
         */
        public void offer(BufferedImage tile, Path file, List<FaceFinder.Face> faces, double atSecond) {
            // A missing tile is not counted in seen. If every tile is missing, refusal() reports
            // that no frame was read.
            if (tile == null) {
                return;
            }
            seen++;
            if (faces == null || faces.isEmpty()) {
                withoutFace++;
                return;
            }
            // несколько лиц в кадре — неизвестно, чьё из них нужное, кадр пропускается
            if (faces.size() > 1) {
                withManyFaces++;
                return;
            }
            FaceFinder.Face face = faces.get(0);
            // The shot's cell is always the whole tile, with its origin at 0,0.
            Rectangle whole = new Rectangle(0, 0, tile.getWidth(), tile.getHeight());
            PortraitFrameQuality.Verdict verdict =
                    PortraitFrameQuality.judge(tile, face, 1, false, minFacePixels);
            if (!verdict.usable()) {
                // Only the latest quality reason is kept. Earlier ones are overwritten, and
                // refusal() reports just this one.
                lastQualityRefusal = verdict.reason();
                return;
            }
            // улыбка проверяется только у годного кадра; если она есть, кадр оценивается заново с её учётом
            if (smiles.smiles(tile, face.box())) {
                verdict = PortraitFrameQuality.judge(tile, face, 1, true, minFacePixels);
            }
            // The comparison is strict, so on equal scores the frame offered earlier stays.
            if (best == null || verdict.score() > best.verdict().score()) {
                best = new Shot(file, whole, face, verdict, atSecond);
            }
        }

        public Optional<Shot> best() {
            return Optional.ofNullable(best);
        }

        /** Объяснение, почему ни один кадр не выбран; пустая строка, если выбран. */
        public String refusal() {
            if (best != null) {
                return "";
            }
            if (seen == 0) {
                return "из записи не удалось прочитать ни одного кадра этого отрезка";
            }
            StringBuilder out = new StringBuilder();
            out.append(String.format(Locale.ROOT,
                    "ни один из %d кадров отрезка не годится в портрет:", seen));
            if (withoutFace > 0) {
                out.append(String.format(Locale.ROOT, " без лица %d;", withoutFace));
            }
            if (withManyFaces > 0) {
                out.append(String.format(Locale.ROOT,
                        " с несколькими лицами в кадре %d (чьё из них — неизвестно);", withManyFaces));
            }
            if (lastQualityRefusal != null && !lastQualityRefusal.isBlank()) {
                out.append(' ').append(lastQualityRefusal);
            }
            return out.toString().trim();
        }
    }
}
