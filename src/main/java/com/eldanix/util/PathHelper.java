/*
 * Builds the on-disk layout for per-item preview and storyboard files under a previews folder
 * inside the configured storage location.
 */
package com.eldanix.util;

import com.eldanix.config.ExternalConfig;

import java.nio.file.Path;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public final class PathHelper {
    private final Path root;

    public PathHelper(ExternalConfig cfg) {
        this.root = Path.of(cfg.getFileStorageLocation()).resolve("previews");
    }

    public Path previewDir(UUID id) {
        // Two fan-out levels come from the first four hex digits of the dashless UUID; e.g.
        // 1a2b3c4d-... lands in previews/1a/2b/1a2b3c4d-.../, with the full dashed id as the leaf.
        String s = id.toString().replace("-", "");
        return root.resolve(s.substring(0,2))
                   .resolve(s.substring(2,4))
                   .resolve(id.toString());
    }

    public Path preview(UUID id, int order, String fmt) {
        // order and fmt are inserted verbatim, giving e.g. thumb_0.webp; this class does not
        // create any directories.
        return previewDir(id).resolve("thumb_" + order + "." + fmt);
    }

    public Path storyboardDir(UUID id) {
        return previewDir(id).resolve("storyboard");
    }

    public Path storyboardVtt(UUID id) {
        return storyboardDir(id).resolve("index.vtt");
    }

    public Path storyboardMeta(UUID id) {
        return storyboardDir(id).resolve("meta.json");
    }

    public Path storyboardSheet(UUID id, int sheetIndex) {
        return storyboardDir(id).resolve("sheet_" + sheetIndex + ".jpg");
    }

    public Path getRoot() {
        return root;
    }
}
