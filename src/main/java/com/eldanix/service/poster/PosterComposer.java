package com.eldanix.service.poster;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Lays up to four faces out as one 16:9 cover: one face fills it, two sit
 * side by side, three are one large on the left and two stacked on the right,
 * four form a two-by-two grid. Each face fills its cell, cropped around the
 * centre, with a thin gap between cells.
 */
final class PosterComposer {

    static final int WIDTH = 1280;
    static final int HEIGHT = 720;
    private static final int GAP = 6;
    private static final Color BACKGROUND = new Color(0x11, 0x18, 0x27);

    private PosterComposer() {
    }

    /** The cover as JPEG bytes; empty when there is no face. */
    static byte[] composeJpeg(List<BufferedImage> faces) {
        List<BufferedImage> usable = faces == null ? List.of()
                : faces.stream().filter(f -> f != null && f.getWidth() > 0 && f.getHeight() > 0)
                        .limit(4).toList();
        if (usable.isEmpty()) {
            return new byte[0];
        }
        BufferedImage poster = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = poster.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(BACKGROUND);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            List<Rectangle> cells = cells(usable.size());
            for (int i = 0; i < usable.size(); i++) {
                drawCover(g, usable.get(i), cells.get(i));
            }
        } finally {
            g.dispose();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(poster, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static List<Rectangle> cells(int count) {
        int halfW = (WIDTH - GAP) / 2;
        int halfH = (HEIGHT - GAP) / 2;
        List<Rectangle> cells = new ArrayList<>();
        switch (count) {
            case 1 -> cells.add(new Rectangle(0, 0, WIDTH, HEIGHT));
            case 2 -> {
                cells.add(new Rectangle(0, 0, halfW, HEIGHT));
                cells.add(new Rectangle(halfW + GAP, 0, WIDTH - halfW - GAP, HEIGHT));
            }
            case 3 -> {
                cells.add(new Rectangle(0, 0, halfW, HEIGHT));
                cells.add(new Rectangle(halfW + GAP, 0, WIDTH - halfW - GAP, halfH));
                cells.add(new Rectangle(halfW + GAP, halfH + GAP, WIDTH - halfW - GAP, HEIGHT - halfH - GAP));
            }
            default -> {
                cells.add(new Rectangle(0, 0, halfW, halfH));
                cells.add(new Rectangle(halfW + GAP, 0, WIDTH - halfW - GAP, halfH));
                cells.add(new Rectangle(0, halfH + GAP, halfW, HEIGHT - halfH - GAP));
                cells.add(new Rectangle(halfW + GAP, halfH + GAP, WIDTH - halfW - GAP, HEIGHT - halfH - GAP));
            }
        }
        return cells;
    }

    /** Scales the image to cover the cell and crops the overflow evenly from both sides. */
    private static void drawCover(Graphics2D g, BufferedImage image, Rectangle cell) {
        double scale = Math.max((double) cell.width / image.getWidth(), (double) cell.height / image.getHeight());
        int srcW = (int) Math.round(cell.width / scale);
        int srcH = (int) Math.round(cell.height / scale);
        int sx = Math.max(0, (image.getWidth() - srcW) / 2);
        int sy = Math.max(0, (image.getHeight() - srcH) / 2);
        g.drawImage(image, cell.x, cell.y, cell.x + cell.width, cell.y + cell.height,
                sx, sy, sx + Math.min(srcW, image.getWidth()), sy + Math.min(srcH, image.getHeight()), null);
    }
}
