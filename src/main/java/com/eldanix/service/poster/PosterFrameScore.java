/*
 * Judges whether a frame is good enough for the poster using three numbers taken from its luma:
 * standard deviation, variance of a 4-neighbour Laplacian, and mean. usable applies the two fixed
 * thresholds, and rank folds the same two values into a score between 0 and 1. A null image, or
 * one narrower or shorter than 3 pixels, scores all zeros and so is never usable.
 */
package com.eldanix.service.poster;

import java.awt.image.BufferedImage;

/**
 * Оценка пригодности кадра для обложки.
 *
 * <p>Проверок две: яркостный разброс (стандартное отклонение яркости) и резкость
 * (дисперсия отклика лапласиана).
 */
public record PosterFrameScore(double luminanceSpread, double sharpness, double meanLuminance) {

    /** Ниже — однородный фон: выцветший, засвеченный или пустой прямоугольник. */
    public static final double MIN_LUMINANCE_SPREAD = 12.0;

    /** Ниже — смаз. */
    public static final double MIN_SHARPNESS = 8.0;

    public boolean usable() {
        // Both checks are inclusive: a spread of exactly 12.0 with a sharpness of exactly 8.0
        // passes.
        return luminanceSpread >= MIN_LUMINANCE_SPREAD && sharpness >= MIN_SHARPNESS;
    }

    /**
     * Ранг кадра: резкость, ослабленная при низком контрасте.
     */
    public double rank() {
        // Both inputs are capped and scaled to 0..1, and low contrast can at most halve the rank.
        // Example: a spread of 32 and a sharpness of 200 give contrast 0.5 and crisp 0.5, so the
        // rank is 0.5 × 0.75 = 0.375.
        double contrast = Math.min(luminanceSpread, 64.0) / 64.0;
        double crisp = Math.min(sharpness, 400.0) / 400.0;
        return crisp * (0.5 + 0.5 * contrast);
    }

    public static PosterFrameScore analyse(BufferedImage image) {
        if (image == null || image.getWidth() < 3 || image.getHeight() < 3) {
            return new PosterFrameScore(0, 0, 0);
        }
        int width = image.getWidth();
        int height = image.getHeight();

        double[] luma = new double[width * height];
        double sum = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                // The standard Rec. 601 luma weights; the alpha byte is ignored.
                double value = 0.299 * r + 0.587 * g + 0.114 * b;
                luma[y * width + x] = value;
                sum += value;
            }
        }
        int count = width * height;
        double mean = sum / count;

        double variance = 0;
        for (double value : luma) {
            double delta = value - mean;
            variance += delta * delta;
        }
        double spread = Math.sqrt(variance / count);

        // Дисперсия отклика лапласиана: ровная заливка даст ноль, кадр с гранями — много больше.
        double laplacianSum = 0;
        double laplacianSquares = 0;
        int inner = 0;
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                int i = y * width + x;
                // Computed only for interior pixels, so the one-pixel border never takes part in
                // the sharpness value.
                double value = 4 * luma[i]
                        - luma[i - 1] - luma[i + 1]
                        - luma[i - width] - luma[i + width];
                laplacianSum += value;
                laplacianSquares += value * value;
                inner++;
            }
        }
        if (inner == 0) {
            return new PosterFrameScore(spread, 0, mean);
        }
        double laplacianMean = laplacianSum / inner;
        // Variance as the mean of squares minus the square of the mean; the max(0, …) guards
        // against a tiny negative result from floating-point rounding.
        double sharpness = laplacianSquares / inner - laplacianMean * laplacianMean;
        return new PosterFrameScore(spread, Math.max(0, sharpness), mean);
    }
}
