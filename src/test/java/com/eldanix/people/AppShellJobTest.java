/*
 * Checks how the server answers browsers and public files. Page routes get the single-page app
 * shell, some paths get search-engine markup, and configuration scripts are served. API paths and
 * missing files are not covered by the shell, and branding files come from file storage. browser
 * sends an HTML Accept header so each request looks like a page load.
 */
package com.eldanix.people;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;

class AppShellJobTest extends ServerJobTest {

    private HttpResponse<String> browser(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(url(path)))
                .header("Accept", "text/html,application/xhtml+xml").build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void browserGetsShellEnvConfigAndSeoPages() throws Exception {
        // An arbitrary route still returns 200 with the app's root element.
        HttpResponse<String> route = browser("/some/spa/route");
        assertEquals(200, route.statusCode());
        assertTrue(route.body().contains("<div id=\"root\">"), route.body());
        // /register carries a canonical link, while /i/abc is marked noindex.
        assertTrue(browser("/register").body().contains("rel=\"canonical\""));
        assertTrue(browser("/i/abc").body().contains("noindex"));
        HttpResponse<String> env = call("GET", "/envConfig.js", null, null);
        assertEquals(200, env.statusCode());
        assertTrue(env.body().startsWith("window.envConfig = {"), env.body());
        assertTrue(json(call("GET", "/v1/instance-config", null, null)).has("appName"));
        String t = signUp("Shell");
        // An undefined flag evaluates with reason not_defined.
        assertEquals("not_defined", json(call("GET", "/v1/feature-flags/evaluate/new-editor", t, null)).path("reason").asText());
        int notes = call("GET", "/v1/release-notes", t, null).statusCode();
        // With no notes the endpoint may answer 204 instead of 200.
        assertTrue(notes == 200 || notes == 204);
    }

    @Test
    void shellKeepsServerPathsAndFilesOutAndServesBranding() throws Exception {
        // Even with an HTML Accept header, an unmatched /v1 path gives 401 rather than the shell.
        // A missing script is at least a 4xx.
        assertEquals(401, browser("/v1/nothing-here").statusCode());
        assertTrue(browser("/missing.js").statusCode() >= 400);
        // The logo is written under file.storage.location in the godmode folder, then served byte
        // for byte with the SVG content type.
        Path dir = Path.of(System.getProperty("file.storage.location"), "godmode");
        Files.createDirectories(dir);
        byte[] logo = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes();
        Files.write(dir.resolve("logo.svg"), logo);
        HttpResponse<byte[]> r = HTTP.send(HttpRequest.newBuilder(URI.create(url("/v1/public/branding/logo.svg"))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        assertEquals("image/svg+xml", r.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(logo, r.body());
        // A branding file that was never written gives 404.
        assertEquals(404, call("GET", "/v1/public/branding/none.png", null, null).statusCode());
    }
}
