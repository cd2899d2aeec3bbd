/*
 * Serves anonymous access to a shared folder in two forms: a JSON listing of its contents and a
 * streamed ZIP download. Both endpoints run the same gate in the same order. They resolve a live
 * folder, check that it or an ancestor is public and unexpired (telling an expired link apart from
 * a revoked one), and build the required method set from the anonymous permission chain plus the
 * folder's published PIN/OTP. They then check PIN before OTP and only after that hand off to
 * FolderService. The listing reports a failed PIN or OTP as a 200 restricted body, while the ZIP
 * endpoint uses HTTP error statuses. When the optional expiry service is absent, no item counts as
 * expired.
 */
package com.eldanix.controller.pub;

import com.eldanix.linkexpiry.PublicLinkExpiryService;
import com.eldanix.log.LoggingService;
import com.eldanix.model.AccessMethod;
import com.eldanix.model.AccessRight;
import com.eldanix.model.AccessType;
import com.eldanix.model.Folder;
import com.eldanix.model.ParentType;
import com.eldanix.model.Permission;
import com.eldanix.model.WorkspaceItem;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FolderContentsResponse;
import com.eldanix.payload.response.PinThrottleResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.service.AccessManager;
import com.eldanix.service.FolderService;
import com.eldanix.service.PageService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Anonymous (no-auth) endpoints for publicly shared folders.
 *
 * <p>A folder is reachable when it or one of its ancestors is public and not expired. PIN/OTP
 * protection is enforced before any content is returned; a missing code yields a restricted
 * response listing the required methods.
 */
@RestController
@RequiredArgsConstructor
@RequestMapping("/v1/public/folders")
public class PublicFolderController {

    /**
     * Synthetic 0/0 UUID used for anonymous permission lookups.
     */
    private static final UUID ANONYMOUS_USER_ID = new UUID(0L, 0L);

    /**
     * Final fields are injected through the Lombok-generated constructor.
     */
    private final FolderService folderService;
    private final AccessManager accessManager;
    private final EntityManager entityManager;
    private final PageService pageService;
    private final LoggingService loggingService;

    // Optional link-expiry service; null when it isn't available.
    @Autowired(required = false)
    private PublicLinkExpiryService publicLinkExpiry;

    /**
     * Package-private way to replace or clear the optional expiry service; with null, expired() is
     * always false and every rejected folder is reported as revoked.
     */
    void setPublicLinkExpiry(PublicLinkExpiryService publicLinkExpiry) {
        this.publicLinkExpiry = publicLinkExpiry;
    }

    // -----------------------------------------------------------------------
    //  Contents
    // -----------------------------------------------------------------------

    @GetMapping("/{folderId}/contents")
    @Transactional(readOnly = true)
    public ResponseEntity<?> getPublicFolderContents(
            @PathVariable UUID folderId,
            @RequestParam(value = "type", required = false, defaultValue = "all") String filterType,
            @RequestParam(value = "sortBy", required = false, defaultValue = "type") String sortBy,
            @RequestParam(value = "order", required = false, defaultValue = "asc") String order,
            @RequestParam(value = "page", required = false, defaultValue = "1") int page,
            @RequestParam(value = "limit", required = false, defaultValue = "40") int limit,
            @RequestParam(value = "search", required = false) String search,
            @RequestParam(value = "kinds", required = false) String kinds,
            @RequestParam(value = "cursor", required = false) String cursor,
            @RequestParam(value = "withTotal", required = false, defaultValue = "false") boolean withTotal,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam) {

        // Everything, including the IllegalStateException thrown by anonRequiredMethods, ends in
        // the catch below as a logged 500 ERR_INTERNAL.
        try {
            // Empty for a null id, a missing item, a non-folder item or a deleted folder, all
            // reported alike as 404.
            Optional<Folder> folderOpt = resolveFolder(folderId);
            if (folderOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(Map.of("error", "Not found", "code", "ERR_NOT_FOUND"));
            }
            Folder folder = folderOpt.get();

            // Not visible: distinguish an expired link (gone) from a revoked one (forbidden).
            if (!isPublicOrParentPublic(folder)) {
                // Reached only when no item in the chain is both public and unexpired; any expired
                // link in the chain turns the answer into 410 instead of 403.
                if (hasExpiredLink(folder)) {
                    return ResponseEntity.status(HttpStatus.GONE)
                            .body(java.util.Map.of("error", "This link has expired.", "code",
                                    "ERR_LINK_EXPIRED"));
                }
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(java.util.Map.of("error", "Access to this link has been revoked by the owner.",
                                "code", "ERR_ACCESS_REVOKED"));
            }

            // Method-chain gate: the anonymous permission chain widened by the folder's own
            // published PIN/OTP requirement.
            Set<AccessMethod> required =
                    withInheritedProtection(folder, anonRequiredMethods(folder.getId()));

            // PIN is checked first, so a request missing both codes is reported as "PIN Error"
            // with the full method list.
            if (required.contains(AccessMethod.PIN)) {
                if (!pageService.checkInheritedPin(folder, pinParam)) {
                    long retryAfter = pageService.pinThrottleRetryAfterSeconds(folder, pinParam);
                    // A positive wait means the PIN attempts are throttled, giving a 429; zero
                    // falls through to the locked-state body.
                    if (retryAfter > 0) {
                        return PinThrottleResponse.tooManyAttempts(retryAfter);
                    }
                    // Return a restricted response so the page can render a locked state.
                    return ResponseEntity.ok(restrictedResponse(folder, required, "PIN Error"));
                }
            }
            // Unlike the PIN branch, no throttle is consulted here; a failed OTP always yields the
            // restricted body.
            if (required.contains(AccessMethod.OTP)) {
                if (!pageService.checkInheritedOtp(folder, otpParam)) {
                    return ResponseEntity.ok(restrictedResponse(folder, required, "OTP Error"));
                }
            }

            // Filtering, sorting, paging and cursor handling happen in FolderService; the raw
            // request parameters are passed through unchanged.
            FolderContentsResponse contents = folderService.getPublicFolderContents(
                    folder, filterType, sortBy, order, page, limit, search, kinds, cursor, withTotal);
            return ResponseEntity.ok(contents);
        } catch (Exception ex) {
            loggingService.logException(ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Internal error", "ERR_INTERNAL"));
        }
    }

    // -----------------------------------------------------------------------
    //  ZIP download (PIN/OTP-gated like the contents endpoint)
    // -----------------------------------------------------------------------

    @GetMapping("/{folderId}/download/zip")
    @Transactional(readOnly = true)
    public void downloadPublicFolderZip(
            @PathVariable UUID folderId,
            @RequestParam(value = "pin", required = false) String pinParam,
            @RequestParam(value = "otp", required = false) String otpParam,
            HttpServletResponse response) throws IOException {

        // Unlike the contents endpoint, the gate here sits outside any try, so an exception such
        // as a failed anonymous permission lookup propagates out of the method.
        Optional<Folder> folderOpt = resolveFolder(folderId);
        if (folderOpt.isEmpty()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found");
            return;
        }
        Folder folder = folderOpt.get();
        if (!isPublicOrParentPublic(folder)) {
            if (hasExpiredLink(folder)) {
                response.sendError(HttpServletResponse.SC_GONE, "Link expired");
            } else {
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access revoked");
            }
            return;
        }

        // Same gate as getPublicFolderContents: the folder's own published PIN/OTP plus the
        // inherited-chain methods.
        Set<AccessMethod> required = withInheritedProtection(folder, anonRequiredMethods(folder.getId()));
        // Failure statuses here are 429 with Retry-After when throttled, otherwise 401; no
        // restricted body is sent.
        if (required.contains(AccessMethod.PIN) && !pageService.checkInheritedPin(folder, pinParam)) {
            long retryAfter = pageService.pinThrottleRetryAfterSeconds(folder, pinParam);
            if (retryAfter > 0) {
                // Throttled: 429 with a Retry-After header so the client can size its backoff.
                response.setHeader(HttpHeaders.RETRY_AFTER, String.valueOf(retryAfter));
                response.sendError(429,
                        "Too many incorrect code attempts");
                return;
            }
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "PIN required");
            return;
        }
        if (required.contains(AccessMethod.OTP) && !pageService.checkInheritedOtp(folder, otpParam)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "OTP required");
            return;
        }

        // For example, "Q1 Report" becomes "Q1 Report.zip"; URLEncoder form-encodes the space as
        // "+", which the replace turns into "%20", giving "Q1%20Report.zip" for the RFC 5987
        // filename* form.
        String fileName = (folder.getName() == null || folder.getName().isBlank())
                ? "folder.zip" : folder.getName() + ".zip";
        String encoded = URLEncoder
                .encode(fileName, StandardCharsets.UTF_8)
                .replace("+", "%20");
        // Type and disposition must be set before the stream is opened and written, since headers
        // can't change once the response is committed.
        response.setContentType("application/zip");
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                "attachment; filename*=UTF-8''" + encoded);
        // The stream is closed by try-with-resources; a failure mid-stream is only logged because
        // part of the body may already have been sent with a 200 status.
        try (OutputStream out = response.getOutputStream()) {
            folderService.streamPublicFolderZip(folder, out);
        } catch (Exception ex) {
            loggingService.logException(ex);
        }
    }

    // -----------------------------------------------------------------------
    //  Helpers — gate + folder lookup
    // -----------------------------------------------------------------------

    private Optional<Folder> resolveFolder(UUID folderId) {
        if (folderId == null) return Optional.empty();
        Optional<WorkspaceItem> opt = entityManager.findWorkspaceItemById(folderId, ParentType.FOLDER);
        if (opt.isEmpty()) return Optional.empty();
        // An item found under the FOLDER parent type that isn't a Folder instance is treated as
        // not found.
        if (!(opt.get() instanceof Folder folder)) return Optional.empty();
        if (folder.isDeleted()) return Optional.empty();
        return Optional.of(folder);
    }

    /**
     * True when the item itself or one of its ancestors is public and not expired.
     */
    private boolean isPublicOrParentPublic(WorkspaceItem item) {
        // The loop climbs parent links until it finds a public, unexpired ancestor. It stops at a
        // null id or type, ParentType.NONE, a missing parent, or an id already visited, and the
        // visited set keeps a cyclic parent chain from looping forever. For example, a private
        // folder under a private parent under a public grandparent returns true after two lookups.
        if (item.isPublic() && !expired(item)) return true;
        UUID pid = item.getParentId();
        ParentType pt = item.getParentType();
        Set<UUID> visited = new HashSet<>();
        visited.add(item.getId());
        while (pid != null && pt != null && pt != ParentType.NONE && visited.add(pid)) {
            Optional<WorkspaceItem> pOpt = entityManager.findWorkspaceItemById(pid, pt);
            if (pOpt.isEmpty()) break;
            WorkspaceItem p = pOpt.get();
            if (p.isPublic() && !expired(p)) return true;
            pid = p.getParentId();
            pt = p.getParentType();
        }
        return false;
    }

    /** True when the link-expiry service reports the item as expired. */
    private boolean expired(WorkspaceItem item) {
        // With no expiry service, no item is ever expired, so visibility depends on isPublic
        // alone.
        return publicLinkExpiry != null && publicLinkExpiry.isExpired(item.getId());
    }

    /**
     * True when the item or one of its ancestors has an expired link. Used for items
     * {@code isPublicOrParentPublic} rejected, to distinguish "expired" (gone) from "revoked"
     * (forbidden).
     */
    private boolean hasExpiredLink(WorkspaceItem item) {
        // Without the service nothing can be expired, so every rejected folder becomes a 403.
        if (publicLinkExpiry == null) return false;
        if (expired(item)) return true;
        UUID pid = item.getParentId();
        ParentType pt = item.getParentType();
        Set<UUID> visited = new HashSet<>();
        visited.add(item.getId());
        // Same bounded walk as isPublicOrParentPublic, but it checks expiry on every ancestor
        // whether or not that ancestor is public.
        while (pid != null && pt != null && pt != ParentType.NONE && visited.add(pid)) {
            Optional<WorkspaceItem> pOpt = entityManager.findWorkspaceItemById(pid, pt);
            if (pOpt.isEmpty()) break;
            WorkspaceItem p = pOpt.get();
            if (expired(p)) return true;
            pid = p.getParentId();
            pt = p.getParentType();
        }
        return false;
    }

    /**
     * Widen the inheritance-chain methods with the folder's own published PIN/OTP (additive, never
     * weakening).
     */
    private Set<AccessMethod> withInheritedProtection(Folder folder, Set<AccessMethod> required) {
        // Copying matters because anonRequiredMethods may return the immutable Set.of(), which
        // would reject add.
        Set<AccessMethod> widened = new HashSet<>(required);
        if (pageService.requiresPublishedPin(folder)) widened.add(AccessMethod.PIN);
        if (pageService.requiresPublishedOtp(folder)) widened.add(AccessMethod.OTP);
        return widened;
    }

    /**
     * Return the smallest method chain among the PUBLIC permissions granting VIEW to the synthetic
     * anonymous user. Returns an empty set when there is none; throws when the lookup fails.
     */
    private Set<AccessMethod> anonRequiredMethods(UUID itemId) {
        List<Permission> perms;
        try {
            // Permissions are looked up for the all-zero synthetic user id rather than for any
            // real account.
            perms = accessManager.findAllPermissionsForUserExtended(ANONYMOUS_USER_ID, itemId,
                    AccessRight.VIEW);
        } catch (Exception ex) {
            loggingService.logException(ex);
            // If the lookup fails, the chain is unknown, so the request fails rather than being
            // served without its inherited methods.
            throw new IllegalStateException("Anonymous permission lookup failed", ex);
        }
        // Null means no PUBLIC permission has been seen yet, which differs from a PUBLIC
        // permission with an empty chain.
        Set<AccessMethod> required = null;
        for (Permission p : perms) {
            if (p.getAccessType() != AccessType.PUBLIC) continue;
            Set<AccessMethod> methods = new HashSet<>();
            if (p.getMethodChain() != null) {
                for (AccessMethod m : p.getMethodChain()) {
                    // Null entries and NONE are dropped, so a chain of only NONE counts as
                    // requiring nothing.
                    if (m != null && m != AccessMethod.NONE) methods.add(m);
                }
            }
            // Strict less-than keeps the first of equally sized chains. For example, chains {PIN,
            // OTP} then {PIN} leave {PIN}, and a later {OTP} doesn't replace it.
            if (required == null || methods.size() < required.size()) {
                required = methods;
            }
        }
        // With no PUBLIC grant, only the folder's own published PIN/OTP can require a code.
        return required == null ? Set.of() : required;
    }

    private Map<String, Object> restrictedResponse(Folder folder, Set<AccessMethod> methods,
                                                   String reason) {
        // The name is blanked so a locked folder's name isn't disclosed, and the method names are
        // sorted, e.g. ["OTP", "PIN"]. Map.of rejects null values, which holds here because both
        // callers pass a literal reason.
        return Map.of(
                "folderId", folder.getId().toString(),
                "name", "",
                "type", "folder",
                "restricted", true,
                "methodChain", methods.stream().map(Enum::name).sorted().toList(),
                "statusChain", reason);
    }
}
