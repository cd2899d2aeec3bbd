/*
 * Runs once at startup on desktop, after the entityManagerFactory bean exists, which means any
 * Hibernate schema update has already run. It does nothing unless the live datasource URL mentions
 * sqlite. Otherwise it loads a migration script from the classpath, splits it on semicolons and
 * executes each non-blank statement through JdbcTemplate. Failures are collected as "indexName:
 * message" instead of being thrown, and a single summary is logged.
 */
package com.eldanix.config;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * Ensures V33 navigation-tree / ACL-path indexes exist on desktop SQLite
 * by re-running the statements of the V33 migration script.
 */
@Service
@RequiredArgsConstructor
@Profile("desktop")
@Lazy(false)
@DependsOn("entityManagerFactory")
public class DesktopNavigationIndexBootstrap {

    private static final Logger log = LoggerFactory.getLogger(DesktopNavigationIndexBootstrap.class);
    /**
     * The script is split on every ';', so its statements must not contain semicolons inside
     * literals or comments.
     */
    private static final String INDEX_MIGRATION = "db/migration/V33__navigation_tree_acl_indexes.sql";

    private final JdbcTemplate jdbcTemplate;

    @PostConstruct
    public void ensureIndexes() {
        String jdbcUrl = resolveJdbcUrl();
        // The check is case-insensitive, so for example "jdbc:sqlite:app.db" passes. A null URL,
        // from a failed lookup, skips the whole run.
        if (jdbcUrl == null || !jdbcUrl.toLowerCase().contains("sqlite")) {
            return;
        }

        List<String> failures = new ArrayList<>();
        int checked = 0;
        for (String statement : loadIndexStatements()) {
            // String.split drops trailing empty pieces, so blank entries come only from
            // consecutive semicolons. They are neither executed nor counted.
            if (statement.isBlank()) {
                continue;
            }
            checked++;
            try {
                // Each statement runs on its own, so one failing statement does not stop the rest
                // and only adds to the failure list.
                jdbcTemplate.execute(statement);
            } catch (Exception e) {
                failures.add(indexName(statement) + ": " + e.getMessage());
            }
        }

        if (failures.isEmpty()) {
            log.info("[DesktopNavigationIndexBootstrap] Verified {} navigation/ACL indexes", checked);
        } else {
            log.warn("[DesktopNavigationIndexBootstrap] Verified {} indexes with {} failures: {}",
                    checked, failures.size(), failures);
        }
    }

    List<String> loadIndexStatements() {
        try {
            ClassPathResource resource = new ClassPathResource(INDEX_MIGRATION);
            String sql;
            try (InputStream in = resource.getInputStream()) {
                sql = StreamUtils.copyToString(in, StandardCharsets.UTF_8).trim();
            }
            // For example, "A; B;" yields ["A", "B"] after trimming. If the resource cannot be
            // read, the empty list makes ensureIndexes log zero verified indexes.
            return List.of(sql.split(";")).stream()
                    .map(String::trim)
                    .toList();
        } catch (Exception e) {
            log.warn("[DesktopNavigationIndexBootstrap] Cannot load {}", INDEX_MIGRATION, e);
            return List.of();
        }
    }

    private String resolveJdbcUrl() {
        // The connection is taken from the datasource only to read its URL, and try-with-resources
        // returns it right away.
        try (Connection connection = jdbcTemplate.getDataSource().getConnection()) {
            return connection.getMetaData().getURL();
        } catch (Exception e) {
            log.warn("[DesktopNavigationIndexBootstrap] Cannot inspect datasource URL", e);
            return null;
        }
    }

    /**
     * The token after INDEX is returned, skipping the three tokens of IF NOT EXISTS. For example,
     * "CREATE INDEX IF NOT EXISTS idx_a ON t(x)" gives "idx_a" and "CREATE UNIQUE INDEX idx_b ON
     * t(y)" gives "idx_b". INDEX as the last token is never inspected, and with no match the first
     * 80 characters are used.
     */
    private static String indexName(String statement) {
        String[] parts = statement.split("\\s+");
        for (int i = 0; i < parts.length - 1; i++) {
            if ("INDEX".equalsIgnoreCase(parts[i])) {
                int next = i + 1;
                if (next < parts.length && "IF".equalsIgnoreCase(parts[next])) {
                    next += 3; // IF NOT EXISTS
                }
                if (next < parts.length) {
                    return parts[next];
                }
            }
        }
        return statement.length() > 80 ? statement.substring(0, 80) : statement;
    }
}
