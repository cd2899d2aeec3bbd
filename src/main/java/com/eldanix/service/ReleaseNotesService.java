/*
 * Serves release notes as a JSON string, preferring a file on disk named by configuration and
 * otherwise a copy bundled on the classpath. The disk file is re-read on every call, while the
 * bundled copy is read once and cached, including a null result.
 */
package com.eldanix.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Заметки о версиях в виде JSON: файл из {@code layers.release-notes.path}, если он задан,
 * читается и не пуст; иначе — бандл {@code static/release-notes.json} из classpath.
 */
@Service
public class ReleaseNotesService {

    private static final Logger log = LoggerFactory.getLogger(ReleaseNotesService.class);

    private static final String BUNDLED_RESOURCE = "static/release-notes.json";

    /**
     * Trimmed at construction; an empty value turns the disk override off.
     */
    private final String overridePath;
    private volatile String cachedBundled;
    /**
     * Both flags are volatile and bundledLoaded is written after cachedBundled, so a thread that
     * sees bundledLoaded true also sees the cached value.
     */
    private volatile boolean bundledLoaded;

    public ReleaseNotesService(@Value("${layers.release-notes.path:}") String overridePath) {
        this.overridePath = overridePath == null ? "" : overridePath.trim();
    }

    public String notesJson() {
        String fromDisk = readOverride();
        // Null here means unset, unreadable, failing or empty, and each of these falls through to
        // the bundle.
        if (fromDisk != null) return fromDisk;
        return readBundled();
    }

    /** Файл с диска: каждый запрос читает файл заново, правка подхватывается без рестарта. */
    private String readOverride() {
        if (overridePath.isEmpty()) return null;
        try {
            Path path = Path.of(overridePath);
            if (!Files.isReadable(path)) {
                log.warn("layers.release-notes.path указывает на нечитаемый файл: {}", overridePath);
                return null;
            }
            // Whitespace-only content counts as empty and also falls through.
            String content = Files.readString(path, StandardCharsets.UTF_8).trim();
            return content.isEmpty() ? null : content;
        } catch (IOException ex) {
            log.warn("Не удалось прочитать заметки из {}", overridePath, ex);
            return null;
        }
    }

    /** Бандл из classpath: читается один раз, результат кэшируется. */
    private String readBundled() {
        if (bundledLoaded) return cachedBundled;
        Resource resource = new ClassPathResource(BUNDLED_RESOURCE);
        if (!resource.exists()) {
            log.info("Заметки о версиях не найдены в образе ({}) — отдаём пусто", BUNDLED_RESOURCE);
            bundledLoaded = true;
            return null;
        }
        try (InputStream in = resource.getInputStream()) {
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            cachedBundled = content.isEmpty() ? null : content;
        } catch (IOException ex) {
            log.warn("Не удалось прочитать {} — заметки будут пусты", BUNDLED_RESOURCE, ex);
        }
        // Marked loaded even after a read error, so the failure is not retried and null is served
        // until restart.
        bundledLoaded = true;
        return cachedBundled;
    }
}
