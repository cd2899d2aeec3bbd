package com.eldanix.util;

/**
 * A request's {@code Content-Range: bytes <start>-<end>/<total>} header (end inclusive).
 */
public record ContentRange(long start, long end, long total) {

    /** Parses the header; IllegalArgumentException (or NumberFormatException) when malformed. */
    public static ContentRange parse(String header) {
        if (header == null || header.isBlank()) {
            throw new IllegalArgumentException("Content-Range header is required");
        }
        String h = header.trim();
        if (!h.startsWith("bytes")) {
            throw new IllegalArgumentException("Invalid Content-Range: " + header);
        }
        String[] parts = h.substring("bytes".length()).trim().split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid Content-Range: " + header);
        }
        String[] se = parts[0].trim().split("-");
        if (se.length != 2) {
            throw new IllegalArgumentException("Invalid Content-Range: " + header);
        }
        long s = Long.parseLong(se[0].trim());
        long e = Long.parseLong(se[1].trim());
        long t = Long.parseLong(parts[1].trim());
        if (s < 0 || e < s) {
            throw new IllegalArgumentException("Invalid Content-Range: " + header);
        }
        return new ContentRange(s, e, t);
    }
}
