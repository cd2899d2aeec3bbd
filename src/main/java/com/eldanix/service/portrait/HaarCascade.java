package com.eldanix.service.portrait;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A boosted Haar cascade (Viola–Jones) read from an OpenCV cascade file
 * ({@code opencv-cascade-classifier}, stage type BOOST, feature type HAAR).
 *
 * <p>Each stage sums the leaf values of its trees and rejects the window when
 * the sum falls below the stage threshold. Feature values are normalised by
 * the window's standard deviation, as the cascade was trained.
 */
final class HaarCascade {

    /** OpenCV lowers every stage threshold by this much when it reads a cascade. */
    private static final double THRESHOLD_EPS = 1e-5;

    private record Feature(int[][] rects, double[] weights, boolean tilted) {
    }

    /** Nodes: child value > 0 is a node index, otherwise {@code -value} is a leaf index. */
    private record Tree(int[] left, int[] right, int[] feature, double[] threshold, double[] leaves) {
    }

    private record Stage(double threshold, List<Tree> trees) {
    }

    private final int width;
    private final int height;
    private final List<Stage> stages;
    private final List<Feature> features;
    private final boolean tilted;

    private HaarCascade(int width, int height, List<Stage> stages, List<Feature> features) {
        this.width = width;
        this.height = height;
        this.stages = stages;
        this.features = features;
        this.tilted = features.stream().anyMatch(Feature::tilted);
    }

    static HaarCascade load(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(in);
        Element cascade = (Element) doc.getElementsByTagName("cascade").item(0);
        if (cascade == null) {
            throw new IllegalArgumentException("no <cascade> element");
        }
        String featureType = text(child(cascade, "featureType"));
        if (featureType != null && !"HAAR".equalsIgnoreCase(featureType)) {
            throw new IllegalArgumentException("feature type " + featureType + " is not HAAR");
        }
        int w = Integer.parseInt(text(child(cascade, "width")));
        int h = Integer.parseInt(text(child(cascade, "height")));

        List<Feature> features = new ArrayList<>();
        for (Element f : items(child(cascade, "features"))) {
            List<Element> rectItems = items(child(f, "rects"));
            int[][] rects = new int[rectItems.size()][];
            double[] weights = new double[rectItems.size()];
            for (int i = 0; i < rectItems.size(); i++) {
                String[] p = text(rectItems.get(i)).split("\\s+");
                rects[i] = new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                        Integer.parseInt(p[2]), Integer.parseInt(p[3])};
                weights[i] = Double.parseDouble(p[4]);
            }
            Element t = child(f, "tilted");
            features.add(new Feature(rects, weights, t != null && "1".equals(text(t))));
        }

        List<Stage> stages = new ArrayList<>();
        for (Element s : items(child(cascade, "stages"))) {
            List<Tree> trees = new ArrayList<>();
            for (Element wc : items(child(s, "weakClassifiers"))) {
                double[] nodes = numbers(text(child(wc, "internalNodes")));
                int count = nodes.length / 4;
                int[] left = new int[count];
                int[] right = new int[count];
                int[] feature = new int[count];
                double[] threshold = new double[count];
                for (int i = 0; i < count; i++) {
                    left[i] = (int) nodes[4 * i];
                    right[i] = (int) nodes[4 * i + 1];
                    feature[i] = (int) nodes[4 * i + 2];
                    threshold[i] = nodes[4 * i + 3];
                }
                trees.add(new Tree(left, right, feature, threshold,
                        numbers(text(child(wc, "leafValues")))));
            }
            stages.add(new Stage(Double.parseDouble(text(child(s, "stageThreshold"))) - THRESHOLD_EPS,
                    trees));
        }
        if (stages.isEmpty() || features.isEmpty()) {
            throw new IllegalArgumentException("cascade has no stages or no features");
        }
        return new HaarCascade(w, h, List.copyOf(stages), List.copyOf(features));
    }

    int windowWidth() {
        return width;
    }

    int windowHeight() {
        return height;
    }

    int stageCount() {
        return stages.size();
    }

    int featureCount() {
        return features.size();
    }

    /** Whether some feature is tilted, so the integral image needs its rotated table. */
    boolean needsTilted() {
        return tilted;
    }

    /** The cascade with its window and every feature scaled by {@code scale}. */
    Scaled at(double scale) {
        return new Scaled(scale);
    }

    /** The cascade at one window size. */
    final class Scaled {

        private final int winW;
        private final int winH;
        /** The normalisation rectangle: the window less a one-pixel border. */
        private final int[] norm;
        private final double invArea;
        private final int[][][] rects;
        private final double[][] weights;

        private Scaled(double scale) {
            winW = (int) Math.round(width * scale);
            winH = (int) Math.round(height * scale);
            norm = new int[] {(int) Math.round(scale), (int) Math.round(scale),
                    (int) Math.round((width - 2) * scale), (int) Math.round((height - 2) * scale)};
            invArea = 1.0 / ((double) norm[2] * norm[3]);
            rects = new int[features.size()][][];
            weights = new double[features.size()][];
            for (int f = 0; f < features.size(); f++) {
                Feature feature = features.get(f);
                int n = feature.rects().length;
                rects[f] = new int[n][];
                weights[f] = new double[n];
                // Cascades in this format were trained with tilted sums taken at full weight, so
                // tilted and upright features are normalised alike.
                double correction = invArea;
                double area0 = 0;
                double others = 0;
                for (int k = 0; k < n; k++) {
                    int[] r = feature.rects()[k];
                    int[] s = {(int) Math.round(r[0] * scale), (int) Math.round(r[1] * scale),
                            (int) Math.round(r[2] * scale), (int) Math.round(r[3] * scale)};
                    fitInto(s, feature.tilted());
                    rects[f][k] = s;
                    weights[f][k] = feature.weights()[k] * correction;
                    if (k == 0) {
                        area0 = (double) s[2] * s[3];
                    } else {
                        others += weights[f][k] * s[2] * s[3];
                    }
                }
                // The first rectangle's weight is re-balanced against the rounded areas of the
                // others, so a flat patch still sums to zero after scaling.
                if (n > 1 && area0 > 0) {
                    weights[f][0] = -others / area0;
                }
            }
        }

        /** Rounding can push a scaled rectangle past the window's edge; it is cut back to fit. */
        private void fitInto(int[] s, boolean isTilted) {
            if (!isTilted) {
                s[2] = Math.max(0, Math.min(s[2], winW - s[0]));
                s[3] = Math.max(0, Math.min(s[3], winH - s[1]));
                return;
            }
            // A tilted rectangle spans columns [x-h, x+w) and rows [y, y+w+h).
            s[2] = Math.max(0, Math.min(s[2], winW - s[0]));
            s[3] = Math.max(0, Math.min(s[3], s[0]));
            int over = s[1] + s[2] + s[3] - winH;
            if (over > 0) {
                int cut = Math.min(over, s[3]);
                s[3] -= cut;
                s[2] = Math.max(0, s[2] - (over - cut));
            }
        }

        int windowWidth() {
            return winW;
        }

        int windowHeight() {
            return winH;
        }

        /** Whether the window at (x, y) passes every stage. */
        boolean accepts(IntegralImage image, int x, int y) {
            long s = image.sum(x + norm[0], y + norm[1], norm[2], norm[3]);
            long sq = image.sqSum(x + norm[0], y + norm[1], norm[2], norm[3]);
            double mean = s * invArea;
            double variance = sq * invArea - mean * mean;
            double std = variance > 0 ? Math.sqrt(variance) : 1.0;
            for (Stage stage : stages) {
                double total = 0;
                for (Tree tree : stage.trees()) {
                    int idx = 0;
                    do {
                        double value = featureValue(image, tree.feature()[idx], x, y);
                        idx = value < tree.threshold()[idx] * std ? tree.left()[idx] : tree.right()[idx];
                    } while (idx > 0);
                    total += tree.leaves()[-idx];
                }
                if (total < stage.threshold()) {
                    return false;
                }
            }
            return true;
        }

        private double featureValue(IntegralImage image, int f, int x, int y) {
            boolean isTilted = features.get(f).tilted();
            double value = 0;
            for (int k = 0; k < rects[f].length; k++) {
                int[] r = rects[f][k];
                long area = isTilted
                        ? image.tiltedSum(x + r[0], y + r[1], r[2], r[3])
                        : image.sum(x + r[0], y + r[1], r[2], r[3]);
                value += weights[f][k] * area;
            }
            return value;
        }
    }

    private static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getTagName())) {
                return e;
            }
        }
        return null;
    }

    /** The {@code <_>} items of a sequence element. */
    private static List<Element> items(Element parent) {
        List<Element> out = new ArrayList<>();
        if (parent == null) {
            return out;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && "_".equals(e.getTagName())) {
                out.add(e);
            }
        }
        return out;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static double[] numbers(String text) {
        String[] parts = text.trim().split("\\s+");
        double[] out = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Double.parseDouble(parts[i]);
        }
        return out;
    }
}
