package com.eldanix.channels;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public channel preview endpoints. No authentication; every response is marked
 * noindex for crawlers.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v1/public/channels")
@Tag(name = "Channels", description = "Public channel preview")
public class PublicChannelController {

    private final ChannelService service;
    private final ChannelPublicPosts publicPosts;
    @Autowired
    private ChannelPostViews views;
    @Autowired
    private ChannelInstallLinks installLinks;

    public PublicChannelController(ChannelService service, ChannelPublicPosts publicPosts) {
        this.service = service;
        this.publicPosts = publicPosts;
    }

    /** Batch view count for public-preview posts. */
    @PostMapping("/{handle}/posts/views")
    @Operation(summary = "Record visible public-preview posts in one batch")
    public ResponseEntity<Object> views(@PathVariable String handle, @RequestBody Map<String, Object> body,
                                        HttpServletRequest request) {
        // sessionId is optional: a missing or non-string value is passed as null.
        return noindex(views.record(handle, body.get("postIds"), null,
                body.get("sessionId") instanceof String value ? value : null, true, request));
    }

    /** Channel page opened. */
    @PostMapping("/{handle}/page-view")
    @Operation(summary = "Channel page opened (channel.page_view for the media core)")
    public ResponseEntity<Object> pageView(@PathVariable String handle,
            @RequestBody(required = false) Map<String, Object> body,
            HttpServletRequest request) {
        // The body is optional and may be null; it is passed on unchanged.
        return noindex(installLinks.pageViewed(handle, body, request));
    }

    /** Deferred link: a code for the store (Play referrer or the iOS bridge page). */
    @PostMapping("/{handle}/install")
    @Operation(summary = "Deferred link: a code for the store (Play referrer or the iOS bridge page)")
    public ResponseEntity<Object> install(@PathVariable String handle,
            @RequestBody(required = false) Map<String, Object> body,
            HttpServletRequest request) {
        return noindex(installLinks.issue(handle, body, request));
    }

    /** First launch: which channel a fresh install opens (store code or iOS fingerprint match). */
    @PostMapping("/install/resolve")
    @Operation(summary = "First app launch: which channel to open — by store code or iOS fingerprint")
    public ResponseEntity<Object> resolveInstall(@RequestBody(required = false) Map<String, Object> body,
            HttpServletRequest request) {
        // There is no handle here: installLinks works out the channel from the body and the
        // request.
        return noindex(installLinks.resolve(body, request));
    }

    @GetMapping
    @Operation(summary = "Public channels by country, language and kind")
    public ResponseEntity<Object> list(@RequestParam(required = false) String country,
                                       @RequestParam(required = false) String lang,
                                       @RequestParam(required = false) String kind) {
        // Every filter is optional; an absent one is passed as null.
        return noindex(service.publicList(country, lang, kind));
    }

    @GetMapping("/{handle}")
    @Operation(summary = "Public channel preview: header and the latest 20 posts")
    public ResponseEntity<Object> channel(@PathVariable String handle) {
        return noindex(service.publicChannel(handle));
    }

    /**
     * The site-generator contract: public posts (index/canonical) of a channel, newest first.
     */
    @GetMapping("/{handle}/posts")
    @Operation(summary = "Public posts (index/canonical) for the site generator, newest first")
    public ResponseEntity<Object> posts(@PathVariable String handle,
            @RequestParam(required = false) String cursor) {
        // The cursor is optional and passed as null when absent.
        return noindex(publicPosts.list(handle, cursor));
    }

    /** One public post: card, action, safe page HTML and its search mode. */
    @GetMapping("/{handle}/posts/{id}")
    @Operation(summary = "One public post: card, action, safe page HTML and its search mode")
    public ResponseEntity<Object> post(@PathVariable String handle, @PathVariable UUID id) {
        // An id that is not a UUID is rejected by Spring with 400 before this method runs.
        return noindex(publicPosts.post(handle, id));
    }

    /** Copies the response and tells crawlers not to index it or follow its links. */
    static ResponseEntity<Object> noindex(ResponseEntity<Object> r) {
        // Only the status and body carry over into the new response, with X-Robots-Tag added on
        // top.
        return ResponseEntity.status(r.getStatusCode())
                .header("X-Robots-Tag", "noindex, nofollow")
                .body(r.getBody());
    }
}
