/*
 * Serves the lawyer side over HTTP: a signed-in lawyer reads or submits a registration, lists
 * inbox cases, sends a price-and-time offer, and lists or downloads the cases that chose them.
 * Admins verify lawyers through a separate endpoint. Each lawyer endpoint first resolves the
 * caller through me(), which enforces sign-in and the feature flag, then delegates to DeloService.
 * Every body runs inside DeloPublicController.run, so a DeloService.Rejected becomes a JSON error
 * with its own status and code. The admin verify endpoint does not call me(), so the flag does not
 * apply to it.
 */
package com.eldanix.delo;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.FeatureFlagService;

import io.swagger.v3.oas.annotations.Parameter;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The lawyer side of the market. Every lawyer endpoint is gated on the
 * {@value #FLAG_KEY} feature flag; verification is for admins.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.delo.enabled", havingValue = "true")
public class DeloLawyerController {

    /**
     * The flag is evaluated per lawyer user id with no extra context, so it can switch the lawyer
     * endpoints on for some users only.
     */
    static final String FLAG_KEY = "delo-lawyer";

    private final DeloService service;
    private final FeatureFlagService flags;

    public DeloLawyerController(DeloService service, FeatureFlagService flags) {
        this.service = service;
        this.flags = flags;
    }

    /**
     * Returns the caller's id as a string for the service. The null checks come first, so the flag
     * is never evaluated for an anonymous caller. A disabled flag answers 404 FEATURE_DISABLED
     * rather than a permission error.
     */
    private String me(UserPrincipal user) {
        if (user == null || user.getId() == null) throw new DeloService.Rejected(401, "UNAUTHORIZED");
        // Evaluated on every request.
        if (!flags.evaluate(FLAG_KEY, user.getId(), null).enabled()) {
            throw new DeloService.Rejected(404, "FEATURE_DISABLED");
        }
        return user.getId().toString();
    }

    // --- lawyer's own registration -----------------------------------------

    @GetMapping("/v1/delo/lawyer/me")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> profile(@CurrentUser @Parameter(hidden = true) UserPrincipal user) {
        return DeloPublicController.run(() -> {
            // me() runs inside run(), so its Rejected becomes an error response instead of
            // escaping the controller.
            String id = me(user);
            Map<String, Object> out = new LinkedHashMap<>();
            // An unregistered user gets only registered=false. A stored registration returns its
            // fields, including the verified state.
            service.lawyer(id).ifPresentOrElse(l -> {
                out.put("registered", true);
                out.put("name", l.displayName());
                out.put("country", l.country());
                out.put("city", l.city());
                out.put("topics", l.topics());
                out.put("rollNo", l.rollNo());
                out.put("barChapter", l.barChapter());
                out.put("verified", l.verified());
            }, () -> out.put("registered", false));
            return DeloPublicController.ok(out);
        });
    }

    @PostMapping("/v1/delo/lawyer/me")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> apply(@CurrentUser @Parameter(hidden = true) UserPrincipal user,
                                        @RequestBody Map<String, Object> b) {
        return DeloPublicController.run(() -> {
            String id = me(user);
            // Country is fixed to PH, no verifier is passed and active is set to true. Body fields
            // that are missing reach the service as null.
            DeloStore.Lawyer l = service.saveLawyer(id,
                    DeloPublicController.str(b.get("name")),
                    "PH",
                    DeloPublicController.str(b.get("city")),
                    DeloPublicController.str(b.get("topics")),
                    DeloPublicController.str(b.get("langs")),
                    DeloPublicController.str(b.get("rollNo")),
                    DeloPublicController.str(b.get("barChapter")),
                    null, true);
            // verified is read from the record the service returns, not assumed false.
            return DeloPublicController.ok(Map.of("registered", true, "verified", l.verified()));
        });
    }

    // --- inbox --------------------------------------------------------------

    @GetMapping("/v1/delo/lawyer/inbox")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> inbox(@CurrentUser @Parameter(hidden = true) UserPrincipal user) {
        return DeloPublicController.run(() -> DeloPublicController.ok(Map.of("cases", service.inbox(me(user)))));
    }

    @PostMapping("/v1/delo/lawyer/cases/{caseId}/offer")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> offer(@CurrentUser @Parameter(hidden = true) UserPrincipal user,
                                        @PathVariable String caseId,
                                        @RequestBody Map<String, Object> b) {
        return DeloPublicController.run(() -> {
            BigDecimal price;
            int days;
            // The numbers are parsed before me() runs, so a malformed price or day count answers
            // 400 ERR_DELO_PRICE ahead of the sign-in and flag checks. A missing field becomes the
            // string "null" and fails the same way. A price of 1500.50 parses, but a day count of
            // 2.5 fails parseInt.
            try {
                price = new BigDecimal(String.valueOf(b.get("price")));
                days = Integer.parseInt(String.valueOf(b.get("days")));
            } catch (NumberFormatException e) {
                return DeloPublicController.error(400, "ERR_DELO_PRICE");
            }
            // Currency and note are optional here. The reply carries the offer id and status the
            // service assigned.
            DeloStore.Offer o = service.offer(me(user), caseId, price,
                    DeloPublicController.str(b.get("currency")), days,
                    DeloPublicController.str(b.get("note")));
            return DeloPublicController.ok(Map.of("id", o.id(), "status", o.status()));
        });
    }

    // --- chosen cases -------------------------------------------------------

    @GetMapping("/v1/delo/lawyer/chosen")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> chosen(@CurrentUser @Parameter(hidden = true) UserPrincipal user) {
        // The cases come back in whatever shape the service returns, wrapped under a cases key.
        return DeloPublicController.run(() -> DeloPublicController.ok(Map.of("cases", service.chosen(me(user)))));
    }

    @GetMapping("/v1/delo/lawyer/chosen/{caseId}/file")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> chosenFile(@CurrentUser @Parameter(hidden = true) UserPrincipal user,
                                             @PathVariable String caseId) {
        // Every chosen-case download gets the same file name. The service receives the caller's id
        // together with the case id.
        return DeloPublicController.run(() -> DeloPublicController.docx("Case file.docx",
                service.chosenFile(me(user), caseId)));
    }

    // --- verification (admin) -----------------------------------------------

    @PostMapping("/v1/delo/admin/lawyers/{userId}/verify")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Object> verify(@CurrentUser @Parameter(hidden = true) UserPrincipal admin,
                                         @PathVariable String userId,
                                         @RequestBody Map<String, Object> b) {
        // This endpoint is reachable by the ADMIN role only and is not gated by the lawyer flag.
        // It updates only a lawyer who already registered; anyone else gets 404 ERR_DELO_LAWYER.
        return DeloPublicController.run(() -> {
            DeloStore.Lawyer l = service.lawyer(userId)
                    .orElseThrow(() -> new DeloService.Rejected(404, "ERR_DELO_LAWYER"));
            String by = DeloPublicController.str(b.get("verifiedBy"));
            // A verifier note is mandatory; a null or whitespace-only note answers 400
            // ERR_DELO_VERIFIED_BY.
            if (by == null || by.isBlank()) return DeloPublicController.error(400, "ERR_DELO_VERIFIED_BY");
            // Only a JSON false deactivates the lawyer. A missing field, null or the string
            // "false" all leave active true.
            boolean active = !Boolean.FALSE.equals(b.get("active"));
            // Roll and chapter may be corrected at the same time.
            l = service.saveLawyer(l.userId(), l.displayName(), l.country(), l.city(),
                    l.topics(), l.langs(),
                    firstNonBlank(DeloPublicController.str(b.get("rollNo")), l.rollNo()),
                    firstNonBlank(DeloPublicController.str(b.get("barChapter")), l.barChapter()),
                    by + (admin == null ? "" : " / " + admin.getId()),
                    active);
            // The stored verifier is the note followed by the admin id, for example "roll check /
            // 42", or the note alone when no principal is present. verified in the reply reflects
            // the saved record.
            return DeloPublicController.ok(Map.of("verified", l.verified()));
        });
    }

    /**
     * Keeps the stored value when the correction is null or blank, so an empty string in the body
     * never wipes a roll number or chapter.
     */
    private static String firstNonBlank(String a, String b) {
        return a != null && !a.isBlank() ? a : b;
    }
}
