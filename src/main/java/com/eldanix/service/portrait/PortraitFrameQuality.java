package com.eldanix.service.portrait;

import com.eldanix.service.poster.PosterFrameScore;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

/**
 * Judges whether a tile shows one face that is good enough to crop a portrait
 * from, and ranks the usable ones.
 *
 * <p>Rejection reasons are human-readable strings that say what is wrong with
 * the tile.</p>
 */
public final class PortraitFrameQuality {

    /** Minimum detector confidence for the face to be believed at all. */
    private static final double MIN_CONFIDENCE = 0.45;

    /** Smallest face worth cropping, as a share of the tile's height. */
    private static final double MIN_FACE_SHARE = 0.18;

    /**
     * Largest face accepted, as a share of the tile's height, unless the face
     * is allowed to fill the frame.
     */
    private static final double MAX_FACE_SHARE = 0.92;

    /** Preferred face size, as a share of the tile's height, used for ranking. */
    private static final double IDEAL_FACE_SHARE = 0.40;

    /** Margin, as a share of the tile's size, the face box must keep from the tile edges. */
    private static final double EDGE_MARGIN = 0.010;

    /** Mean luminance (0..255) below which the frame is rejected as too dark. */
    private static final double MIN_MEAN_LUMINANCE = 42.0;

    /** Minimum luminance spread below which the frame is rejected as flat. */
    private static final double MIN_LUMINANCE_SPREAD = 22.0;

    /** Edge energy below which the frame is rejected as blurred. */
    private static final double MIN_SHARPNESS = 45.0;

    /**
     * Sharpness at which focus stops counting for the ranking: anything above
     * this is sharp enough.
     */
    private static final double SHARPNESS_ENOUGH = 400.0;

    /**
     * Face symmetry (luminance correlation with its own mirror image) below
     * which the face is taken as not turned towards the camera.
     */
    private static final double MIN_SYMMETRY = 0.35;

    /**
     * Maximum eye-axis roll (eye Y-difference over eye distance) before the
     * head is deemed tilted.
     */
    private static final double MAX_ROLL = 0.30;

    /**
     * Maximum yaw: the nose's horizontal offset from the eye midpoint over the
     * eye distance.
     */
    private static final double MAX_YAW = 0.35;

    /** Accepted eye distance as a share of the face box width. */
    private static final double MIN_EYE_SPAN = 0.24;
    private static final double MAX_EYE_SPAN = 0.62;

    /** Accepted height of the eye line inside the face box, as a share of its height. */
    private static final double MIN_EYE_LINE = 0.15;
    private static final double MAX_EYE_LINE = 0.62;

    /** Score multiplier for a smiling face; applied only to accepted tiles. */
    private static final double SMILE_BONUS = 1.20;

    private PortraitFrameQuality() {}

    /**
     * @param usable     safe to crop a portrait from
     * @param reason     when {@code !usable}, what is wrong
     * @param score      ranking among usable tiles
     * @param sharpness  edge energy measured inside the portrait crop
     */
    public record Verdict(boolean usable, String reason, double score, double sharpness) {

        static Verdict no(String why) {
            return new Verdict(false, why, 0, 0);
        }
    }

    /**
     * Judge one tile.
     *
     * @param tile        the frame
     * @param face        the face found in it
     * @param someFacesInTile how many faces the detector saw in that tile; more
     *                    than one is rejected
     * @param isSmiling   whether the face smiles
     */
    public static Verdict judge(BufferedImage tile, FaceFinder.Face face, int someFacesInTile,
                                boolean isSmiling, int minFacePixels) {
        return judge(tile, face, someFacesInTile, isSmiling, minFacePixels, false);
    }

    /**
     * @param faceMayFillFrame when {@code true}, the face box is clamped to the
     *        tile instead of having to keep a margin from its edges, and no
     *        maximum face size applies
     */
    public static Verdict judge(BufferedImage tile, FaceFinder.Face face, int someFacesInTile,
                                boolean isSmiling, int minFacePixels, boolean faceMayFillFrame) {
        // A null tile, a null face and a detection count of zero or less all get the same
        // rejection. This runs before anything else reads the tile.
        if (tile == null || someFacesInTile <= 0 || face == null) {
            return Verdict.no("лица в плитке не найдено");
        }
        // The placeholder check comes before the face-count check, so a placeholder tile is always
        // reported as a placeholder, whatever the detector counted.
        if (CameraOffPlaceholder.isPlaceholder(tile)) {
            return Verdict.no("на плитке заглушка «камера выключена», а не человек");
        }
        if (someFacesInTile > 1) {
            return Verdict.no("в плитке " + someFacesInTile
                    + " лица, чьё из них — неизвестно");
        }
        if (face.confidence() < MIN_CONFIDENCE) {
            return Verdict.no(String.format(Locale.ROOT,
                    "детектор не уверен, что это лицо (%.2f)", face.confidence()));
        }

        // Clamping gives the box a non-empty size inside the tile, so the getSubimage call further
        // down stays within the raster. Without clamping, the margin check below is what keeps the
        // box inside.
        Rectangle box = faceMayFillFrame ? insideOf(face.box(), tile) : face.box();

        if (!faceMayFillFrame) {
            // Must sit inside the tile, not crossed by its edge.
            int marginX = (int) Math.ceil(tile.getWidth() * EDGE_MARGIN);
            int marginY = (int) Math.ceil(tile.getHeight() * EDGE_MARGIN);
            if (box.x < marginX || box.y < marginY
                    || box.x + box.width > tile.getWidth() - marginX
                    || box.y + box.height > tile.getHeight() - marginY) {
                return Verdict.no("лицо не помещается в плитку целиком");
            }
        }

        // Face size is judged on height alone. A wide, short box can pass here and still fail the
        // pixel check below.
        double faceShare = (double) box.height / tile.getHeight();
        if (faceShare < MIN_FACE_SHARE) {
            return Verdict.no(String.format(Locale.ROOT,
                    "лицо занимает %.0f%% плитки — это пятнышко", faceShare * 100));
        }
        if (!faceMayFillFrame && faceShare > MAX_FACE_SHARE) {
            return Verdict.no("прямоугольник размером с плитку — это не лицо");
        }

        if (box.width < minFacePixels || box.height < minFacePixels) {
            return Verdict.no("лицо меньше " + minFacePixels
                    + " точек, увеличивать его не во что");
        }

        // The crop is clipped to the tile, so a face near an edge can get a crop narrower than the
        // face itself. That case is caught by the next check.
        int[] crop = portraitCrop(box, tile.getWidth(), tile.getHeight());
        if (crop[2] < minFacePixels || crop[3] < minFacePixels) {
            return Verdict.no("вокруг лица не остаётся кадра на портрет");
        }
        BufferedImage portrait = tile.getSubimage(crop[0], crop[1], crop[2], crop[3]);
        // Brightness, spread and sharpness are measured on the portrait crop, not on the whole
        // tile, so background that falls inside the crop counts too.
        PosterFrameScore over = PosterFrameScore.analyse(portrait);

        if (over.meanLuminance() < MIN_MEAN_LUMINANCE) {
            return Verdict.no(String.format(Locale.ROOT,
                    "кадр тёмный (яркость %.0f)", over.meanLuminance()));
        }
        if (over.luminanceSpread() < MIN_LUMINANCE_SPREAD) {
            return Verdict.no(String.format(Locale.ROOT,
                    "кадр однотонный (разброс %.0f)", over.luminanceSpread()));
        }
        if (over.sharpness() < MIN_SHARPNESS) {
            return Verdict.no(String.format(Locale.ROOT,
                    "кадр размытый (резкость %.0f)", over.sharpness()));
        }

        // Here the box lies within the tile: either it was clamped, or it passed the margin check.
        BufferedImage facePixels = tile.getSubimage(box.x, box.y, box.width, box.height);

        // A face turned towards the camera is roughly mirror-symmetric.
        double symmetry = symmetry(facePixels);
        if (symmetry < MIN_SYMMETRY) {
            return Verdict.no(String.format(Locale.ROOT,
                    "лицо не развёрнуто к камере (симметрия %.2f)", symmetry));
        }

        // With eye landmarks, check roll, eye span, eye line and yaw, and
        // weigh the ranking by them; without, discount the symmetry alone.
        double frontality = symmetry;
        if (face.hasEyes()) {
            double dx = face.leftEye()[0] - face.rightEye()[0];
            double dy = face.leftEye()[1] - face.rightEye()[1];
            double eyeDistance = Math.hypot(dx, dy);
            // A zero distance would make the slope, span and nose offset divide by zero.
            if (eyeDistance <= 1e-6) {
                return Verdict.no("глаза найдены в одной точке");
            }
            // The slope is the sine of the roll angle, in 0..1. The limit of 0.30 is about 17.5
            // degrees.
            double slope = Math.abs(dy) / eyeDistance;
            if (slope > MAX_ROLL) {
                return Verdict.no(String.format(Locale.ROOT,
                        "голова завалена набок (%.2f)", slope));
            }
            double span = eyeDistance / box.width;
            if (span < MIN_EYE_SPAN || span > MAX_EYE_SPAN) {
                return Verdict.no(String.format(Locale.ROOT,
                        "лицо повёрнуто: глаза на %.2f ширины лица", span));
            }
            // The eye line is measured from the top of the box. When the box was clamped to the
            // tile, its top moves and the eye line shifts with it.
            double line = ((face.leftEye()[1] + face.rightEye()[1]) / 2.0 - box.y)
                    / box.height;
            if (line < MIN_EYE_LINE || line > MAX_EYE_LINE) {
                return Verdict.no(String.format(Locale.ROOT,
                        "человек смотрит не в камеру: глаза на %.2f лица", line));
            }
            // Prefer an eye span near 0.42 of the face width.
            double spanFit = 1.0 - Math.min(1.0, Math.abs(span - 0.42) / 0.25);
            // Because slope is at most 0.30 here, the roll factor never drops below 0.7.
            frontality = symmetry * (1.0 - slope) * (0.5 + 0.5 * spanFit);
            if (face.nose() != null) {
                double midX = (face.leftEye()[0] + face.rightEye()[0]) / 2.0;
                // Only the horizontal offset counts. Because of the yaw limit, the nose factor
                // applied below stays at 0.65 or more.
                double noseOffset = Math.abs(face.nose()[0] - midX) / eyeDistance;
                if (noseOffset > MAX_YAW) {
                    return Verdict.no(String.format(Locale.ROOT,
                            "голова повёрнута в сторону (%.2f)", noseOffset));
                }
                frontality *= 1.0 - noseOffset;
            }
        } else {
            // Without eye landmarks, frontality is at most 0.8 of the symmetry, so such faces rank
            // below equally symmetric faces whose landmarks passed.
            frontality = symmetry * 0.8;
        }

        // Sharpness is scaled into 0..1 and capped. For example, 200 gives 0.5, and the lowest
        // accepted value of 45 gives about 0.11.
        double sharpness = Math.min(over.sharpness(), SHARPNESS_ENOUGH) / SHARPNESS_ENOUGH;
        // Reward a face near the ideal size; the framing weight is floored at 0.5.
        double deviation = Math.min(1.0, Math.abs(faceShare - IDEAL_FACE_SHARE) / 0.45);
        double framing = 0.5 + 0.5 * (1.0 - deviation);
        // Confidence is clamped to 0..1, but the smile bonus can lift the score above 1, up to
        // 1.2.
        double score = Math.max(0, Math.min(1, face.confidence()))
                * sharpness * frontality * framing * (isSmiling ? SMILE_BONUS : 1.0);

        // The verdict carries the raw sharpness, not the scaled value used in the score.
        return new Verdict(true, "", score, over.sharpness());
    }

    /** The usable verdict with the highest score; empty when every tile was rejected. */
    public static Optional<Verdict> best(Collection<Verdict> verdicts) {
        if (verdicts == null) return Optional.empty();
        return verdicts.stream()
                .filter(Verdict::usable)
                .max(Comparator.comparingDouble(Verdict::score));
    }

    /**
     * How alike the two halves of a face are, as luminance correlation of the
     * face against its own mirror image, sampled on a 32x32 grid and floored
     * at 0.
     */
    static double symmetry(BufferedImage face) {
        // Faces under 8 pixels score 0, which is below MIN_SYMMETRY, so they are rejected as not
        // frontal.
        if (face == null || face.getWidth() < 8 || face.getHeight() < 8) return 0;
        int w = 32;
        int h = 32;
        double[] left = new double[w / 2 * h];
        double[] right = new double[w / 2 * h];
        int n = 0;
        for (int y = 0; y < h; y++) {
            // The grid is always 32x32 samples, so a face smaller than that repeats pixels across
            // samples. Each sample is taken at the centre of its cell.
            int sy = (int) ((y + 0.5) * face.getHeight() / h);
            for (int x = 0; x < w / 2; x++) {
                int sx = (int) ((x + 0.5) * face.getWidth() / w);
                // Each sample in the left half is paired with the pixel at the same distance from
                // the right edge, on the same row.
                int mirrored = face.getWidth() - 1 - sx;
                left[n] = luma(face.getRGB(clamp(sx, face.getWidth()), clamp(sy, face.getHeight())));
                right[n] = luma(face.getRGB(clamp(mirrored, face.getWidth()), clamp(sy, face.getHeight())));
                n++;
            }
        }
        // Negative correlation counts as no symmetry at all.
        return Math.max(0, correlation(left, right));
    }

    private static double luma(int rgb) {
        // These are the ITU-R BT.601 luma weights. Alpha is ignored.
        return 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
    }

    private static int clamp(int v, int n) {
        return Math.max(0, Math.min(n - 1, v));
    }

    private static double correlation(double[] a, double[] b) {
        double meanA = 0;
        double meanB = 0;
        for (int i = 0; i < a.length; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA /= a.length;
        meanB /= b.length;
        double cov = 0;
        double varA = 0;
        double varB = 0;
        for (int i = 0; i < a.length; i++) {
            double da = a[i] - meanA;
            double db = b[i] - meanB;
            cov += da * db;
            varA += da * da;
            varB += db * db;
        }
        // A flat half carries no correlation.
        if (varA <= 1e-9 || varB <= 1e-9) return 0;
        return cov / Math.sqrt(varA * varB);
    }

    private static Rectangle insideOf(Rectangle box, BufferedImage tile) {
        int x = Math.max(0, Math.min(box.x, tile.getWidth() - 1));
        int y = Math.max(0, Math.min(box.y, tile.getHeight() - 1));
        // Width and height never fall below 1, so a box lying entirely outside the tile collapses
        // to a one-pixel box at the tile's edge.
        int w = Math.max(1, Math.min(box.x + box.width, tile.getWidth()) - x);
        int h = Math.max(1, Math.min(box.y + box.height, tile.getHeight()) - y);
        return new Rectangle(x, y, w, h);
    }

    /**
     * Portrait crop around a face as {x, y, width, height}: the face's larger
     * side widened by 0.85 each way from its centre (a little more above than
     * below), clamped to the tile.
     */
    public static int[] portraitCrop(Rectangle face, int tileWidth, int tileHeight) {
        // Example: a 100x120 face at (50,40) in a 400x300 tile gives half 102, centre (100,100),
        // and the crop {0, 0, 202, 197}.
        double half = Math.max(face.width, face.height) * 0.85;
        double cx = face.x + face.width / 2.0;
        double cy = face.y + face.height / 2.0;
        int x0 = (int) Math.round(Math.max(0.0, cx - half));
        int y0 = (int) Math.round(Math.max(0.0, cy - half * 1.05));
        int x1 = (int) Math.round(Math.min(tileWidth, cx + half));
        int y1 = (int) Math.round(Math.min(tileHeight, cy + half * 0.95));
        // Width and height are floored at 0 for a face lying beyond the tile.
        return new int[]{x0, y0, Math.max(0, x1 - x0), Math.max(0, y1 - y0)};
    }
}
