/*
 * Answers link-preview requests with metadata about a site path, as JSON or as rendered HTML. The
 * path comes from the X-Original-URI header, else the uri query parameter, else this request's own
 * URI. It is resolved by UnfurlService together with the forwarded scheme and host. Every response
 * forbids caching, and its robots header follows the metadata's index flag.
 */
package com.eldanix.controller.pub;

import com.eldanix.service.unfurl.UnfurlService;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/public")
@RequiredArgsConstructor
public class PublicUnfurlController {

    private final UnfurlService unfurlService;

    @GetMapping("/unfurl")
    public ResponseEntity<?> unfurl(
            @RequestHeader(value = "X-Original-URI", required = false) String originalUri,
            @RequestHeader(value = "X-Forwarded-Proto", required = false) String forwardedProto,
            @RequestHeader(value = "X-Forwarded-Host", required = false) String forwardedHost,
            @RequestParam(value = "uri", required = false) String uriParam,
            @RequestParam(value = "format", required = false, defaultValue = "html") String format,
            HttpServletRequest request) {

        // A blank X-Original-URI falls through to the next source, but a blank uri parameter is
        // passed on as-is rather than replaced by the request URI.
        String effectiveUri = originalUri != null && !originalUri.isBlank()
                ? originalUri
                : (uriParam != null ? uriParam : request.getRequestURI());

        UnfurlService.UnfurlMeta meta =
                unfurlService.resolve(effectiveUri, forwardedProto, forwardedHost);

        HttpHeaders headers = new HttpHeaders();
        // Any format other than "json", compared case-insensitively, produces HTML, including
        // unknown values.
        boolean json = "json".equalsIgnoreCase(format);

        headers.setContentType(json
                ? MediaType.APPLICATION_JSON
                : new MediaType(MediaType.TEXT_HTML, StandardCharsets.UTF_8));

        headers.setCacheControl(CacheControl.noStore().mustRevalidate());
        headers.add(HttpHeaders.PRAGMA, "no-cache");
        headers.add(HttpHeaders.EXPIRES, "0");
        headers.add("X-Robots-Tag", meta.index() ? "index,follow" : "noindex,nofollow");

        // In JSON mode the metadata object itself is serialized by Spring's converters; otherwise
        // the body is the service's rendered HTML.
        return ResponseEntity.ok()
                .headers(headers)
                .body(json ? meta : unfurlService.renderHtml(meta));
    }
}
