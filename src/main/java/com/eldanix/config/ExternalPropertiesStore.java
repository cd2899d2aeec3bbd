package com.eldanix.config;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The external properties file (application-external.properties under the storage location) that
 * the admin panel writes and {@link ExternalPropertiesInitializer} loads at start.
 */
public final class ExternalPropertiesStore {

    private ExternalPropertiesStore() {
    }

    /** Adds the file's entries to props. Read as UTF-8, so hand-edited non-ASCII values survive. */
    public static void loadInto(Properties props, Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            props.load(in);
        }
    }

    /** The value of key in the file, or null when the file or the key is absent or unreadable. */
    public static String read(String path, String key) {
        Path file = Path.of(path);
        if (!Files.exists(file)) {
            return null;
        }
        Properties props = new Properties();
        try {
            loadInto(props, file);
        } catch (IOException e) {
            return null;
        }
        return props.getProperty(key);
    }

    /** Sets key in the file, keeping its other entries; creates the file and its folder if needed. */
    public static synchronized void write(String path, String key, String value) {
        Path file = Path.of(path);
        Properties props = new Properties();
        try {
            if (Files.exists(file)) {
                loadInto(props, file);
            }
            props.setProperty(key, value);
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                props.store(out, "Layers configuration");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to update " + path, e);
        }
    }
}
