package com.eldanix.util;

import java.nio.charset.StandardCharsets;

/**
 * Tells an image's format from its first bytes (magic numbers).
 */
public final class ImageSignature {

    public enum Format {
        JPEG("jpg"), PNG("png"), GIF("gif"), WEBP("webp"), HEIF(null), UNKNOWN(null);

        private final String coverExtension;

        Format(String coverExtension) {
            this.coverExtension = coverExtension;
        }

        /** File extension a video cover of this format is stored under; null when covers may not use it. */
        public String coverExtension() {
            return coverExtension;
        }
    }

    private ImageSignature() {
    }

    public static Format detect(byte[] head) {
        if (head == null) return Format.UNKNOWN;
        int n = head.length;
        if (n >= 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) return Format.JPEG;
        if (n >= 8 && (head[0] & 0xFF) == 0x89 && ascii(head, 1, 3).equals("PNG")) return Format.PNG;
        if (n >= 6 && (ascii(head, 0, 6).equals("GIF87a") || ascii(head, 0, 6).equals("GIF89a"))) return Format.GIF;
        if (n >= 12 && ascii(head, 0, 4).equals("RIFF") && ascii(head, 8, 4).equals("WEBP")) return Format.WEBP;
        if (n >= 12 && ascii(head, 4, 4).equals("ftyp")) {
            String brand = ascii(head, 8, 4);
            if (brand.startsWith("hei") || brand.startsWith("hev") || brand.equals("mif1") || brand.equals("msf1")
                    || brand.equals("avif") || brand.equals("avis")) {
                return Format.HEIF;
            }
        }
        return Format.UNKNOWN;
    }

    private static String ascii(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.US_ASCII);
    }
}
