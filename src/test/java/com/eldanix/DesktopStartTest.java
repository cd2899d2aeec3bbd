/*
 * Boots the whole application through its main method on a random port with the desktop profile.
 * It then checks over plain HTTP that the application answers and that its SQLite database file
 * was written into a fresh temp directory. The directory reaches the application as a system
 * property set in a static block, which runs when the class loads and so before Spring reads its
 * configuration.
 */
package com.eldanix;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.UseMainMethod;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/** Starts the program through its main method with profile "desktop" on SQLite files in a temp dir. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, useMainMethod = UseMainMethod.ALWAYS,
        properties = "app.jwtSecret=ZGVzh5ApkS65KTY2HECrX5IhvI0px1KpeA1xOI0kWPffOFQnuMJsrDUhxP7reO4jq92dcB0tLVPnRZV5Gva5")
@ActiveProfiles("desktop")
class DesktopStartTest {

    static final Path DATA_DIR;

    static {
        try {
            // A new directory per run, so the database file checked below cannot be left over from
            // an earlier run.
            DATA_DIR = Files.createTempDirectory("layers-desktop-test");
        } catch (java.io.IOException e) {
            // A checked exception cannot leave a static initializer, so it is wrapped; the class
            // then fails to load.
            throw new IllegalStateException(e);
        }
        System.setProperty("layers.desktop.data-dir", DATA_DIR.toString());
    }

    @AfterAll
    static void clearDataDir() {
        // Removes the property so later test classes in the same JVM do not pick up this
        // directory.
        System.clearProperty("layers.desktop.data-dir");
    }

    @LocalServerPort
    int port;

    @Test
    void answersOverHttpOnSqlite() throws Exception {
        // A fresh JDK client that sends no credentials, so /health has to answer without a token.
        HttpResponse<String> health = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/health")).build(),
                HttpResponse.BodyHandlers.ofString());

        assertThat(health.statusCode()).isEqualTo(200);
        // A non-empty db/layers-local.db under the data directory shows the desktop profile placed
        // its SQLite file there.
        assertThat(DATA_DIR.resolve("db/layers-local.db")).isNotEmptyFile();
    }
}
