/*
 * Reads three datasource URL properties from the environment and, for each one that holds a SQLite
 * file path, creates the folders above that file. A failure to create a folder stops the context
 * from starting.
 */
package com.eldanix.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Runs before the context refreshes: creates the folders that the configured SQLite database files
 * live in, since SQLite creates a missing file but not its folder.
 */
public class SQLiteDirectoryInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static final String PREFIX = "jdbc:sqlite:";

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment env = applicationContext.getEnvironment();
        for (String key : new String[]{"spring.datasource.url", "spring.datasource.local.url", "spring.datasource.server.url"}) {
            String url = env.getProperty(key);
            // The prefix is searched anywhere in the value, not only at its start; an unset
            // property or a URL without the prefix gives -1 and is skipped.
            int idx = url == null ? -1 : url.indexOf(PREFIX);
            if (idx < 0) {
                continue;
            }
            String path = url.substring(idx + PREFIX.length());
            // Query options are cut off the path, so "jdbc:sqlite:data/app.db?journal_mode=WAL"
            // leaves "data/app.db" and its folder "data" under the working directory.
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            if (path.isBlank() || path.startsWith(":memory:") || path.startsWith("file::memory:")) {
                continue;
            }
            // A relative path is resolved against the working directory; a path with no parent is
            // skipped.
            Path parent = Paths.get(path).toAbsolutePath().getParent();
            if (parent == null) {
                continue;
            }
            try {
                Files.createDirectories(parent);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create SQLite folder " + parent, e);
            }
        }
    }
}
