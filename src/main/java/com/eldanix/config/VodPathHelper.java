package com.eldanix.config;

import java.nio.file.Path;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Where an attachment's video renditions live: {@code <file.storage.location>/vod/<attachmentId>/}
 * holding the HLS ladder ({@code master.m3u8}), the proxies ({@code proxy.mp4}, {@code proxy_360.mp4})
 * and their side files.
 */
@Component
public class VodPathHelper {

    private final Path root;

    public VodPathHelper(ExternalConfig cfg) {
        this.root = Path.of(cfg.getFileStorageLocation()).resolve("vod");
    }

    public Path getRoot() {
        return root;
    }

    public Path outDir(UUID attachmentId) {
        return root.resolve(attachmentId.toString());
    }

    public Path masterManifest(UUID attachmentId) {
        return outDir(attachmentId).resolve("master.m3u8");
    }

    public Path proxyMp4(UUID attachmentId) {
        return outDir(attachmentId).resolve("proxy.mp4");
    }

    public Path proxy360Mp4(UUID attachmentId) {
        return outDir(attachmentId).resolve("proxy_360.mp4");
    }

    /** Probe data of the 360p proxy (e.g. {@code durationSec}). */
    public Path proxy360Meta(UUID attachmentId) {
        return outDir(attachmentId).resolve("proxy_360.json");
    }

    /** Present while the 360p proxy is still being written. */
    public Path proxy360PartialMarker(UUID attachmentId) {
        return outDir(attachmentId).resolve("proxy_360.mp4.partial");
    }

    public Path proxyManifest(UUID attachmentId) {
        return outDir(attachmentId).resolve("proxy-manifest.json");
    }
}
