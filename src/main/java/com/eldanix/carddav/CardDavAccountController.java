/*
 * Serves the signed-in user's CardDAV device passwords: listing, issuing, renaming and revoking
 * them, with each handler passing the current user's id to CardDavAccountService so every lookup
 * stays within that owner's accounts. Entities leave only as AccountResponse, which carries no
 * token hash. Issuing is the longest path: the service saves the account and yields the plaintext
 * token, then the handler resolves a server URL, optionally obtains an Apple setup link from
 * CardDavSetupService, renders a QR code and returns the password in the only response that ever
 * contains it.
 */
package com.eldanix.carddav;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Lets a signed-in owner manage the device passwords that authenticate external
 * CardDAV clients. The plaintext password is returned only on creation.
 */
@RestController
@RequestMapping("/v1/me/carddav/accounts")
@RequiredArgsConstructor
@Tag(name = "CardDAV", description = "Device passwords for the contacts address book")
public class CardDavAccountController {

    private final CardDavAccountService accountService;
    private final CardDavSetupService setupService;

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "List the devices connected to my address book")
    public ResponseEntity<List<AccountResponse>> list(@CurrentUser UserPrincipal currentUser) {
        // The service returns every account of the user, newest first, revoked ones included; the
        // active flag tells them apart.
        return ResponseEntity.ok(accountService.list(currentUser.getId())
            .stream().map(AccountResponse::of).toList());
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Issue a device password; the password is returned once and never again")
    public ResponseEntity<IssuedResponse> create(
            @RequestBody(required = false) CreateRequest request,
            HttpServletRequest httpRequest,
            @CurrentUser UserPrincipal currentUser) {
        // The body is optional, so an empty POST still issues a password, with a null label.
        String label = request == null ? null : request.deviceLabel();
        CardDavAccountService.IssuedAccount issued = accountService.issue(currentUser.getId(), label);

        // A server URL supplied by the client wins; otherwise it is derived from the request.
        String requested = request == null ? null : request.serverUrl();
        // A blank value counts as absent, so a serverUrl of "  " falls back to the request-derived
        // URL, while a non-blank value is used trimmed.
        String serverUrl = requested == null || requested.isBlank()
            ? CardDavPublicUrl.of(httpRequest)
            : requested.trim();
        // The comparison ignores case, so "Apple" or "APPLE" qualify; null or any other platform
        // gets the credentials QR.
        boolean apple = request != null && "apple".equalsIgnoreCase(request.platform());

        // Apple platforms get a profile setup link; the QR then encodes that link
        // instead of the raw credentials.
        String setupUrl = apple ? setupService.issueProfileLink(currentUser.getId(), issued.account().getId(), serverUrl, currentUser.getEmail(), issued.token(), serverUrl) : null;

        // Two QR forms exist: for Apple it encodes only the setup link, otherwise it embeds the
        // product name, server URL, email and plaintext token together.
        String qr = setupUrl != null ? CardDavQrCode.pngBase64(setupUrl) : CardDavQrCode.pngBase64(setupService.productName(), serverUrl, currentUser.getEmail(), issued.token());
        return ResponseEntity.status(HttpStatus.CREATED)
            .body(new IssuedResponse(AccountResponse.of(issued.account()), issued.token(), serverUrl, qr, setupUrl));
    }

    @PatchMapping("/{accountId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Rename a connected device")
    public ResponseEntity<AccountResponse> rename(
            @PathVariable UUID accountId,
            @RequestBody RenameRequest request,
            @CurrentUser UserPrincipal currentUser) {
        // An unknown id, another user's account or a revoked account all come back empty from the
        // service and end in the same 404.
        return accountService.rename(currentUser.getId(), accountId, request.deviceLabel())
            .map(account -> ResponseEntity.ok(AccountResponse.of(account)))
            .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Device not found"));
    }

    @DeleteMapping("/{accountId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Revoke a device password")
    public ResponseEntity<Void> revoke(
            @PathVariable UUID accountId,
            @CurrentUser UserPrincipal currentUser) {
        // The service only revokes active accounts, so revoking the same device twice gives 404
        // the second time.
        if (!accountService.revoke(currentUser.getId(), accountId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Device not found");
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * All three fields may be null; platform only matters when it equals "apple" ignoring case.
     */
    public record CreateRequest(String deviceLabel, String serverUrl, String platform) {}

    /**
     * A null or blank label clears the stored label, because the service trims it to null.
     */
    public record RenameRequest(String deviceLabel) {}

    public record AccountResponse(
        UUID id,
        String deviceLabel,
        Date createdAt,
        Date lastUsedAt,
        boolean active
    ) {
        /**
         * Copies only display fields; the token hash and owner id are not exposed.
         */
        static AccountResponse of(CardDavAccount account) {
            return new AccountResponse(account.getId(), account.getDeviceLabel(),
                account.getCreatedAt(), account.getLastUsedAt(), account.isActive());
        }
    }

    /**
     * The account plus the one-time password, the resolved {@code serverUrl} and the
     * setup QR as base64 PNG. The password is shown only here and never stored in plaintext.
     */
    public record IssuedResponse(
        AccountResponse account,
        String password,
        String serverUrl,
        String qrBase64,
        /**
         * Setup link for Apple platforms, or null.
         */
        String setupUrl
    ) {}
}
