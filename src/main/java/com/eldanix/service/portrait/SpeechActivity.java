package com.eldanix.service.portrait;

import java.util.List;
import java.util.stream.IntStream;

/**
 * Речевая активность по звуку: огибающая энергии, маска громких окошек и операции над масками.
 */
public final class SpeechActivity {

    private SpeechActivity() {
    }

    /**
     * Огибающая энергии: среднеквадратичное 16-битного PCM (little-endian) по окошкам
     * в {@code 1/hz} секунды. Неполное последнее окошко отбрасывается.
     */
    public static float[] envelope(byte[] pcm16le, int sampleRate, int hz) {
        if (pcm16le == null || sampleRate <= 0 || hz <= 0) {
            return new float[0];
        }
        // This is integer division: 16000 Hz at 100 per second gives 160 samples, i.e. 320 bytes
        // per slot. A hz above sampleRate gives 0 and an empty result.
        int window = sampleRate / hz;
        if (window <= 0) {
            return new float[0];
        }
        // Example: 1000 bytes with 320-byte slots give 3 slots, and the last 40 bytes are dropped.
        int slots = pcm16le.length / (2 * window);
        float[] out = new float[Math.max(0, slots)];
        for (int i = 0; i < slots; i++) {
            double sum = 0;
            int base = i * window * 2;
            for (int s = 0; s < window; s++) {
                // The low byte is masked to unsigned while the high byte keeps its sign, so the
                // short is the signed sample. Dividing by 32768 puts it in [-1,1).
                int lo = pcm16le[base + 2 * s] & 0xff;
                int hi = pcm16le[base + 2 * s + 1];
                double sample = (short) ((hi << 8) | lo) / 32768.0;
                sum += sample * sample;
            }
            out[i] = (float) Math.sqrt(sum / window);
        }
        return out;
    }

    /**
     * Какие окошки содержат голос. Порог — {@code quantile}-й квантиль среди ненулевых значений
     * огибающей, но не ниже {@code floor}.
     */
    public static boolean[] active(float[] envelope, double quantile, double floor) {
        if (envelope == null || envelope.length == 0) {
            return new boolean[0];
        }
        // Zero slots are left out so that long silence does not pull the quantile down.
        double[] positives = IntStream.range(0, envelope.length)
                .mapToDouble(i -> envelope[i]).filter(v -> v > 0).sorted().toArray();
        double threshold = floor;
        if (positives.length > 0) {
            // Example: 11 positive values with quantile 0.8 pick index round(8.0) = 8. The min
            // keeps a quantile above 1 inside the array.
            int index = (int) Math.min(positives.length - 1L,
                    Math.round(quantile * (positives.length - 1)));
            threshold = Math.max(floor, positives[index]);
        }
        boolean[] out = new boolean[envelope.length];
        for (int i = 0; i < envelope.length; i++) {
            // The comparison is strictly greater, so a slot exactly at the threshold, including
            // the floor, is not active.
            out[i] = envelope[i] > threshold;
        }
        return out;
    }

    /**
     * Растягивает каждое отмеченное окошко на {@code radius} окошек в обе стороны.
     * При неположительном радиусе возвращает копию маски.
     */
    public static boolean[] dilate(boolean[] mask, int radius) {
        if (mask == null || mask.length == 0 || radius <= 0) {
            // A clone is returned even without widening, so the result never shares the caller's
            // array.
            return mask == null ? new boolean[0] : mask.clone();
        }
        boolean[] out = new boolean[mask.length];
        for (int i = 0; i < mask.length; i++) {
            if (!mask[i]) {
                continue;
            }
            int from = Math.max(0, i - radius);
            // Example: radius 2 at index 0 marks 0..2, with the range clipped to the mask's ends.
            int to = Math.min(mask.length - 1, i + radius);
            for (int j = from; j <= to; j++) {
                out[j] = true;
            }
        }
        return out;
    }

    /**
     * Оставляет в своей маске только окошки, где не звучит никто другой; чужие маски
     * предварительно расширяются на {@code guard} окошек.
     */
    public static boolean[] exclusive(boolean[] mine, List<boolean[]> others, int guard) {
        if (mine == null || mine.length == 0) {
            return new boolean[0];
        }
        boolean[] out = mine.clone();
        if (others == null) {
            return out;
        }
        for (boolean[] other : others) {
            if (other == null) {
                continue;
            }
            boolean[] widened = dilate(other, guard);
            // Masks of different length are compared only over their common prefix. Slots of mine
            // beyond a shorter mask stay as they are.
            for (int i = 0; i < out.length && i < widened.length; i++) {
                if (widened[i]) {
                    out[i] = false;
                }
            }
        }
        return out;
    }

    /** Сколько окошек отмечено в маске. */
    public static int count(boolean[] mask) {
        if (mask == null) {
            return 0;
        }
        int n = 0;
        for (boolean b : mask) {
            if (b) {
                n++;
            }
        }
        return n;
    }

    /** Среднее значение по отмеченным окошкам; 0, если отмеченных нет. */
    public static double meanWhere(double[] values, boolean[] mask) {
        if (values == null || mask == null) {
            return 0;
        }
        double sum = 0;
        int n = 0;
        // Only the common prefix of values and mask is averaged.
        for (int i = 0; i < values.length && i < mask.length; i++) {
            if (mask[i]) {
                sum += values[i];
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }
}
