/*
 * Handles the desktop capabilities request by asking the capabilities service about the optional
 * serverUrl and wrapping its two editor entries, plus a fixed office entry, into one JSON object
 * that is always answered with 200.
 */
package com.eldanix.desktop.editor;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Desktop-edition editor capabilities. {@code GET /v1/capabilities} returns
 * {@code { office: { installed, url }, fastdoc: { enabled, url }, fastsheet: { enabled, url } }}; the
 * {@code office} branch is always reported as not installed on desktop.
 */
@Profile("desktop")
@RestController
@RequestMapping("/v1/capabilities")
@RequiredArgsConstructor
public class DesktopEditorCapabilitiesController {

    private final DesktopEditorCapabilitiesService capabilitiesService;

    @GetMapping
    public ResponseEntity<Map<String, Object>> capabilities(
            @RequestParam(value = "serverUrl", required = false) String serverUrl) {
        // A null or blank serverUrl lets the resolver pick the first authenticated server; an
        // unknown serverUrl reports both editors disabled unless configured overrides enable them.
        DesktopEditorCapabilitiesService.EditorCapabilities caps = capabilitiesService.capabilities(serverUrl);
        Map<String, Object> office = new LinkedHashMap<>();
        office.put("installed", false);
        office.put("url", "/office");
        // LinkedHashMap keeps insertion order, so the JSON lists office, fastdoc, then fastsheet.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("office", office);
        body.put("fastdoc", caps.fastdoc().asMap());
        body.put("fastsheet", caps.fastsheet().asMap());
        return ResponseEntity.ok(body);
    }
}
