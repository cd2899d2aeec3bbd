/*
 * Binds the layers.office-box.sync settings and checks them once sync is enabled;
 * OfficeBoxSyncService calls validateEnabledConfiguration from its constructor, so bad values fail
 * its bean creation.
 */
package com.eldanix.officebox;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "layers.office-box.sync")
public class OfficeBoxSyncProperties {

    private boolean enabled;
    private String nodeId = "";
    private String sharedSecret = "";
    /**
     * Caps both the rows returned per changes page and the operations accepted per push.
     */
    private int maxBatchSize = 200;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public int getMaxBatchSize() {
        return maxBatchSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    /**
     * Does nothing when disabled; otherwise requires a non-blank node id, a secret of at least 32
     * characters and a batch size from 1 to 1000, throwing IllegalStateException on the first
     * violation.
     */
    public void validateEnabledConfiguration() {
        if (!enabled) {
            return;
        }
        if (nodeId == null || nodeId.isBlank()) {
            throw new IllegalStateException("layers.office-box.sync.node-id is required when enabled");
        }
        if (sharedSecret == null || sharedSecret.length() < 32) {
            throw new IllegalStateException("layers.office-box.sync.shared-secret must contain at least 32 characters when enabled");
        }
        if (maxBatchSize < 1 || maxBatchSize > 1000) {
            throw new IllegalStateException("layers.office-box.sync.max-batch-size must be between 1 and 1000");
        }
    }
}
