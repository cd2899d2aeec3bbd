/*
 * REST endpoints that let the signed-in user list their stored conflicts and settle one by keeping
 * the device version (apply) or the server version (dismiss). Every call hands the caller's id
 * from the security principal to CardDavCardService along with any conflict id. The service holds
 * the logic; the controller only maps results to HTTP responses.
 */
package com.eldanix.carddav;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/me/carddav/conflicts")
@Tag(name = "CardDAV", description = "Device edits that lost to a newer server version")
@RequiredArgsConstructor
public class CardDavConflictController {

    private final CardDavCardService cardService;

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Edits from a device that were rejected as out of date")
    public ResponseEntity<List<ConflictResponse>> list(@CurrentUser UserPrincipal currentUser) {
        // Each entity the service returns is turned into the slimmer response record before being
        // sent.
        return ResponseEntity.ok(cardService.conflicts(currentUser.getId()).stream()
                .map(ConflictResponse::of)
                .toList());
    }

    @PostMapping("/{conflictId}/apply")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Keep the version that came from the device")
    public ResponseEntity<Void> apply(@PathVariable UUID conflictId,
            @CurrentUser UserPrincipal currentUser) {
        // The service gets both the caller's id and the conflict id; a false return becomes 404
        // Not Found instead of 204 No Content.
        if (!cardService.applyConflict(currentUser.getId(), conflictId)) {
            throw new org.springframework.web.server.ResponseStatusException(
                    org.springframework.http.HttpStatus.NOT_FOUND, "Conflict not found");
        }
        return ResponseEntity.noContent().build();
    }

    @DeleteMapping("/{conflictId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Keep the server version and dismiss the conflict")
    public ResponseEntity<Void> dismiss(@PathVariable UUID conflictId,
            @CurrentUser UserPrincipal currentUser) {
        // Same contract as apply: false from the service is reported as 404, and true gives 204
        // with an empty body.
        if (!cardService.resolveConflict(currentUser.getId(), conflictId)) {
            throw new org.springframework.web.server.ResponseStatusException(
                    org.springframework.http.HttpStatus.NOT_FOUND, "Conflict not found");
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * Only the id, contact, vCard text and creation time reach the client; owner, uid, etags and
     * resolvedAt stay server-side.
     */
    public record ConflictResponse(UUID id, UUID contactId, String vcard, Date createdAt) {

        static ConflictResponse of(CardDavConflict conflict) {
            return new ConflictResponse(conflict.getId(), conflict.getContactId(),
                    conflict.getVcard(), conflict.getCreatedAt());
        }
    }
}
