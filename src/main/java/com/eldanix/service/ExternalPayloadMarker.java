/*
 * Builds and parses the marker strings saved in place of externalized payloads: prefix, storage
 * type name and key joined by '|'. parse returns empty for malformed input instead of throwing, so
 * callers treat such values as ordinary text.
 */
package com.eldanix.service;

import com.eldanix.model.FileStorageType;

import java.util.Optional;

/**
 * Utility for creating/parsing markers used for externalized DB payloads.
 */
public final class ExternalPayloadMarker {

    public static final String PREFIX = "__EXTERNAL_PAYLOAD__";
    private static final String SEP = "|";

    private ExternalPayloadMarker() {
    }

    /**
     * build(S3, "changelog-<uuid>.json") gives "__EXTERNAL_PAYLOAD__|S3|changelog-<uuid>.json".
     */
    public static String build(FileStorageType storageType, String key) {
        if (storageType == null) {
            throw new IllegalArgumentException("storageType is required");
        }
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("key is required");
        }
        return PREFIX + SEP + storageType.name() + SEP + key;
    }

    public static boolean isMarker(String value) {
        // The separator must follow the prefix, so text that merely starts with the prefix word is
        // not a marker.
        return value != null && value.startsWith(PREFIX + SEP);
    }

    public static Optional<Pointer> parse(String value) {
        if (!isMarker(value)) {
            return Optional.empty();
        }
        // Use limit to keep the key intact, even if it contains the separator.
        String[] parts = value.split("\\|", 3);
        // "__EXTERNAL_PAYLOAD__|LOCAL" splits into two parts and yields empty.
        if (parts.length != 3) {
            return Optional.empty();
        }
        if (!PREFIX.equals(parts[0])) {
            return Optional.empty();
        }
        try {
            // valueOf is case-sensitive, so "s3" is rejected even though build writes the
            // upper-case enum name.
            FileStorageType storageType = FileStorageType.valueOf(parts[1]);
            String key = parts[2];
            if (key == null || key.isBlank()) {
                return Optional.empty();
            }
            return Optional.of(new Pointer(storageType, key));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public record Pointer(FileStorageType storageType, String key) {
    }
}
