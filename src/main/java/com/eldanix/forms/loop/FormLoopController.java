/*
 * Serves a form's public loop endpoints and an authenticated route that clones a form or a bundled
 * template. Every public route and the form-based clone path go through openForm, which keeps only
 * non-deleted Form items that the gate reports as OPEN. Any other outcome becomes a 404, so a
 * caller cannot tell a missing form from a closed one. The badge and copy routes are throttled by
 * client IP through two separate hourly limiters that belong to this controller instance and are
 * shared by all its requests. makeLike builds a structure string and hands it to FormService to
 * create a form in the caller's active workspace.
 */
package com.eldanix.forms.loop;

import com.eldanix.affiliate.AffiliateService;
import com.eldanix.controller.pub.PublicItemGate;
import com.eldanix.device.DeviceIdResolver;
import com.eldanix.model.Form;
import com.eldanix.model.ParentType;
import com.eldanix.model.User;
import com.eldanix.payload.request.CreateFormRequest;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.payload.response.FormResponse;
import com.eldanix.repository.EntityManager;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.FormService;
import com.eldanix.util.AddressHourlyLimiter;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The viral-loop runtime for a form.
 *
 *  - {@code GET  /v1/public/forms/{id}/loop} — copy toggle + optional affiliate ref.
 *  - {@code POST /v1/public/forms/{id}/badge} — "create your own" badge click (analytics).
 *  - {@code POST /v1/public/forms/{id}/copy}  — respondent asks for a copy sent via
 *    {@link FormRespondentCopy}. Rate-limited per IP.
 *  - {@code POST /v1/forms/make-like/{source}} — authed: clone a form (or bundled template)
 *    into a new form in the caller's active workspace.
 *
 * Every public route resolves the form and requires the public item gate to report it open.
 */
@RestController
public class FormLoopController {

    private final EntityManager entityManager;
    private final PublicItemGate gate;
    private final FormService formService;
    private final DeviceIdResolver deviceIds;
    private final FormLoop loop;
    /**
     * Spring resolves this provider per request, and getIfAvailable returns null when no
     * AffiliateService bean exists; loop() handles that case.
     */
    private final ObjectProvider<AffiliateService> affiliates;
    /** Optional: may be unset or have no bean available. */
    private ObjectProvider<FormRespondentCopy> copies;
    /**
     * Setter injection lets the controller be built without this field; copy() checks both a null
     * field and a null bean before it touches the rate limiter.
     */
    @Autowired
    void setCopies(ObjectProvider<FormRespondentCopy> copies) { this.copies = copies; }

    // Per-IP dampers on the unauthenticated loop endpoints.
    static final int COPIES_PER_IP_PER_HOUR = 10;
    static final int BADGE_CLICKS_PER_IP_PER_HOUR = 60;
    /**
     * The two limiters are independent, so badge clicks never use up the copy allowance of 10 per
     * hour, and the other way round.
     */
    private final AddressHourlyLimiter copyLimit = new AddressHourlyLimiter(COPIES_PER_IP_PER_HOUR, Clock.systemUTC());
    private final AddressHourlyLimiter clicks = new AddressHourlyLimiter(BADGE_CLICKS_PER_IP_PER_HOUR, Clock.systemUTC());

    public FormLoopController(EntityManager entityManager, PublicItemGate gate, FormService formService,
                              DeviceIdResolver deviceIds, FormLoop loop, ObjectProvider<AffiliateService> affiliates) {
        this.entityManager = entityManager;
        this.gate = gate;
        this.formService = formService;
        this.deviceIds = deviceIds;
        this.loop = loop;
        this.affiliates = affiliates;
    }

    /** Resolved + open-gated form, or empty (404 to the caller). */
    private Optional<Form> openForm(UUID formId) {
        // Filter order matters: the type check runs before the cast, and deleted forms drop out
        // before the gate is asked. The gate gets null for its two extra arguments.
        return entityManager.findWorkspaceItemById(formId, ParentType.FORM)
                .filter(Form.class::isInstance).map(Form.class::cast)
                .filter(f -> !f.isDeleted())
                .filter(f -> gate.check(f, null, null).status() == PublicItemGate.Status.OPEN);
    }

    // ── GET loop config ──────────────────────────────────────────────────────────────

    @GetMapping("/v1/public/forms/{formId}/loop")
    @Transactional(readOnly = true)
    public ResponseEntity<Object> loop(@PathVariable UUID formId) {
        Optional<Form> f = openForm(formId);
        if (f.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(new ApiErrorResponse(false, "Not found", "ERR_NOT_FOUND"));
        }
        Form form = f.get();
        Map<String, Object> body = new LinkedHashMap<>();
        // Copy permission depends on both the UI config and the public config.
        body.put("allowCopy", FormStructure.allowCopy(form.getUiConfig(), form.getPublicConfig()));
        // Affiliate ref only when the creator already has one.
        AffiliateService a = affiliates.getIfAvailable();
        // With no affiliate bean, a null lookup is passed. The "ref" key is added only when
        // partnerRef yields a value, and the LinkedHashMap keeps "allowCopy" first in the JSON.
        FormLoop.partnerRef(form.getCreatedBy(), a == null ? null : a::existingCode)
                .ifPresent(ref -> body.put("ref", ref));
        return ResponseEntity.ok(body);
    }

    // ── Badge click (analytics) ──────────────────────────────────────────────────────

    public record BadgeClick(String place) {}

    @PostMapping("/v1/public/forms/{formId}/badge")
    @Transactional(readOnly = true)
    public ResponseEntity<Void> badge(@PathVariable UUID formId,
                                      @RequestBody(required = false) BadgeClick click,
                                      HttpServletRequest request) {
        // The limiter is charged before the form lookup, so clicks on unknown forms still count.
        // The reply is 204 whether the click was limited, ignored or recorded, so the caller
        // learns nothing from it.
        if (clicks.allow(ClientIpResolver.resolve(request))) {
            if (openForm(formId).isPresent()) {
                // A missing body becomes a null place.
                loop.badgeClicked(formId, click == null ? null : click.place(), request.getHeader("User-Agent"));
            }
        }
        return ResponseEntity.noContent().build();
    }

    // ── Copy to own inbox ────────────────────────────────────────────────────────────

    public record CopyRequest(String submissionId, String lang) {}

    @PostMapping("/v1/public/forms/{formId}/copy")
    @Transactional
    public ResponseEntity<Object> copy(@PathVariable UUID formId,
                                       @RequestBody(required = false) CopyRequest body,
                                       HttpServletRequest request) {
        // The checks run in this order: service available, rate limit, open form, submission id.
        // An unavailable service therefore does not use up a caller's quota.
        FormRespondentCopy c = copies == null ? null : copies.getIfAvailable();
        if (c == null) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of("result", "unavailable"));
        }
        if (!copyLimit.allow(ClientIpResolver.resolve(request))) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(Map.of("result", "limit"));
        }
        // Requests for closed or unknown forms have already been charged to the limiter.
        if (openForm(formId).isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("result", "not_found"));
        }
        UUID submissionId;
        // A null body becomes "", and a null submissionId becomes "null" through String.valueOf.
        // Both make fromString throw, which gives not_found. This also means body is non-null when
        // body.lang() is read below.
        try { submissionId = UUID.fromString(body == null ? "" : String.valueOf(body.submissionId()).trim()); }
        catch (IllegalArgumentException e) { return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("result", "not_found")); }

        FormRespondentCopy.Result r;
        try {
            // Any runtime failure inside send is reported as 503 "unavailable", the same as a
            // missing bean.
            r = c.send(formId, submissionId, body.lang());
        } catch (RuntimeException e) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(Map.of("result", "unavailable"));
        }
        // Status by outcome; the lower-cased outcome name goes in the body.
        HttpStatus status = switch (r) {
            // For example, SENT gives 202 with {"result":"sent"}, NOT_FOUND gives 404 with
            // "not_found", and every other outcome gives 409.
            case SENT -> HttpStatus.ACCEPTED;
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            default -> HttpStatus.CONFLICT;
        };
        return ResponseEntity.status(status).body(Map.of("result", r.name().toLowerCase(Locale.ROOT)));
    }

    // ── Make-like ────────────────────────────────────────────────────────────────────

    @PostMapping("/v1/forms/make-like/{source}")
    @PreAuthorize("isAuthenticated()")
    @Transactional
    public ResponseEntity<Object> makeLike(@PathVariable String source,
                                           @CurrentUser UserPrincipal currentUser,
                                           @RequestParam(value = "deviceId", required = false) String deviceId) {
        // Resolve the source structure: a bundled template (any authed user) or a copy-eligible form.
        String structure;
        String name;
        // The template lookup runs first, so a source that names a template never reaches the UUID
        // parsing path.
        Optional<String> template = FormLoop.template(source);
        if (template.isPresent()) {
            structure = FormStructure.copyOf(template.get());
            // A template without a usable title falls back to the name "Form".
            name = FormStructure.titleOf(template.get(), "Form");
        } else {
            UUID sourceId;
            // A source that is neither a template nor a UUID is a 404, the same as a closed form.
            try { sourceId = UUID.fromString(source); } catch (IllegalArgumentException e) { return notFound(); }
            Optional<Form> src = openForm(sourceId);
            if (src.isEmpty()) return notFound();
            Form f = src.get();
            // Unlike the checks above, a form that is open but has copying off returns 403, so the
            // caller can tell the two cases apart.
            if (!FormStructure.allowCopy(f.getUiConfig(), f.getPublicConfig())) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN)
                        .body(new ApiErrorResponse(false, "Copying is off", "ERR_FORM_COPY_OFF"));
            }
            // Only the source form's public config is copied, never its UI config.
            structure = FormStructure.copyOf(f.getPublicConfig());
            name = (f.getName() == null || f.getName().isBlank()) ? "Form" : f.getName();
        }

        // Destination: the caller's ACTIVE workspace.
        UUID userId = currentUser.getId();
        // Optional.map turns a null active workspace id into empty. So a missing user, a null id
        // and a blank id all end in the 409 below.
        String workspaceId = entityManager.findUserById(userId)
                .map(User::getActiveWorkspaceId)
                .filter(v -> !v.isBlank())
                .orElse(null);
        if (workspaceId == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(new ApiErrorResponse(false, "No workspace", "ERR_NO_WORKSPACE"));
        }

        CreateFormRequest req = new CreateFormRequest();
        req.setName(name);
        req.setParentId(workspaceId);
        req.setParentType(ParentType.WORKSPACE.getValue());
        // The same structure string is used as both the UI config and the public config of the new
        // form.
        req.setUiConfig(structure);
        req.setPublicConfig(structure);
        try {
            // IllegalAccessException is caught before the broader Exception, so a workspace access
            // refusal becomes 403 while any other failure becomes 500.
            FormResponse created = formService.createForm(req, userId, deviceIds.resolve(deviceId).toString());
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("id", created.getId());
            body.put("workspaceId", workspaceId);
            // The 201 reply returns the new form id and the workspace it landed in.
            return ResponseEntity.status(HttpStatus.CREATED).body(body);
        } catch (IllegalAccessException e) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(new ApiErrorResponse(false, "No access to workspace", "ERR_403"));
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Error copying form", "ERR_FORM_COPY"));
        }
    }

    /**
     * Returns the same 404 body as the inline one in loop().
     */
    private static ResponseEntity<Object> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .body(new ApiErrorResponse(false, "Not found", "ERR_NOT_FOUND"));
    }
}
