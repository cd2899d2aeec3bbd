/*
 * Reads the tile grid of a composite frame from the frame itself and settles on one grid for a
 * recording. shapeOf turns a frame into brightness, drops low-contrast frames and tests each
 * candidate layout. lineAt classes the layout's inner column lines on the frame, and its inner row
 * lines on the transposed frame, as seam, flow or blank. A layout with any flow line is dropped,
 * the most seams wins, and a tie gives no reading. Reader tallies these readings across frames,
 * and decide turns the tally into a layout, a single-picture layout or a refusal, each with a
 * report line.
 */
package com.eldanix.service.portrait;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Узнаёт сетку композита по самому кадру.
 *
 * <p>Для каждой возможной раскладки проверяются линии, где должны проходить
 * стыки плиток: выигрывает раскладка, у которой больше всего чётких швов и ни
 * одна линия не проходит по сплошному изображению.
 *
 * <p>{@link Reader} собирает такие чтения по многим кадрам.
 */
public final class CompositeGrid {

    private CompositeGrid() {
    }

    /** Полуширина полосы вокруг проверяемой линии, в пикселях. */
    private static final int NEIGHBOURHOOD = 12;

    /**
     * In each row, the step across the line counts as a seam when it exceeds both 8 and three
     * times the mean step nearby. Rows whose band has a standard deviation of at most 4 and whose
     * step is at most 8 are skipped as carrying no image.
     */
    private static final double MIN_JUMP = 8.0;
    private static final double JUMP_OVER_NEIGHBOURHOOD = 3.0;
    private static final double MIN_ACTIVITY = 4.0;

    /** Раскладки, которые {@link GridLayout} строит для 1..16 плиток. */
    private static final List<int[]> SHAPES = buildShapes();

    /** Минимальная доля строк с изображением, чтобы о линии можно было судить. */
    private static final double MIN_INFORMATIVE = 0.10;

    /** Доли строк со скачком: не меньше первой — шов, не больше второй — сплошное изображение. */
    private static final double SEAM_ROWS = 0.6;
    /**
     * Shares strictly between 0.35 and 0.6 give BLANK, which neither adds a seam nor rules a
     * layout out.
     */
    private static final double FLOW_ROWS = 0.35;

    /** Кадр с меньшим разбросом яркости не читается. */
    private static final double MIN_FRAME_SPREAD = 6.0;

    private static final int MAX_TILES = 16;

    /**
     * SEAM adds to a layout's score, FLOW disqualifies the layout, and BLANK is neutral.
     */
    private enum Line { SEAM, FLOW, BLANK }

    /**
     * Итог чтения сетки записи: раскладка, раскладка из одной картинки, причина
     * отказа и строка для отчёта.
     */
    public record Decision(GridLayout layout, GridLayout singlePicture, String refusal, String note) {
    }

    /**
     * Набирает решение кадр за кадром.
     */
    public static final class Reader {

        /**
         * Holds frame counts per shape, keyed as rows, 'x', cols (for example 2x3); decide parses
         * the key back.
         */
        private final Map<String, Integer> byShape = new LinkedHashMap<>();
        /**
         * offered counts non-null frames, and read counts only those that gave a shape; both
         * appear in the report line.
         */
        private int offered;
        private int read;

        public void offer(BufferedImage frame) {
            if (frame == null) {
                return;
            }
            offered++;
            Optional<int[]> shape = shapeOf(frame);
            if (shape.isEmpty()) {
                return;
            }
            read++;
            byShape.merge(shape.get()[0] + "x" + shape.get()[1], 1, Integer::sum);
        }

        public int offered() {
            return offered;
        }

        public int read() {
            return read;
        }

        /**
         * {@code tracks} — число дорожек; по нему сетка оценивается, если ни
         * один кадр не прочитался.
         */
        public Decision decide(int tracks, int frameWidth, int frameHeight) {
            if (frameWidth <= 0 || frameHeight <= 0) {
                return new Decision(null, null, "кадры записи не читаются", "кадр без размеров");
            }
            // Two or more shapes mean the tile numbering changed during the recording. The report
            // lists the shapes by frame count, most frequent first, for example 2x2 in 40 frames,
            // then 3x3 in 5.
            if (byShape.size() > 1) {
                String what = byShape.entrySet().stream()
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .map(e -> e.getKey() + " в " + e.getValue() + " кадрах")
                        .reduce((a, b) -> a + ", " + b)
                        .orElse("");
                String refusal = "раскладка записи менялась: " + what
                        + " — плитка с одним и тем же номером означает в нём разных людей, "
                        + "сопоставлять по ней нельзя";
                return new Decision(null, null, refusal, refusal);
            }
            if (byShape.isEmpty()) {
                if (tracks <= 0) {
                    return new Decision(null, null, "сетку записи определить не по чему",
                            "кадры молчат о сетке");
                }
                // When no frame could be read, the track count stands in for the tile count.
                GridLayout estimate = GridLayout.forTiles(tracks, frameWidth, frameHeight);
                return new Decision(estimate, null, null,
                        String.format(Locale.ROOT,
                                "сетку по кадрам определить не удалось (%d кадров, ни один не разметился); "
                                        + "считаем по дорожкам: %d → %dx%d",
                                offered, tracks, estimate.rows(), estimate.cols()));
            }
            String only = byShape.keySet().iterator().next();
            // The single key is split at 'x', so 2x3 gives 2 rows and 3 cols.
            int rows = Integer.parseInt(only.substring(0, only.indexOf('x')));
            int cols = Integer.parseInt(only.substring(only.indexOf('x') + 1));
            GridLayout layout = new GridLayout(rows, cols, frameWidth, frameHeight);
            String note = String.format(Locale.ROOT,
                    "сетка прочитана по кадрам: %dx%d, одинаково в %d кадрах из %d",
                    rows, cols, read, offered);
            // A layout with fewer than two cells is returned as singlePicture together with a
            // refusal, and layout is left null.
            if (layout.cellCount() < 2) {
                // Одна картинка на весь кадр: плитки различать нечем.
                return new Decision(null, layout,
                        "в этом отрезке запись — одна картинка на всех (показ экрана или "
                                + "единственная включённая камера): различать плитки не по чему", note);
            }
            return new Decision(layout, null, null, note);
        }
    }

    /** Сетка одного кадра. */
    public static Optional<GridLayout> read(BufferedImage frame) {
        if (frame == null) {
            return Optional.empty();
        }
        return shapeOf(frame).map(shape ->
                new GridLayout(shape[0], shape[1], frame.getWidth(), frame.getHeight()));
    }

    /** Все раскладки {@code {rows, cols}}, по возрастанию числа ячеек. */
    public static List<int[]> shapes() {
        return SHAPES;
    }

    /**
     * Asks GridLayout for the layout of 1 to 16 tiles on a 16:9 frame, keeps each rows-and-cols
     * pair once and sorts by cell count. The sort is stable, so layouts with equal counts keep
     * their tile order.
     */
    private static List<int[]> buildShapes() {
        List<int[]> out = new ArrayList<>();
        for (int tiles = 1; tiles <= MAX_TILES; tiles++) {
            GridLayout layout = GridLayout.forTiles(tiles, 16, 9);
            boolean known = out.stream().anyMatch(s -> s[0] == layout.rows() && s[1] == layout.cols());
            if (!known) {
                out.add(new int[]{layout.rows(), layout.cols()});
            }
        }
        out.sort(Comparator.comparingInt(s -> s[0] * s[1]));
        return List.copyOf(out);
    }

    private static Optional<int[]> shapeOf(BufferedImage frame) {
        Grey grey = Grey.of(frame);
        // Grey.of gives null for frames under 48 pixels on a side. A brightness standard deviation
        // under 6 means there is too little contrast to read lines.
        if (grey == null || grey.spread() < MIN_FRAME_SPREAD) {
            return Optional.empty();
        }
        // Transposing once lets lineAt, which only checks vertical lines, test the row boundaries
        // too.
        Grey turned = grey.transposed();
        // bestSeams starts at -1, so the first layout that survives wins even with no seams. A
        // later layout with the same count sets a tie, and only a higher count clears it.
        int bestSeams = -1;
        int[] best = null;
        boolean tie = false;
        for (int[] shape : shapes()) {
            int rows = shape[0];
            int cols = shape[1];
            int seams = 0;
            boolean flows = false;
            for (int k = 1; k < cols && !flows; k++) {
                // Column lines sit at multiples of the integer tile width: 1280 pixels in 3
                // columns gives lines at 426 and 852. Checking stops at the first flow line.
                Line line = lineAt(grey, k * (grey.width() / cols));
                flows = line == Line.FLOW;
                seams += line == Line.SEAM ? 1 : 0;
            }
            for (int k = 1; k < rows && !flows; k++) {
                // In the transposed frame x runs along the original height, so 720 pixels split
                // into 2 rows gives a line at 360.
                Line line = lineAt(turned, k * (grey.height() / rows));
                flows = line == Line.FLOW;
                seams += line == Line.SEAM ? 1 : 0;
            }
            if (flows) {
                continue;
            }
            // Побеждает раскладка с наибольшим числом швов; при ничьей сетка не прочитана.
            if (seams > bestSeams) {
                bestSeams = seams;
                best = shape;
                tie = false;
            } else if (seams == bestSeams) {
                tie = true;
            }
        }
        return best == null || tie ? Optional.empty() : Optional.of(best);
    }

    private static Line lineAt(Grey grey, int x) {
        int height = grey.height();
        // Lines within 12 pixels of either edge are treated as blank, which keeps the band inside
        // the frame.
        if (x <= NEIGHBOURHOOD || x >= grey.width() - NEIGHBOURHOOD) {
            return Line.BLANK;
        }
        int informative = 0;
        int seams = 0;
        for (int y = 0; y < height; y++) {
            double jump = Math.abs(grey.at(x, y) - grey.at(x - 1, y));
            double around = 0;
            int counted = 0;
            double sum = 0;
            double squares = 0;
            // The band runs from x-12 to x+11, and steps are taken between u and u+1. The step
            // from x-1 to x is left out, so around averages the 23 neighbouring steps without the
            // jump itself.
            for (int u = x - NEIGHBOURHOOD; u < x + NEIGHBOURHOOD; u++) {
                double value = grey.at(u, y);
                sum += value;
                squares += value * value;
                if (u != x - 1) {
                    around += Math.abs(grey.at(u + 1, y) - value);
                    counted++;
                }
            }
            around = counted == 0 ? 0 : around / counted;
            int band = 2 * NEIGHBOURHOOD;
            double mean = sum / band;
            double activity = Math.sqrt(Math.max(0, squares / band - mean * mean));
            if (activity <= MIN_ACTIVITY && jump <= MIN_JUMP) {
                continue;
            }
            informative++;
            // With a mean nearby step of 2 the threshold is 8, and with 5 it is 15, so a textured
            // band needs a sharper jump to count as a seam.
            if (jump > Math.max(MIN_JUMP, JUMP_OVER_NEIGHBOURHOOD * around)) {
                seams++;
            }
        }
        // If fewer rows are informative than a tenth of the height, for example under 72 of 720,
        // the line stays undecided.
        if (informative < MIN_INFORMATIVE * height) {
            return Line.BLANK;
        }
        double share = (double) seams / informative;
        if (share >= SEAM_ROWS) {
            return Line.SEAM;
        }
        return share <= FLOW_ROWS ? Line.FLOW : Line.BLANK;
    }

    /** Яркость кадра построчно. */
    private record Grey(double[] pixels, int width, int height) {

        static Grey of(BufferedImage image) {
            int w = image.getWidth();
            int h = image.getHeight();
            if (w < 48 || h < 48) {
                return null;
            }
            int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
            double[] grey = new double[rgb.length];
            for (int i = 0; i < rgb.length; i++) {
                int v = rgb[i];
                grey[i] = 0.299 * ((v >> 16) & 0xFF)
                        + 0.587 * ((v >> 8) & 0xFF)
                        + 0.114 * (v & 0xFF);
            }
            return new Grey(grey, w, h);
        }

        double at(int x, int y) {
            // x is clamped into the row, so reads just past either side repeat the edge pixel; y
            // is not clamped.
            return pixels[y * width + Math.max(0, Math.min(width - 1, x))];
        }

        /**
         * Population standard deviation of brightness over all pixels.
         */
        double spread() {
            double mean = 0;
            for (double v : pixels) {
                mean += v;
            }
            mean /= pixels.length;
            double variance = 0;
            for (double v : pixels) {
                variance += (v - mean) * (v - mean);
            }
            return Math.sqrt(variance / pixels.length);
        }

        /** Транспонированный кадр: горизонтальные швы становятся вертикальными. */
        Grey transposed() {
            // Pixel (x, y) moves to row x, column y of a frame that is height wide and width tall.
            double[] out = new double[pixels.length];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    out[x * height + y] = pixels[y * width + x];
                }
            }
            return new Grey(out, height, width);
        }
    }
}
