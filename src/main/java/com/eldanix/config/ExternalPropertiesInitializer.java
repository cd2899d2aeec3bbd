package com.eldanix.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Before the context refreshes, this loads an optional properties file as its own property source,
 * and only under the "server" profile.
 */
public class ExternalPropertiesInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext>, Ordered {

    static final String PROPERTY_SOURCE_NAME = "godmodeExternalProperties";

    @Override
    public int getOrder() {
        // A value near the lowest precedence makes this run late among the initializers.
        return Ordered.LOWEST_PRECEDENCE - 10;
    }

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment env = applicationContext.getEnvironment();

        if (!Arrays.asList(env.getActiveProfiles()).contains("server")) {
            return;
        }

        String storageLocation = env.getProperty("file.storage.location");
        if (storageLocation == null || storageLocation.isBlank()) {
            // For example, if user.home is /home/app, the default becomes /home/app/layers_data.
            storageLocation = System.getProperty("user.home") + "/layers_data";
        }
        if (storageLocation.contains("${user.home}")) {
            storageLocation = storageLocation.replace("${user.home}", System.getProperty("user.home"));
        }

        // An explicit path wins. Otherwise the file is
        // <storageLocation>/application-external.properties.
        String customPath = env.getProperty(
                "app.config.external-properties-path",
                storageLocation + "/application-external.properties");

        load(env, Paths.get(customPath));
    }

    /**
     * Loads the file as the property source, replacing the one loaded before: at start, and from
     * {@link AdminExternalPropertiesService} after each write, so that the admin panel's context
     * refresh rebinds the written values.
     */
    static void load(ConfigurableEnvironment env, Path externalFile) {
        // A missing file is not an error.
        if (!Files.exists(externalFile)) {
            return;
        }

        try {
            Properties props = new Properties();
            ExternalPropertiesStore.loadInto(props, externalFile);
            if (props.isEmpty()) {
                env.getPropertySources().remove(PROPERTY_SOURCE_NAME);
                return;
            }

            // jwtSecret overrides are never taken from the external file.
            props.remove("app.jwtSecret");
            props.remove("admin.jwtSecret");

            MutablePropertySources sources = env.getPropertySources();
            PropertiesPropertySource godmodeSource = new PropertiesPropertySource(PROPERTY_SOURCE_NAME, props);

            // Placing the source right after systemEnvironment lets environment variables and
            // system properties still win over the file, while the file wins over later sources.
            // Without systemEnvironment, the file takes top precedence. Both calls first remove
            // a source of the same name, so a reload keeps its place.
            if (sources.contains("systemEnvironment")) {
                sources.addAfter("systemEnvironment", godmodeSource);
            } else {
                sources.addFirst(godmodeSource);
            }

            System.err.println("[ExternalPropertiesInitializer] Loaded " + props.size()
                    + " Godmode settings from " + externalFile.toAbsolutePath());
        } catch (IOException e) {
            // A read failure is logged and startup continues without the file.
            System.err.println("[ExternalPropertiesInitializer] Failed to load "
                    + externalFile + ": " + e.getMessage());
        }
    }
}
