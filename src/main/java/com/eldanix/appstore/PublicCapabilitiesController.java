/*
 * Reports which server features are configured, from properties read once at construction and from
 * format constants in the preview and external-room classes. The constructor normalises the editor
 * URLs and reduces the preview URL to a flag. capabilities() then builds one small map per
 * feature, each with an "enabled" boolean and either a URL or a format list. The bean exists only
 * under the "server" profile.
 */
package com.eldanix.appstore;

import com.eldanix.externalroom.ExternalRoomService;
import com.eldanix.preview.DocumentPreviewClient;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Список возможностей сервера: какие редакторы FastDoc/FastSheet/FastSlide
 * настроены, какие форматы доступны для предпросмотра и внешней комнаты,
 * включена ли отправка ссылок.
 *
 * <p>Значения — только булево состояние, URL редакторов и списки форматов.
 */
@Profile("server")
@RestController
@RequestMapping("/v1/capabilities")
public class PublicCapabilitiesController {

    private final String fastdocUrl;
    private final String fastsheetUrl;
    private final String fastslideUrl;
    private final boolean previewEnabled;
    private final boolean externalRoomEnabled;

    public PublicCapabilitiesController(
            @Value("${layers.fastdoc.url:}") String fastdocUrl,
            @Value("${layers.fastsheet.url:}") String fastsheetUrl,
            @Value("${layers.fastslide.url:}") String fastslideUrl,
            @Value("${layers.preview.url:}") String previewUrl,
            @Value("${layers.external-room.enabled:true}") boolean externalRoomEnabled) {
        this.externalRoomEnabled = externalRoomEnabled;
        // Only whether a preview URL is set is kept; the URL itself is never returned. For
        // example, "" or "   " gives false.
        this.previewEnabled = previewUrl != null && !previewUrl.isBlank();
        // Trimming lets the blank check in capabilities() treat a whitespace-only value as unset:
        // "  " becomes "" and is reported with enabled false.
        this.fastdocUrl = fastdocUrl == null ? "" : fastdocUrl.trim();
        this.fastsheetUrl = fastsheetUrl == null ? "" : fastsheetUrl.trim();
        this.fastslideUrl = fastslideUrl == null ? "" : fastslideUrl.trim();
    }

    /**
     * Field injection runs after the constructor, so Spring's value replaces this initializer.
     */
    @Value("${layers.send-link.enabled:true}")
    private boolean sendLinkEnabled = true;

    @GetMapping
    public ResponseEntity<?> capabilities() {
        Map<String, Object> fastdoc = Map.of(
                "enabled", !fastdocUrl.isBlank(),
                "url", fastdocUrl);
        Map<String, Object> fastsheet = Map.of(
                "enabled", !fastsheetUrl.isBlank(),
                "url", fastsheetUrl);
        Map<String, Object> fastslide = Map.of(
                "enabled", !fastslideUrl.isBlank(),
                "url", fastslideUrl);
        Map<String, Object> preview = Map.of(
                "enabled", previewEnabled,
                "formats", previewEnabled ? DocumentPreviewClient.SUPPORTED_EXTENSIONS.stream().sorted().toList() : List.of());
        Map<String, Object> externalRoom = Map.of(
                "enabled", externalRoomEnabled,
                "formats", externalRoomEnabled ? ExternalRoomService.SUPPORTED_EXTENSIONS : List.of());
        Map<String, Object> sendLink = Map.of("enabled", sendLinkEnabled);
        // Map.of keeps no key order, so the order of JSON fields is not fixed.
        return ResponseEntity.ok(Map.of(
                "fastdoc", fastdoc,
                "fastsheet", fastsheet,
                "fastslide", fastslide,
                "preview", preview,
                "externalRoom", externalRoom,
                "sendLink", sendLink));
    }
}
