package com.eldanix.service.portrait;

import java.awt.image.BufferedImage;

/**
 * Опознаёт плитку с заглушкой выключенной камеры вместо потока камеры.
 *
 * <p>Заглушка — это тёмный фон и одна фигура почти одного тона и почти без
 * цвета. Плитка считается заглушкой, только если выполнены все признаки сразу.
 */
public final class CameraOffPlaceholder {

    /** Ниже этой яркости пиксель считается фоном. */
    private static final int BACKGROUND_LUMA = 24;

    /** Минимальная доля фона. */
    private static final double MIN_BACKGROUND = 0.45;

    /** Минимальная доля фигуры. */
    private static final double MIN_SHAPE = 0.05;

    /** Максимальная доля фигуры. */
    private static final double MAX_SHAPE = 0.55;

    /** Доля фигуры, лежащая в полосе вокруг самой частой яркости. */
    private static final double MIN_FLATNESS = 0.90;

    /** Полоса яркостей, которую считаем "одним оттенком". */
    private static final int TONE_TOLERANCE = 12;

    /** Разброс каналов больше этого — пиксель цветной. */
    private static final int COLOURFUL = 24;

    /** Максимальная доля цветных пикселей фигуры. */
    private static final double MAX_COLOURFUL = 0.10;

    /**
     * Both passes sample every second row and column, so the colour pass counts exactly the pixels
     * that made up shape.
     */
    private static final int STEP = 2;

    private CameraOffPlaceholder() {
    }

    /**
     * @return {@code true}, если на плитке не поток камеры, а заглушка.
     */
    public static boolean isPlaceholder(BufferedImage tile) {
        // Tiles under 32 pixels on either side are never reported as placeholders.
        if (tile == null || tile.getWidth() < 32 || tile.getHeight() < 32) {
            return false;
        }
        int width = tile.getWidth();
        int height = tile.getHeight();
        int[] row = new int[width];
        int total = 0;
        int dark = 0;
        int[] hist = new int[256];

        for (int y = 0; y < height; y += STEP) {
            tile.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x += STEP) {
                total++;
                if (luma(row[x]) < BACKGROUND_LUMA) {
                    dark++;
                } else {
                    // Only non-background pixels reach the histogram, so bins below
                    // BACKGROUND_LUMA stay zero and the modal tone is always a shape tone.
                    hist[luma(row[x])]++;
                }
            }
        }
        if (total == 0) {
            return false;
        }
        // With 100 sampled pixels, at least 45 must be darker than BACKGROUND_LUMA.
        if (dark < total * MIN_BACKGROUND) {
            return false;
        }
        int shape = total - dark;
        // The figure must cover between 5 and 55 percent of the samples.
        if (shape < total * MIN_SHAPE || shape > total * MAX_SHAPE) {
            return false;
        }
        int modal = 0;
        for (int v = 1; v < hist.length; v++) {
            if (hist[v] > hist[modal]) {
                modal = v;
            }
        }
        int inBand = 0;
        // The band is the modal luma plus or minus 12, clipped to 0..255, so it spans at most 25
        // levels.
        for (int v = Math.max(0, modal - TONE_TOLERANCE); v <= Math.min(255, modal + TONE_TOLERANCE); v++) {
            inBand += hist[v];
        }
        if (inBand < shape * MIN_FLATNESS) {
            return false;
        }
        // Заглушка почти бесцветна: считаем цветные пиксели фигуры.
        int colourful = 0;
        for (int y = 0; y < height; y += STEP) {
            tile.getRGB(0, y, width, 1, row, 0, width);
            for (int x = 0; x < width; x += STEP) {
                int rgb = row[x];
                // The same threshold as the first pass, so colourful is a count out of shape.
                if (luma(rgb) < BACKGROUND_LUMA) {
                    continue;
                }
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;
                int min = Math.min(r, Math.min(g, b));
                int max = Math.max(r, Math.max(g, b));
                // For example, (200, 180, 170) has a spread of 30 and counts as colourful.
                if (max - min > COLOURFUL) {
                    colourful++;
                }
            }
        }
        return colourful <= shape * MAX_COLOURFUL;
    }

    private static int luma(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // The weights sum to 1, so the rounded result stays in 0..255 and can index the histogram
        // directly.
        return (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
    }
}
