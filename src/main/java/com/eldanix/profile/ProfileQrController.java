/*
 * Serves three authenticated endpoints under /v1/profile: fetching the caller's own QR code,
 * rotating it, and resolving a code the caller scanned. The first two load the caller through
 * ProfileService.requireUser and return the map built by ProfileQrService.issue. Resolving passes
 * the scanned text to ProfileQrService.resolve, then builds the profile card through
 * ProfileFederationGateway.view. Each successful response is marked no-store so caches keep
 * neither codes nor resolved cards.
 */
package com.eldanix.profile;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/profile")
@Tag(name = "Profile QR")
public class ProfileQrController {

    private final ProfileQrService qr;
    private final ProfileService profileService;
    private final ProfileFederationGateway federation;

    public ProfileQrController(ProfileQrService qr, ProfileService profileService,
                               ProfileFederationGateway federation) {
        this.qr = qr;
        this.profileService = profileService;
        this.federation = federation;
    }

    @GetMapping("/me/qr")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Свой QR-код профиля")
    public ResponseEntity<Object> mine(@CurrentUser UserPrincipal currentUser) {
        // The user is loaded before any QR work, so issue only ever receives the result of
        // requireUser.
        var user = profileService.requireUser(currentUser.getId());
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(qr.issue(user).asMap());
    }

    @PostMapping("/me/qr/rotate")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Отозвать все ранее выданные коды и выдать новый")
    public ResponseEntity<Object> rotate(@CurrentUser UserPrincipal currentUser) {
        var user = profileService.requireUser(currentUser.getId());
        // rotate runs before issue, so the code returned is created after the earlier ones are
        // revoked.
        qr.rotate(user);
        // Copying into a new LinkedHashMap lets revokedPrevious be added without writing to the
        // map asMap returned; the new key lands after the issued fields.
        var body = new java.util.LinkedHashMap<String, Object>(qr.issue(user).asMap());
        body.put("revokedPrevious", true);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }

    /**
     * Resolve a scanned code into a profile view. Resolving performs no action.
     *
     * The scanned code is read from {@code "payload"}, or from {@code "token"}
     * when {@code "payload"} is absent. Only authenticated users may resolve.
     */
    @PostMapping("/qr/resolve")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Разобрать отсканированный код: карточка и доступные действия, без действий")
    public ResponseEntity<Object> resolve(@CurrentUser UserPrincipal currentUser,
                                          @RequestBody Map<String, Object> body) {
        // payload is preferred; a payload key whose JSON value is null falls back to token just as
        // if it were missing.
        Object raw = body == null ? null : body.get("payload");
        if (raw == null) {
            raw = body == null ? null : body.get("token");
        }
        // A null body, or one with neither key, ends here with QR_INVALID.
        if (raw == null) {
            throw new ProfileException(ProfileErrorCode.QR_INVALID, "нужен payload отсканированного кода");
        }
        // String.valueOf accepts any JSON value, so a number such as 42 reaches resolve as the
        // text "42".
        var scanned = qr.resolve(String.valueOf(raw));

        // Remote codes are re-addressed to the host they were scanned from.
        ProfileRef ref = scanned.local()
            ? scanned.ref()
            : new ProfileRef(scanned.ref().kind(), scanned.ref().userId(),
                             scanned.ref().username(), scanned.host());

        // For a remote code the ref keeps kind, userId and username but takes its last argument
        // from scanned.host(); the caller's id goes along with it.
        ProfileDto dto = federation.view(currentUser.getId(), ref);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("profile", dto.asMap());
        // Echoes the scan result so the client can tell a profile on this host from a remote one.
        out.put("local", scanned.local());
        // Nothing has been started; the client must act separately.
        out.put("actionRequired", true);
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(out);
    }
}
