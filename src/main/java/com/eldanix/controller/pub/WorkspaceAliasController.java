/*
 * Tells a client whether a workspace alias can be taken. The input is normalized once, and that
 * form is used for both checks and echoed in the response. It is checked against a reserved set,
 * then looked up case-insensitively among non-deleted aliases. Failures become JSON error bodies,
 * not exceptions.
 */
package com.eldanix.controller.pub;

import com.eldanix.model.PublicAlias;
import com.eldanix.payload.response.AliasAvailabilityResponse;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.PublicAliasRepository;
import com.eldanix.service.PublicAliasService;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/workspaces/alias")
public class WorkspaceAliasController {

    private final PublicAliasService publicAliasService;
    private final PublicAliasRepository publicAliasRepository;
    /**
     * The reserved set is read from the service once, when the controller is built, and reused for
     * every request.
     */
    private final Set<String> reserved;

    public WorkspaceAliasController(PublicAliasService publicAliasService,
                                    PublicAliasRepository publicAliasRepository) {
        this.publicAliasService = publicAliasService;
        this.publicAliasRepository = publicAliasRepository;
        this.reserved = publicAliasService.reservedAliases();
    }

    // An alias is available when it is not reserved and is unused or already held by the excluded workspace.
    @GetMapping("/check")
    public ResponseEntity<?> check(@RequestParam("alias") String alias,
                                   @RequestParam(value = "excludeWorkspaceId", required = false) UUID excludeWorkspaceId) {
        try {
            // The answer reports this normalized form rather than the raw parameter, so the client
            // sees what would actually be stored.
            String normalized = publicAliasService.normalizeForCheck(alias);

            // A reserved name is reported as unavailable even when the caller's own workspace is
            // excluded.
            if (reserved.contains(normalized)) {
                return ResponseEntity.ok(new AliasAvailabilityResponse(normalized, false));
            }

            // Soft-deleted aliases are not matched, so an alias whose row is deleted reports as
            // available.
            Optional<PublicAlias> existingOpt = publicAliasRepository
                    .findByAliasValueIgnoreCaseAndDeletedFalse(normalized);

            if (existingOpt.isEmpty()) {
                return ResponseEntity.ok(new AliasAvailabilityResponse(normalized, true));
            }

            PublicAlias existing = existingOpt.get();
            // For example, if the alias is held by workspace W and excludeWorkspaceId is W, the
            // answer is true. If the parameter is absent, or the stored alias has no workspace id,
            // any existing match makes it false.
            boolean sameWorkspace = excludeWorkspaceId != null
                    && existing.getWorkspaceId() != null
                    && existing.getWorkspaceId().equals(excludeWorkspaceId);

            return ResponseEntity.ok(new AliasAvailabilityResponse(normalized, sameWorkspace));


        } catch (NoSuchElementException e) {
            // The exception's own message goes to the client with a 404 and ERR_ALIAS_NOT_FOUND.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, e.getMessage(), "ERR_ALIAS_NOT_FOUND"));
        } catch (Exception e) {
            // Every other failure becomes a 500 with a fixed message; the exception text is not
            // returned.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Unexpected error in single public route",
                            "ERR_PUBLIC_INTERNAL"));
        }
    }


}
