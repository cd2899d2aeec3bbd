/*
 * Exposes the guest signing HTTP endpoints for two sources: a send link addressed by its code, and
 * a guest draft addressed by its id plus an optional token header. Each handler builds its
 * arguments from the path, a loose JSON map and the request. It then wraps the service call in
 * run, which turns SendSignService.Rejected into a JSON error with that status. Successful replies
 * come from ok, created or pdf, and all of these are marked no-store. A sign request carries code,
 * typedName, agree and lang fields; the draft variant also carries email.
 */
package com.eldanix.sendlink.sign;

import com.eldanix.util.ClientIpResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Публичные эндпоинты подписи по {@code /v1/public}: ссылка или черновик определяются по коду/id в пути.
 * PDF отдаётся с {@code nosniff} и {@code noindex}.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.send-link.enabled", havingValue = "true", matchIfMissing = true)
@Tag(name = "Send link signing (guest)", description = "Подпись гостем по коду из письма")
public class PublicSendSignController {

    /**
     * Path templates shared by the mappings below and reused when building pdfUrl strings. A
     * missing DRAFT_TOKEN header is not rejected here; it arrives as null and is passed on to the
     * service.
     */
    static final String LINK = "/v1/public/send-links/{code}";
    static final String DRAFT = "/v1/public/guest-drafts/{id}";
    static final String DRAFT_TOKEN = "X-Guest-Draft-Token";

    private final SendSignService service;

    public PublicSendSignController(SendSignService service) {
        this.service = service;
    }

    @GetMapping("/v1/public/sign-agreement")
    public ResponseEntity<Object> agreement(@RequestParam(value = "lang", required = false) String lang) {
        // Not wrapped in run, so any exception here propagates as is. The language is normalized
        // before lookup, unlike the handlers below, which pass lang through raw.
        return ok(SendSignService.agreement(SignAgreementTexts.normalize(lang)));
    }

    // ---- Источник «эл. ссылка» ----

    @GetMapping(LINK + "/sign")
    public ResponseEntity<Object> linkState(@PathVariable String code,
            @RequestParam(value = "lang", required = false) String lang) {
        return run(() -> ok(service.linkState(code, lang)));
    }

    @PostMapping(LINK + "/sign/code")
    @Operation(summary = "Код подписи на почту получателя ссылки")
    public ResponseEntity<Object> linkCode(@PathVariable String code,
            @RequestBody(required = false) Map<String, Object> body, HttpServletRequest request) {
        // The body is optional, so a request with no body yields null for every field read through
        // text.
        return run(() -> ok(service.requestLinkCode(code, text(body, "lang"), ClientIpResolver.resolve(request))));
    }

    @PostMapping(LINK + "/sign")
    @Operation(summary = "Подписать по коду: журнал, PDF с сертификатом и печатью")
    public ResponseEntity<Object> signLink(@PathVariable String code,
            @RequestBody(required = false) Map<String, Object> body,
            @RequestHeader(value = "User-Agent", required = false) String ua, HttpServletRequest request) {
        return run(() -> {
            // agree is true only for a JSON boolean true; the string "true" or a missing key gives
            // false.
            SendSignService.Signed s = service.signLink(code, text(body, "code"), text(body, "typedName"),
                    agree(body), text(body, "lang"), ClientIpResolver.resolve(request), ua);
            // The PDF URL is built from the raw path code and points at linkPdf below.
            return created(s, "/v1/public/send-links/" + code + "/signed.pdf");
        });
    }

    @GetMapping(LINK + "/signed.pdf")
    public ResponseEntity<Object> linkPdf(@PathVariable String code) {
        // An empty Optional from the service becomes a 404 through pdf's throw, which run then
        // converts.
        return run(() -> pdf(service.linkPdf(code)));
    }

    // ---- Источник «файл» ----

    @PostMapping(DRAFT + "/sign/code")
    public ResponseEntity<Object> draftCode(@PathVariable String id,
            @RequestHeader(value = DRAFT_TOKEN, required = false) String token,
            @RequestBody(required = false) Map<String, Object> body, HttpServletRequest request) {
        // The draft source also takes the signer's email from the body, since there is no link
        // recipient to send to.
        return run(() -> ok(service.requestDraftCode(id, token, text(body, "email"), text(body, "lang"),
                ClientIpResolver.resolve(request))));
    }

    @PostMapping(DRAFT + "/sign")
    public ResponseEntity<Object> signDraft(@PathVariable String id,
            @RequestHeader(value = DRAFT_TOKEN, required = false) String token,
            @RequestBody(required = false) Map<String, Object> body,
            @RequestHeader(value = "User-Agent", required = false) String ua, HttpServletRequest request) {
        return run(() -> {
            SendSignService.Signed s = service.signDraft(id, token, text(body, "email"), text(body, "code"),
                    text(body, "typedName"), agree(body), text(body, "lang"), ClientIpResolver.resolve(request), ua);
            // The URL uses the id of the new signature and matches the draftPdf mapping, so the
            // client can fetch exactly this signature's PDF.
            return created(s, "/v1/public/guest-drafts/" + id + "/signatures/" + s.signature().id() + ".pdf");
        });
    }

    @GetMapping(DRAFT + "/signatures/{signatureId}.pdf")
    public ResponseEntity<Object> draftPdf(@PathVariable String id, @PathVariable String signatureId,
            @RequestHeader(value = DRAFT_TOKEN, required = false) String token) {
        return run(() -> {
            UUID sid;
            try {
                // A malformed signatureId gets the same 404 code as a missing PDF rather than a
                // 400. It is thrown inside run, so it still becomes a JSON error.
                sid = UUID.fromString(signatureId);
            } catch (IllegalArgumentException e) {
                throw new SendSignService.Rejected(404, "ERR_SIGNATURE_NOT_FOUND");
            }
            return pdf(service.draftPdf(id, token, sid));
        });
    }

    /**
     * LinkedHashMap keeps the JSON key order signature, pdfUrl, usage. The reply is 201 with
     * no-store but, unlike ok, without X-Robots-Tag.
     */
    static ResponseEntity<Object> created(SendSignService.Signed s, String pdfUrl) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("signature", SendSignService.publicView(s.signature()));
        out.put("pdfUrl", pdfUrl);
        out.put("usage", usage(s.usage()));
        return ResponseEntity.status(HttpStatus.CREATED).cacheControl(CacheControl.noStore()).body(out);
    }

    /**
     * Also used by the owner controller for its usage endpoint, so both expose the same
     * used/limit/unlimited keys.
     */
    static Map<String, Object> usage(SendSignService.Usage u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("used", u.used());
        m.put("limit", u.limit());
        m.put("unlimited", u.unlimited());
        return m;
    }

    /** PDF как вложение: {@code nosniff} + {@code noindex}, без кэширования. */
    static ResponseEntity<Object> pdf(Optional<byte[]> bytes) {
        if (bytes.isEmpty()) {
            // PDF нет — 404, а не 500.
            throw new SendSignService.Rejected(404, "ERR_SIGNATURE_NOT_FOUND");
        }
        // Every PDF is served as an attachment with the fixed name signed.pdf, whichever source or
        // signature it belongs to.
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_PDF).cacheControl(CacheControl.noStore())
                .header("X-Robots-Tag", "noindex")
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Disposition",
                        ContentDisposition.attachment().filename("signed.pdf").build().toString())
                .body(bytes.get());
    }

    static ResponseEntity<Object> ok(Object body) {
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).header("X-Robots-Tag", "noindex").body(body);
    }

    /** Rejected превращается в ответ с его статусом и кодом ошибки; прочие исключения не перехватываются. */
    static ResponseEntity<Object> run(Supplier<ResponseEntity<Object>> call) {
        try {
            return call.get();
        } catch (SendSignService.Rejected e) {
            // Error replies carry no-store but no X-Robots-Tag. For example, retryAfter 30 gives
            // the header Retry-After: 30 and body {"error": code, "retryAfter": 30}; zero or
            // negative values add neither.
            ResponseEntity.BodyBuilder b = ResponseEntity.status(e.status).cacheControl(CacheControl.noStore());
            if (e.retryAfter > 0) {
                b = b.header("Retry-After", Long.toString(e.retryAfter));
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", e.code);
            if (e.retryAfter > 0) {
                body.put("retryAfter", e.retryAfter);
            }
            // QuotaReached is a subtype of Rejected, so it lands in this same catch and gets extra
            // quota fields plus trigger "sign" for the client.
            if (e instanceof SendSignService.QuotaReached q) {
                body.put("used", q.used);
                body.put("limit", q.limit);
                body.put("upgradeUrl", q.upgradeUrl);
                body.put("trigger", "sign");
            }
            return b.body(body);
        }
    }

    /**
     * Non-string values are converted with toString, so a JSON number 5 becomes "5"; a null body,
     * a missing key or a JSON null all give null.
     */
    private static String text(Map<String, Object> body, String key) {
        if (body == null) {
            return null;
        }
        Object v = body.get(key);
        return v == null ? null : v.toString();
    }

    private static boolean agree(Map<String, Object> body) {
        return body != null && Boolean.TRUE.equals(body.get("agree"));
    }
}
