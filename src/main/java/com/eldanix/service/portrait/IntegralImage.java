package com.eldanix.service.portrait;

import java.awt.image.BufferedImage;

/**
 * Summed-area tables of a grey version of an image: plain sums, sums of
 * squares and, when asked for, the 45° rotated sums that tilted Haar features
 * read.
 *
 * <p>Tables are one larger than the image on each axis; {@code sum(x, y, w, h)}
 * covers pixels {@code [x, x+w) × [y, y+h)}.
 */
final class IntegralImage {

    private final int width;
    private final int height;
    private final long[] sum;
    private final long[] sqSum;
    /** Rotated table, padded left and right by {@link #pad} columns; null when not built. */
    private final long[] tilted;
    private final int pad;

    private IntegralImage(int width, int height, long[] sum, long[] sqSum, long[] tilted, int pad) {
        this.width = width;
        this.height = height;
        this.sum = sum;
        this.sqSum = sqSum;
        this.tilted = tilted;
        this.pad = pad;
    }

    static IntegralImage of(BufferedImage image, boolean withTilted) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] grey = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                int b = rgb & 0xff;
                grey[y * w + x] = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            }
        }
        int stride = w + 1;
        long[] sum = new long[stride * (h + 1)];
        long[] sq = new long[stride * (h + 1)];
        for (int y = 1; y <= h; y++) {
            long row = 0;
            long rowSq = 0;
            for (int x = 1; x <= w; x++) {
                long p = grey[(y - 1) * w + (x - 1)];
                row += p;
                rowSq += p * p;
                sum[y * stride + x] = sum[(y - 1) * stride + x] + row;
                sq[y * stride + x] = sq[(y - 1) * stride + x] + rowSq;
            }
        }
        if (!withTilted) {
            return new IntegralImage(w, h, sum, sq, null, 0);
        }
        // T(X, Y) = sum of pixels (x, y) with y < Y and |x - X + 1| <= Y - y - 1: a triangle whose
        // apex is pixel (X-1, Y-1). Columns outside the image still hold sums, so the table is
        // padded by the image height on both sides.
        int pad = h + 2;
        int tw = w + 1 + 2 * pad;
        long[] t = new long[tw * (h + 1)];
        for (int y = 1; y <= h; y++) {
            for (int cx = 1; cx < tw - 1; cx++) {
                int px = cx - pad - 1;
                long v = t[(y - 1) * tw + cx - 1] + t[(y - 1) * tw + cx + 1]
                        + pixel(grey, w, px, y - 1) + pixel(grey, w, px, y - 2);
                if (y >= 2) {
                    v -= t[(y - 2) * tw + cx];
                }
                t[y * tw + cx] = v;
            }
        }
        return new IntegralImage(w, h, sum, sq, t, pad);
    }

    private static long pixel(int[] grey, int w, int x, int y) {
        if (x < 0 || y < 0 || x >= w) {
            return 0;
        }
        return grey[y * w + x];
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    boolean hasTilted() {
        return tilted != null;
    }

    long sum(int x, int y, int w, int h) {
        return rect(sum, x, y, w, h);
    }

    long sqSum(int x, int y, int w, int h) {
        return rect(sqSum, x, y, w, h);
    }

    private long rect(long[] table, int x, int y, int w, int h) {
        int stride = width + 1;
        return table[(y + h) * stride + x + w] - table[y * stride + x + w]
                - table[(y + h) * stride + x] + table[y * stride + x];
    }

    /** Sum of the 45° rectangle whose top corner is (x, y), w along the down-right side, h down-left. */
    long tiltedSum(int x, int y, int w, int h) {
        return t(x, y) - t(x - h, y + h) - t(x + w, y + w) + t(x + w - h, y + w + h);
    }

    private long t(int x, int y) {
        return tilted[y * (width + 1 + 2 * pad) + x + pad];
    }
}
