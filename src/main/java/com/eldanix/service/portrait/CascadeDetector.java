/*
 * Finds objects by sliding a cascade window over an integral image at growing scales, then merging
 * overlapping hits. detect turns minSide and maxSide into a scale range and multiplies the scale
 * by scaleStep on each pass, so a step above 1 is needed for the loop to advance. Accepted windows
 * go to group, which joins similar ones by union-find, averages each cluster and returns those
 * with at least minNeighbours members, largest area first.
 */
package com.eldanix.service.portrait;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Скользящее окно каскада поверх интегрального изображения.
 *
 * <p>Масштаб окна растёт шагом {@code scaleStep}, картинка не масштабируется.
 *
 * <p>После перебора близкие окна сливаются в группы: одно лицо даёт много
 * почти одинаковых срабатываний.
 */
final class CascadeDetector {

    private CascadeDetector() {
    }

    record Found(Rectangle box, int neighbours) {
    }

    static List<Found> detect(HaarCascade cascade, IntegralImage image, int minSide, int maxSide,
                              double scaleStep, int minNeighbours) {
        List<Rectangle> hits = new ArrayList<>();
        // Sides become scales through the shorter window side. A 24x24 window with minSide 48
        // starts at scale 2.0. On a 640x480 image the upper limit is min(640/24, 480/24) = 20, cut
        // to 10 when maxSide is 240.
        int base = Math.min(cascade.windowWidth(), cascade.windowHeight());
        double low = Math.max(1.0, (double) minSide / base);
        double high = Math.min((double) image.width() / cascade.windowWidth(),
                (double) image.height() / cascade.windowHeight());
        if (maxSide > 0) {
            high = Math.min(high, (double) maxSide / base);
        }

        for (double scale = low; scale <= high; scale *= scaleStep) {
            HaarCascade.Scaled level = cascade.at(scale);
            int winW = level.windowWidth();
            int winH = level.windowHeight();
            // Scales only grow, so once a level's window exceeds the image no later level can fit.
            if (winW > image.width() || winH > image.height()) {
                break;
            }
            // Шаг сдвига окна растёт вместе с масштабом.
            int step = Math.max(1, (int) Math.round(scale * 1.5));
            // At scale 1.0 the shift is 2 pixels, and at 3.0 it is 5. The loop bounds keep every
            // window wholly inside the image.
            for (int y = 0; y + winH <= image.height(); y += step) {
                for (int x = 0; x + winW <= image.width(); x += step) {
                    if (level.accepts(image, x, y)) {
                        hits.add(new Rectangle(x, y, winW, winH));
                    }
                }
            }
        }
        return group(hits, minNeighbours);
    }

    /**
     * Every pair of hits is compared. Similarity joins transitively, so a chain of near boxes
     * forms one group even when its two ends differ by more than the tolerance.
     */
    static List<Found> group(List<Rectangle> hits, int minNeighbours) {
        int count = hits.size();
        int[] parent = new int[count];
        for (int i = 0; i < count; i++) {
            parent[i] = i;
        }
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (similar(hits.get(i), hits.get(j))) {
                    union(parent, i, j);
                }
            }
        }
        // Суммы координат и число членов для каждой группы.
        List<Rectangle> sums = new ArrayList<>();
        List<Integer> members = new ArrayList<>();
        int[] slot = new int[count];
        Arrays.fill(slot, -1);
        for (int i = 0; i < count; i++) {
            int root = find(parent, i);
            if (slot[root] < 0) {
                slot[root] = sums.size();
                sums.add(new Rectangle(0, 0, 0, 0));
                members.add(0);
            }
            int idx = slot[root];
            Rectangle acc = sums.get(idx);
            Rectangle box = hits.get(i);
            acc.x += box.x;
            acc.y += box.y;
            acc.width += box.width;
            acc.height += box.height;
            members.set(idx, members.get(idx) + 1);
        }

        List<Found> out = new ArrayList<>();
        for (int i = 0; i < sums.size(); i++) {
            int audience = members.get(i);
            // A minNeighbours below 1 is treated as 1, which every group already meets.
            if (audience < Math.max(1, minNeighbours)) {
                continue;
            }
            Rectangle acc = sums.get(i);
            // Each box is the rounded mean of its members: x values 10 and 13 give 11.5, which
            // rounds to 12.
            out.add(new Found(new Rectangle(Math.round((float) acc.x / audience),
                    Math.round((float) acc.y / audience),
                    Math.round((float) acc.width / audience),
                    Math.round((float) acc.height / audience)), audience));
        }
        out.sort(Comparator.comparingLong((Found f) -> (long) f.box().width * f.box().height).reversed());
        return out;
    }

    private static boolean similar(Rectangle a, Rectangle b) {
        // The tolerance is a fifth of the smallest side plus one. For 50x50 and 60x60 boxes it is
        // 11, so every edge must lie within 11 pixels of its counterpart.
        double delta = 0.2 * Math.min(Math.min(a.width, b.width), Math.min(a.height, b.height)) + 1;
        return Math.abs(a.x - b.x) <= delta
                && Math.abs(a.y - b.y) <= delta
                && Math.abs(a.x + a.width - b.x - b.width) <= delta
                && Math.abs(a.y + a.height - b.y - b.height) <= delta;
    }

    /**
     * Walks up to the root, then points each node on the path straight at it so later lookups are
     * shorter.
     */
    private static int find(int[] parent, int i) {
        int root = i;
        while (parent[root] != root) {
            root = parent[root];
        }
        while (parent[i] != root) {
            int next = parent[i];
            parent[i] = root;
            i = next;
        }
        return root;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra != rb) {
            parent[rb] = ra;
        }
    }
}
