package com.eldanix.appstore;

import java.util.Map;

/**
 * Adds environment variables to the {@code docker compose} process run for an app, so that
 * {@code ${VAR}} references in its fragment resolve (e.g. {@code LAYERS_API_URL}).
 */
public interface ComposeEnvContributor {

    /** Variables for the given app; an empty map contributes nothing. */
    Map<String, String> composeEnv(String appId);
}
