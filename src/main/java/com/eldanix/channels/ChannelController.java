/*
 * Maps the /v1/channels REST endpoints for branding, post views, channel creation and create
 * access, joining, drafts, post search mode, reports, activity events and saving posts to Drive.
 * Every handler requires an authenticated caller. Each one forwards to ChannelBranding,
 * ChannelService, ChannelSaveService or ChannelPostViews and returns that ResponseEntity
 * unchanged. The handlers do no role checks of their own. Their only shaping is swapping a null
 * body for an empty map on some routes and resolving the client IP for join.
 */
package com.eldanix.channels;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The bean exists only outside the desktop profile, the same condition as ChannelBranding, which
 * it depends on.
 */
@Profile("!desktop") @RestController @RequestMapping("/v1/channels")
@Tag(name = "Channels", description = "Broadcast channels: create, subscribe, drafts, publish")
public class ChannelController {

    private final ChannelService service;
    private final ChannelSaveService saves;
    /**
     * Handles the four branding routes; ChannelBranding itself enforces the OWNER/ADMIN rule
     * through isAuthor.
     */
    private final ChannelBranding branding;

    public ChannelController(ChannelService service, ChannelSaveService saves,
                             ChannelBranding branding) {
        this.service = service;
        this.saves = saves;
        this.branding = branding;
    }

    /** The storefront look — for the channel OWNER/ADMIN only. */
    @GetMapping("/{handle}/branding")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Storefront look of the channel page (channel OWNER or ADMIN)")
    public ResponseEntity<Object> branding(@PathVariable String handle,
                                           @CurrentUser UserPrincipal me) {
        // The handle is passed through raw; ChannelBranding trims and lower-cases it.
        return branding.get(handle, me);
    }

    @PatchMapping("/{handle}/branding")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Edit the storefront look: tagline, subtitle, promises, heroPosition (OWNER/ADMIN)",
            description = "Only the sent keys change; null or \"\" clears a field. promises: up to 4 of "
                    + "{icon?, title, text}, icon from a fixed set. Empty fields fall back to the web preset.")
    public ResponseEntity<Object> patchBranding(@PathVariable String handle,
                                                @RequestBody Map<String, Object> body,
                                                @CurrentUser UserPrincipal me) {
        // An empty map is a valid patch: nothing changes, the channel is saved as it is, and the
        // current view comes back.
        return branding.patch(handle, body != null ? body : Map.of(), me);
    }

    @PostMapping(value = "/{handle}/branding/hero", consumes = "multipart/form-data")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Upload or replace the storefront hero image (channel OWNER or ADMIN)",
            description = "Image ≥ 640 px wide, ≤ 10 MB. Stored like a group avatar (PUBLIC VIEW) "
                    + "with 2048 and 1024 px wide copies; framing is heroPosition. "
                    + "variant=mobile: optional separate portrait frame for phones (≥ 360 px wide).")
    public ResponseEntity<Object> uploadHero(@PathVariable String handle,
                                             @RequestParam("file") MultipartFile file,
                                             @RequestParam(value = "variant", required = false) String variant,
                                             @CurrentUser UserPrincipal me) {
        // The file part is required, so Spring rejects a request without it before this call. A
        // missing variant reaches uploadHero as null and means the wide hero.
        return branding.uploadHero(handle, file, variant, me);
    }

    @DeleteMapping("/{handle}/branding/hero")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove the storefront hero image, or only its phone frame with variant=mobile")
    public ResponseEntity<Object> removeHero(@PathVariable String handle,
                                             @RequestParam(value = "variant", required = false) String variant,
                                             @CurrentUser UserPrincipal me) {
        // Without variant=mobile, the whole hero is cleared.
        return branding.removeHero(handle, variant, me);
    }

    /**
     * Field-injected rather than passed to the constructor, so it is set only after construction.
     */
    @Autowired
    private ChannelPostViews views;

    @PostMapping("/{handle}/posts/views")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Record visible channel posts in one batch")
    public ResponseEntity<Object> views(@PathVariable String handle, @RequestBody Map<String, Object> body,
                                        @CurrentUser UserPrincipal me, HttpServletRequest request) {
        // With the default required @RequestBody, Spring rejects a missing body, so body is not
        // null here. postIds is passed on unparsed for ChannelPostViews to validate.
        return views.record(handle, body.get("postIds"), me.getId(), null, false, request);
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create a channel (channel service author; workspace admins when the flag is on)")
    public ResponseEntity<Object> create(@RequestBody Map<String, Object> body, @CurrentUser UserPrincipal me) {
        // A null body is swapped for an empty map, so the service always receives a map.
        return service.create(body != null ? body : Map.of(), me);
    }

    @GetMapping("/create-access")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "May the caller create a channel in this workspace",
            description = "`enabled` — flag talks.channels.create.enabled (off by default); "
                    + "`allowed` — the flag and a workspace owner/admin role (or the channel service author).")
    public ResponseEntity<Object> createAccess(@RequestParam(value = "workspaceId", required = false) UUID workspaceId,
                                               @CurrentUser UserPrincipal me) {
        // workspaceId is optional and reaches the service as null when absent.
        return service.createAccess(workspaceId, me);
    }

    @PostMapping("/{handle}/join")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Subscribe to a channel")
    public ResponseEntity<Object> join(@PathVariable String handle,
                                       @RequestBody(required = false) Map<String, Object> body,
                                       @CurrentUser UserPrincipal me, HttpServletRequest request) {
        // The client IP comes from ClientIpResolver on the raw request, and the optional body may
        // arrive as null.
        return service.join(handle, body, me, ClientIpResolver.resolve(request));
    }

    @PostMapping("/{handle}/drafts")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Add a draft post (media core or channel author)")
    public ResponseEntity<Object> addDraft(@PathVariable String handle,
                                           @RequestBody Map<String, Object> body,
                                           @CurrentUser UserPrincipal me) {
        // Like create, a null body becomes an empty map before delegation.
        return service.addDraft(handle, body != null ? body : Map.of(), me);
    }

    @GetMapping("/{handle}/drafts")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Pending drafts (channel OWNER or ADMIN)")
    public ResponseEntity<Object> drafts(@PathVariable String handle, @CurrentUser UserPrincipal me) {
        // Lists the pending drafts; the OWNER/ADMIN limit is applied by the service, not here.
        return service.listDrafts(handle, me);
    }

    @PostMapping("/{handle}/drafts/{id}/publish")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Publish a draft — a person's button, or the calendar's service author")
    public ResponseEntity<Object> publish(@PathVariable String handle, @PathVariable UUID id,
                                          @CurrentUser UserPrincipal me) {
        // The draft id is parsed as a UUID by Spring; a malformed id fails binding before this
        // call.
        return service.publish(handle, id, me);
    }

    @PostMapping("/{handle}/drafts/publish-batch")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Approve several drafts at once (channel OWNER or ADMIN)")
    public ResponseEntity<Object> publishBatch(@PathVariable String handle,
                                               @RequestBody Map<String, Object> body,
                                               @CurrentUser UserPrincipal me) {
        // The set of drafts to approve is read from the body by the service.
        return service.publishBatch(handle, body != null ? body : Map.of(), me);
    }

    @PatchMapping("/{handle}/drafts/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Edit a pending draft: text and/or page (channel OWNER or ADMIN)")
    public ResponseEntity<Object> editDraft(@PathVariable String handle, @PathVariable UUID id,
                                            @RequestBody Map<String, Object> body,
                                            @CurrentUser UserPrincipal me) {
        // Both the handle and the draft id go to the service; a null body becomes an empty map.
        return service.editDraft(handle, id, body != null ? body : Map.of(), me);
    }

    @DeleteMapping("/{handle}/drafts/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reject a draft")
    public ResponseEntity<Object> reject(@PathVariable String handle, @PathVariable UUID id,
                                         @CurrentUser UserPrincipal me) {
        // Rejecting a draft is a DELETE on that draft's path.
        return service.rejectDraft(handle, id, me);
    }

    @PatchMapping("/{handle}/posts/{id}/seo")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Change a published post's search mode (channel service author)")
    public ResponseEntity<Object> updateSeo(@PathVariable String handle, @PathVariable UUID id,
                                            @RequestBody Map<String, Object> body,
                                            @CurrentUser UserPrincipal me) {
        // The requested search mode is carried in the body and read by the service.
        return service.updatePostSeo(handle, id, body != null ? body : Map.of(), me);
    }

    @PostMapping("/{handle}/posts/{id}/report")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Report a channel post (subscriber)")
    public ResponseEntity<Object> report(@PathVariable String handle, @PathVariable UUID id,
                                         @RequestBody(required = false) Map<String, Object> body,
                                         @CurrentUser UserPrincipal me) {
        // The body is optional and, unlike most routes, is passed on as null rather than an empty
        // map.
        return service.report(handle, id, body, me);
    }

    @PostMapping("/{handle}/posts/{id}/events")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Post opened / action clicked / action done (app and web)")
    public ResponseEntity<Object> activity(@PathVariable String handle, @PathVariable UUID id,
                                           @RequestBody Map<String, Object> body,
                                           @CurrentUser UserPrincipal me) {
        // The body is required by Spring and is passed on unchanged.
        return service.activity(handle, id, body, me);
    }

    @PostMapping("/{handle}/posts/{id}/save")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Save the post to my Drive: its page and its document")
    public ResponseEntity<Object> save(@PathVariable String handle, @PathVariable UUID id,
                                       @CurrentUser UserPrincipal me) {
        // Goes to ChannelSaveService instead of ChannelService.
        return saves.save(handle, id, me);
    }
}
