/*
 * Exposes the desktop e-mail sign-in as two POST endpoints under /v1/desktop/account. request-code
 * asks DesktopAccountService to mail a code, and confirm checks the code and returns the signed
 * license. Both read a loosely typed JSON map, keep only string fields and a nested device map,
 * and pass them to the service. The outcome becomes 200 with ok true, or 400 with ok false and the
 * service's message.
 */
package com.eldanix.license.desktop;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Profile("server")
@RestController
@RequestMapping("/v1/desktop/account")
public class DesktopAccountController {

    private final DesktopAccountService service;

    public DesktopAccountController(DesktopAccountService service) {
        this.service = service;
    }

    /** Sends a confirmation code to the given e-mail. */
    @PostMapping("/request-code")
    public ResponseEntity<Map<String, Object>> requestCode(
            @RequestBody(required = false) Map<String, Object> body) {
        // A missing body is read as empty, so every field becomes null and the service refuses the
        // request with ok false.
        Map<String, Object> in = body == null ? Map.of() : body;
        // Kept aside so the success answer can echo it in normalized form.
        String email = str(in.get("email"));
        DesktopAccountService.RequestOutcome out = service.requestCode(
                email, str(in.get("product")), str(in.get("lang")), device(in));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", out.ok());
        if (out.ok()) {
            // The normalized address the code was sent to.
            answer.put("sentTo", DesktopAccountService.normalizeEmail(email));
        } else {
            answer.put("message", out.message());
        }
        // Throttled requests also come back as 200 with ok true, because the service reports them
        // as accepted.
        return ResponseEntity.status(out.ok() ? HttpStatus.OK : HttpStatus.BAD_REQUEST).body(answer);
    }

    /** Checks the code; on success returns the signed license and its id. */
    @PostMapping("/confirm")
    public ResponseEntity<Map<String, Object>> confirm(
            @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> in = body == null ? Map.of() : body;
        DesktopAccountService.ConfirmOutcome out = service.confirm(
                str(in.get("email")), str(in.get("code")),
                str(in.get("product")), str(in.get("lang")), device(in));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", out.ok());
        if (out.ok()) {
            answer.put("license", out.license());
            // Filled from the outcome's keyId, which the service sets to the license jti rather
            // than the signing key id.
            answer.put("keyId", out.keyId());
        } else {
            answer.put("message", out.message());
        }
        return ResponseEntity.status(out.ok() ? HttpStatus.OK : HttpStatus.BAD_REQUEST).body(answer);
    }

    /**
     * Non-string values become null instead of being converted; for example a numeric email 42
     * reads as null, not "42".
     */
    private static String str(Object value) { return value instanceof String s ? s : null; }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> device(Map<String, Object> in) {
        Object d = in.get("device");
        // Only the container type is checked; the keys inside are not verified to be strings, and
        // any non-map device value becomes null.
        return d instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }
}
