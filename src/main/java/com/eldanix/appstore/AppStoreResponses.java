/*
 * Defines the JSON response shapes of the App Store API as immutable records. DiskUsageDto and
 * CleanupResponse each take their values from a DockerAppManager result through a static from()
 * factory. The other records are built directly.
 */
package com.eldanix.appstore;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Response records for the App Store API, bundled in one holder class.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class AppStoreResponses {

    private AppStoreResponses() {}

    public record CatalogResponse(List<AppStatusDto> apps, boolean dockerAvailable) {}

    public record DockerHealthResponse(
        boolean available,
        long latencyMs,
        String reason,
        DiskUsageDto diskUsage,
        boolean composeAvailable,
        String composeError
    ) {}

    public record DiskUsageDto(
        long imagesBytes,
        long containersBytes,
        int volumesCount,
        long totalBytes,
        long freeBytes
    ) {
        public static DiskUsageDto from(DockerAppManager.DiskUsage u) {
            // Copies each accessor of the DiskUsage into the component of the same name.
            return new DiskUsageDto(u.imagesBytes(), u.containersBytes(), u.volumesCount(),
                u.totalBytes(), u.freeBytes());
        }
    }

    public record CleanupResponse(int imagesRemoved, long bytesReclaimed) {
        public static CleanupResponse from(DockerAppManager.CleanupResult r) {
            // Copies the removed-image count and reclaimed bytes unchanged.
            return new CleanupResponse(r.imagesRemoved(), r.bytesReclaimed());
        }
    }

    public record InstallLogTailResponse(String log) {}
}
