package com.eldanix.ai.assistant;

import com.eldanix.config.ExternalConfig;
import com.eldanix.config.FrontendEnvConfigService;

import org.springframework.stereotype.Component;

/**
 * Decides whether the assistant may run: the assistant module must be enabled
 * and AI must be enabled for the installation.
 */
@Component
public class AssistantModuleAccess {

    /**
     * This is the key looked up in the frontend module configuration. Renaming it changes which
     * flag is read.
     */
    public static final String MODULE_ID = "assistant";

    /** Error code: the assistant module is turned off. */
    public static final String MODULE_DISABLED_CODE = "ASSISTANT_MODULE_DISABLED";
    /** Error code: AI is disabled for the installation. */
    public static final String AI_DISABLED_CODE = "ASSISTANT_AI_DISABLED";

    private final FrontendEnvConfigService frontendConfig;
    private final ExternalConfig externalConfig;

    public AssistantModuleAccess(FrontendEnvConfigService frontendConfig, ExternalConfig externalConfig) {
        this.frontendConfig = frontendConfig;
        this.externalConfig = externalConfig;
    }

    /** The assistant module is turned on. */
    public boolean isModuleEnabled() {
        return frontendConfig.isModuleEnabled(MODULE_ID);
    }

    /** AI is enabled in the installation's configuration. */
    public boolean isAiEnabled() {
        return externalConfig.isAiEnabled();
    }

    /** Module enabled AND AI enabled. */
    public boolean isAvailable() {
        // Module first, then AI. The filter checks the two separately so it can report which one
        // failed.
        return isModuleEnabled() && isAiEnabled();
    }
}
