/*
 * Exposes the desktop Sign in with Apple endpoints under /auth/apple/desktop, active only with the
 * server profile, and hands each request unchanged to DesktopAppleOAuthService. The browser flow
 * starts at redirect with the loopback redirect URI, the client state and a PKCE code challenge.
 * It returns from Apple as a form post to callback, and the desktop app then posts to exchange to
 * trade a ticket for a JWT. The native endpoint instead accepts an identity token obtained on the
 * device, with no browser round trip.
 */
package com.eldanix.auth.desktop;

import com.eldanix.auth.desktop.dto.DesktopAppleNativeDtos;
import com.eldanix.auth.desktop.dto.DesktopGoogleOAuthDtos;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("server")
@RequestMapping("/auth/apple/desktop")
@Tag(name = "Desktop Apple OAuth", description = "Sign in with Apple for Desktop (loopback callback)")
public class DesktopAppleOAuthController {

    private final DesktopAppleOAuthService service;

    public DesktopAppleOAuthController(DesktopAppleOAuthService service) {
        this.service = service;
    }

    /**
     * code_challenge_method defaults to S256 when the client omits it, and ref may be absent.
     */
    @GetMapping("/redirect")
    @Operation(summary = "Start Sign in with Apple (302 to Apple)")
    public ResponseEntity<Void> redirect(
            @RequestParam("redirect_uri") String loopbackRedirectUri,
            @RequestParam("client_state") String clientState,
            @RequestParam("code_challenge") String codeChallenge,
            @RequestParam(value = "code_challenge_method", defaultValue = "S256") String codeChallengeMethod,
            @RequestParam(value = "ref", required = false) String ref,
            HttpServletRequest request
    ) {
        return service.start(loopbackRedirectUri, clientState, codeChallenge, codeChallengeMethod, ref, request);
    }

    /**
     * All form fields are optional, so a post carrying only error or state still reaches the
     * service, which writes the response itself.
     */
    @PostMapping(value = "/callback", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    @Operation(summary = "Callback from Apple (form_post)")
    public void callback(
            @RequestParam(value = "code", required = false) String code,
            @RequestParam(value = "id_token", required = false) String idToken,
            @RequestParam(value = "state", required = false) String state,
            @RequestParam(value = "user", required = false) String user,
            @RequestParam(value = "error", required = false) String error,
            HttpServletRequest request,
            HttpServletResponse response
    ) throws IOException {
        service.handleCallback(code, idToken, state, user, error, request, response);
    }

    /**
     * Native Sign in with Apple with an identityToken from ASAuthorizationController.
     */
    @PostMapping(value = "/native", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Native Sign in with Apple (identityToken from ASAuthorizationController)")
    public ResponseEntity<?> nativeSignIn(@RequestBody DesktopAppleNativeDtos.NativeSignInRequest req,
                                           HttpServletRequest request) {
        return service.nativeSignIn(req, request);
    }

    /**
     * Uses the Google desktop flow's exchange request type, so both providers take the same ticket
     * request body.
     */
    @PostMapping("/exchange")
    @Operation(summary = "Exchange ticket to JWT (Desktop)")
    public ResponseEntity<?> exchange(@RequestBody DesktopGoogleOAuthDtos.ExchangeRequest req) {
        return service.exchange(req);
    }
}
