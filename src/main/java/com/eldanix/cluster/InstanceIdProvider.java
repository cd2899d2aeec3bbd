/*
 * Builds two identifiers once, at construction: a node id meant to survive restarts and an
 * instance id unique to each process. A non-blank configured cluster.instanceId, trimmed, becomes
 * both ids. Otherwise the node id comes from a ".node-id" file under the storage location, then
 * from the host name, then from a random UUID. The instance id is that node id plus "-" and a
 * fresh UUID, and neither value changes afterwards.
 */
package com.eldanix.cluster;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Provides a per-process instanceId and a stable nodeId.
 *
 * <p>The node id stays stable (persisted file or hostname) and the instance id is unique per process (nodeId + UUID). The nodeId allows the lease holder
 * to be classified per node.
 */
@Component("clusterInstanceIdProvider")
public class InstanceIdProvider {

    private static final String NODE_ID_FILE = ".node-id";

    private final String nodeId;
    private final String instanceId;

    public InstanceIdProvider(
            @Value("${cluster.instanceId:}")
                    String configuredInstanceId,
            @Value(
                            "${file.storage.location:}")
                    String storageLocation) {
        String cfg = configuredInstanceId == null ? "" : configuredInstanceId.trim();
        if (!cfg.isEmpty()) {
            this.nodeId = cfg;
            this.instanceId = cfg;
            return;
        }

        this.nodeId = resolveNodeId(storageLocation);
        // With node id "node-x", this gives "node-x-" followed by a 36-character UUID.
        this.instanceId = this.nodeId + "-" + UUID.randomUUID();
    }

    private static String resolveNodeId(String storageLocation) {
        String persisted = readOrCreatePersistedNodeId(storageLocation);
        if (persisted != null) return persisted;

        String host = null;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ignore) {
            host = null;
        }
        String envHost = System.getenv("HOSTNAME");
        // HOSTNAME overrides the resolved host name even when the lookup succeeded.
        if (envHost != null && !envHost.isBlank()) {
            host = envHost.trim();
        }
        // This random fallback gives a node id that differs on every start.
        return (host != null && !host.isBlank()) ? host : UUID.randomUUID().toString();
    }

    private static String readOrCreatePersistedNodeId(String storageLocation) {
        if (storageLocation == null || storageLocation.isBlank()) return null;
        try {
            Path file = Path.of(storageLocation.trim(), NODE_ID_FILE);
            // An unreadable, empty or blank file falls through and is overwritten with a new id.
            if (Files.isReadable(file)) {
                String existing = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!existing.isEmpty()) return existing;
            }
            Files.createDirectories(file.getParent());
            String fresh = "node-" + UUID.randomUUID();
            Files.writeString(file, fresh, StandardCharsets.UTF_8);
            return fresh;
        } catch (Exception ignore) {
            return null;
        }
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
