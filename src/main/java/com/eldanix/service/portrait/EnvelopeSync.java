/*
 * Estimates the lag between a track's envelope and the composite's envelope by scanning integer
 * lags and taking the Pearson correlation over the overlap at each. Prefix sums give segment sums
 * and sums of squares at constant cost, so only the cross product is summed per lag. The best lag
 * is then compared with the best score lying more than one second away to give a separation ratio,
 * and the lag is returned in seconds.
 */
package com.eldanix.service.portrait;

import java.util.Arrays;

/**
 * Находит сдвиг между огибающей дорожки и огибающей аудио композита по
 * нормированной корреляции.
 *
 * <p>Сдвиги с перекрытием меньше 60% дорожки не рассматриваются: на коротком
 * перекрытии корреляция бывает случайно высокой.
 */
public final class EnvelopeSync {

    private EnvelopeSync() {
    }

    /**
     * @param offsetSeconds сдвиг, на котором огибающие лучше всего совпали.
     * @param peak          нормированная корреляция на этом сдвиге.
     * @param separation    отношение лучшей корреляции к лучшей вне секунды
     *                      вокруг найденного сдвига.
     */
    public record Alignment(double offsetSeconds, double peak, double separation) {
    }

    /**
     * @param minLagSeconds  нижняя граница поиска сдвига.
     * @param maxLagSeconds  верхняя граница поиска сдвига.
     */
    public static Alignment align(float[] track, float[] composite, int envelopeRateHz,
                                  double minLagSeconds, double maxLagSeconds) {
        if (track == null || composite == null
                || track.length == 0 || composite.length == 0 || envelopeRateHz <= 0) {
            return new Alignment(0, 0, 0);
        }
        // Each prefix array has one extra slot, so the sum over [a, b) is p[b] - p[a].
        double[] sumT = prefixSum(track);
        double[] sumT2 = prefixSquares(track);
        double[] sumC = prefixSum(composite);
        double[] sumC2 = prefixSquares(composite);

        // Lags are counted in envelope samples: at 100 Hz, -5 seconds becomes -500. A positive lag
        // puts track sample i against composite sample i + lag.
        int lagMin = (int) Math.round(minLagSeconds * envelopeRateHz);
        int lagMax = (int) Math.round(maxLagSeconds * envelopeRateHz);
        // Сдвиги без пересечения искать бессмысленно.
        lagMin = Math.max(lagMin, -(track.length - 1));
        lagMax = Math.min(lagMax, composite.length - 1);

        double best = Double.NEGATIVE_INFINITY;
        int bestLag = 0;
        int count = Math.max(0, lagMax - lagMin + 1);
        double[] scores = new double[count];
        Arrays.fill(scores, Double.NEGATIVE_INFINITY);
        for (int lag = lagMin; lag <= lagMax; lag++) {
            // With 1000 track and 5000 composite samples, lag -200 starts at track 200 and
            // composite 0 with an overlap of 800, above the 600 required. Lag 4500 leaves only 500
            // and is skipped.
            int tFrom = Math.max(0, -lag);
            int cFrom = tFrom + lag;
            int overlap = Math.min(track.length, composite.length - lag) - tFrom;
            if (overlap < track.length * 0.6 || overlap < 2) {
                continue;
            }
            double xy = 0;
            for (int i = tFrom; i < tFrom + overlap; i++) {
                xy += (double) track[i] * composite[i + lag];
            }
            double sx = sumT[tFrom + overlap] - sumT[tFrom];
            double sy = sumC[cFrom + overlap] - sumC[cFrom];
            double sxx = sumT2[tFrom + overlap] - sumT2[tFrom];
            double syy = sumC2[cFrom + overlap] - sumC2[cFrom];

            // These are the centred sums, and their ratio below is the correlation, between -1 and
            // 1.
            double cov = xy - sx * sy / overlap;
            double varX = sxx - sx * sx / overlap;
            double varY = syy - sy * sy / overlap;
            // A flat segment has no variance to divide by, so that lag gets no score.
            if (varX <= 1e-12 || varY <= 1e-12) {
                continue;
            }
            double corr = cov / Math.sqrt(varX * varY);
            // Skipped lags keep negative infinity and so never count as the runner-up.
            scores[lag - lagMin] = corr;
            if (corr > best) {
                best = corr;
                bestLag = lag;
            }
        }
        if (best == Double.NEGATIVE_INFINITY) {
            return new Alignment(0, 0, 0);
        }
        double runnerUp = Double.NEGATIVE_INFINITY;
        for (int lag = lagMin; lag <= lagMax; lag++) {
            // envelopeRateHz samples make one second, so the runner-up must lie more than a second
            // from the best lag.
            if (Math.abs(lag - bestLag) > envelopeRateHz) {
                runnerUp = Math.max(runnerUp, scores[lag - lagMin]);
            }
        }
        // Без положительной второй вершины отрыв считается бесконечным.
        double separation;
        // A best of 0.8 over a runner-up of 0.4 gives 2.0; a best that is not positive gives 0.
        if (best <= 0) {
            separation = 0;
        } else if (runnerUp <= 1e-9) {
            separation = Double.POSITIVE_INFINITY;
        } else {
            separation = best / runnerUp;
        }
        // Lag 250 at 100 Hz is returned as 2.5 seconds.
        return new Alignment((double) bestLag / envelopeRateHz, best, separation);
    }

    private static double[] prefixSum(float[] values) {
        double[] out = new double[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            out[i + 1] = out[i] + values[i];
        }
        return out;
    }

    private static double[] prefixSquares(float[] values) {
        double[] out = new double[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            out[i + 1] = out[i] + (double) values[i] * values[i];
        }
        return out;
    }
}
