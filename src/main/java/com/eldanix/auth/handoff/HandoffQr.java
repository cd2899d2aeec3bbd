/*
 * Encodes text as a QR code with ZXing, then writes each dark module as a 1×1 square inside a
 * single SVG path, drawn over a white background rectangle.
 */
package com.eldanix.auth.handoff;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Map;

/**
 * A QR code for a link, as a small SVG (one path of unit squares, scaled by the viewer); null when
 * the link cannot be encoded.
 */
public final class HandoffQr {

    /**
     * The two-module quiet zone is part of the matrix, so it is counted in the width and height
     * that the viewBox uses.
     */
    private static final int MARGIN = 2;

    private HandoffQr() {
    }

    public static String svg(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            // Passing a width and height of 0 gets the smallest matrix, with one unit per module
            // including the margin.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                    Map.of(EncodeHintType.MARGIN, MARGIN, EncodeHintType.CHARACTER_SET, "UTF-8"));
            int w = m.getWidth();
            int h = m.getHeight();
            StringBuilder path = new StringBuilder();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Each dark module becomes "move, right 1, down 1, left 1, close"; the module
                    // at (3,5) gives M3 5h1v1h-1z.
                    if (m.get(x, y)) path.append('M').append(x).append(' ').append(y).append("h1v1h-1z");
                }
            }
            return "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 " + w + " " + h
                    + "\" shape-rendering=\"crispEdges\"><rect width=\"100%\" height=\"100%\" fill=\"#fff\"/>"
                    + "<path fill=\"#000\" d=\"" + path + "\"/></svg>";
        } catch (Exception e) {
            // Any encoding failure, such as text too long for a QR code, gives null instead of an
            // exception.
            return null;
        }
    }
}
