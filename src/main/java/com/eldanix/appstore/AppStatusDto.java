/*
 * Builds the status row sent to clients from a catalog AppEntry plus the optional mirror state and
 * compose service state. notInstalled copies only catalog fields and leaves every live field null.
 * from merges all three sources, prefers the mirror's host port over the catalog's, and gets the
 * status string from deriveStatus. The shorter overloads fill the missing arguments: requires
 * becomes null, and externallyManaged becomes false in notInstalled but null in from.
 */
package com.eldanix.appstore;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The status row returned to clients: the catalog metadata merged with the live state (derived from
 * the Compose mirror and the running container). {@code status} is the derived install state.
 */
public record AppStatusDto(
        String id,
        String name,
        String icon,
        String shortDescription,
        String descriptionMd,
        String catalogVersion,
        List<String> tags,
        String category,
        String officialWebsite,
        Boolean verified,
        String image,
        Integer containerPort,
        Integer hostPort,
        Map<String, Object> requirements,
        String status,            // "not_installed" | "installing" | "installed" | "stopped" | "failed"
        String containerState,    // "running" | "exited" | "stopped" | "absent" | null
        Integer exitCode,
        String installedVersion,
        String containerId,
        Instant lastActivityAt,
        String lastError,
        Boolean composeDrifted,
        Boolean externallyManaged,
        // Warnings recorded in the mirror.
        java.util.List<String> lastWarnings,
        // The catalog entry's capabilities.
        Map<String, Object> capabilities,
        // Ids this app needs installed first.
        List<String> requires
) {
    /** Constructor without {@code requires}: delegates with {@code requires=null}. */
    public AppStatusDto(String id, String name, String icon, String shortDescription, String descriptionMd,
                        String catalogVersion, List<String> tags, String category, String officialWebsite,
                        Boolean verified, String image, Integer containerPort, Integer hostPort,
                        Map<String, Object> requirements, String status, String containerState,
                        Integer exitCode, String installedVersion, String containerId,
                        Instant lastActivityAt, String lastError, Boolean composeDrifted,
                        Boolean externallyManaged, java.util.List<String> lastWarnings,
                        Map<String, Object> capabilities) {
        // Delegation is by position, so the argument order must match the record components
        // exactly; requires is set to null.
        this(id, name, icon, shortDescription, descriptionMd, catalogVersion, tags, category,
                officialWebsite, verified, image, containerPort, hostPort, requirements, status,
                containerState, exitCode, installedVersion, containerId, lastActivityAt, lastError,
                composeDrifted, externallyManaged, lastWarnings, capabilities, null);
    }

    /** A not-installed app: catalog-only, no live state. */
    public static AppStatusDto notInstalled(AppEntry catalog) {
        // The default here is false, unlike the short from overload, which passes null.
        return notInstalled(catalog, false);
    }

    public static AppStatusDto notInstalled(AppEntry catalog, boolean externallyManaged) {
        // composeDrifted stays null here rather than false, and status is always not_installed
        // whatever the other arguments hold.
        return new AppStatusDto(catalog.id(), catalog.name(), catalog.icon(), catalog.shortDescription(),
                catalog.descriptionMd(), catalog.version(), catalog.tags(), catalog.category(),
                catalog.officialWebsite(), catalog.verified(), catalog.image(),
                catalog.containerPort(), catalog.hostPort(), catalog.requirements(),
                "not_installed", null, null, null, null, null, null, null, externallyManaged, null,
                catalog.capabilities(), catalog.requires());
    }

    /** An installed app: catalog metadata + the mirror + the live container. */
    public static AppStatusDto from(AppEntry catalog, ComposeFileManager.AppState state,
                                    ComposeCliExecutor.ServiceState svc,
                                    boolean inflight, boolean drifted) {
        // externallyManaged is passed as null, so the row leaves it unset.
        return from(catalog, state, svc, inflight, drifted, null);
    }

    public static AppStatusDto from(AppEntry catalog, ComposeFileManager.AppState state,
                                    ComposeCliExecutor.ServiceState svc,
                                    boolean inflight, boolean drifted, Boolean externallyManaged) {
        String derivedStatus = deriveStatus(svc, state, inflight);
        // When there is no service state this stays null, so containerState becomes null, not
        // "absent".
        DockerAppManager.ContainerState cs = svc != null ? svc.toContainerState() : null;
        // For the host port, mirror state 8081 with catalog 8080 gives 8081; a null state, or a
        // state with no host port, falls back to 8080. The other live fields are null whenever
        // their source object is null.
        return new AppStatusDto(
                catalog.id(), catalog.name(), catalog.icon(), catalog.shortDescription(),
                catalog.descriptionMd(), catalog.version(), catalog.tags(), catalog.category(),
                catalog.officialWebsite(), catalog.verified(), catalog.image(),
                catalog.containerPort(), state != null && state.hostPort() != null ? state.hostPort() : catalog.hostPort(),
                catalog.requirements(), derivedStatus,
                cs != null ? cs.name().toLowerCase() : null,
                svc != null ? svc.exitCode() : null,
                state != null ? state.installedVersion() : null,
                svc != null ? svc.containerId() : null,
                state != null ? state.lastActivityAt() : null,
                state != null ? state.lastError() : null,
                drifted,
                externallyManaged,
                state != null ? state.lastWarnings() : null,
                catalog.capabilities(),
                catalog.requires()
        );
    }

    private static String deriveStatus(ComposeCliExecutor.ServiceState svc, ComposeFileManager.AppState state,
                                       boolean inflight) {
        // An in-flight operation overrides everything, so a running container that is being
        // reinstalled still reports "installing".
        if (inflight) return "installing";
        // With no service state, the mirror decides: a recorded lastError gives "failed", and
        // anything else, including no mirror state, gives "stopped".
        if (svc == null) return state != null && state.lastError() != null ? "failed" : "stopped";
        // A switch expression over an enum with no default must list every constant, so adding a
        // container state without a case here stops compilation.
        return switch (svc.toContainerState()) {
            case RUNNING -> "installed";
            // Any exit counts as a failure, whatever the exit code, even 0.
            case EXITED -> "failed";
            case STOPPED -> "stopped";
            // A vanished container follows the same lastError rule as a missing service.
            case ABSENT -> state != null && state.lastError() != null ? "failed" : "stopped";
        };
    }
}
