/*
 * Runs the browser side of the OAuth connection and the endpoints that Zoho's servers call,
 * turning the service's results and rejections into HTTP responses. A connection takes three
 * browser steps in order: authorize shows a consent page carrying a signed state, continue checks
 * that state against the signed-in user and redirects to Zoho, and callback hands Zoho's answer to
 * the service. The token endpoint and the webhook are public and limited per client address. The
 * connector API instead resolves a bearer caller in api() and runs each action through run(),
 * which maps failures to JSON error codes. Every response built here is marked no-store.
 */
package com.eldanix.sendlink.zoho;

import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.AddressHourlyLimiter;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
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
import org.springframework.web.util.HtmlUtils;

/**
 * OAuth pages, the connector API and the Zoho webhook endpoints. The browser-facing pages render
 * server-side.
 */
@RestController
@Profile("server")
@ConditionalOnProperty(name = "layers.zoho-sign.enabled", havingValue = "true")
public class ZohoSignController {
    private final ZohoSignService service;
    /** The OAuth token endpoint is public; the per-address limit slows down guessing codes. */
    private final AddressHourlyLimiter tokenLimiter = new AddressHourlyLimiter(120, Clock.systemUTC());
    /**
     * Webhooks get 600 requests per address per hour, five times the token limit; each limiter
     * belongs to this controller, so its counts are shared by every request it serves.
     */
    private final AddressHourlyLimiter eventLimiter = new AddressHourlyLimiter(600, Clock.systemUTC());

    public ZohoSignController(ZohoSignService service) { this.service = service; }

    // ---- OAuth ----

    @GetMapping(value = "/v1/zoho-sign/authorize", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> authorize(@RequestParam(name = "client_id", required = false) String clientId,
                                            @RequestParam(name = "redirect_uri", required = false) String redirectUri,
                                            @RequestParam(name = "response_type", required = false) String responseType,
                                            @RequestParam(required = false) String state,
                                            @CurrentUser UserPrincipal user, HttpServletRequest request) {
        // Without a session the browser goes to the login page, which can return to this same GET
        // with its query intact.
        if (user == null) return login(request);
        try {
            // The client, redirect URI and response type are validated before any state is signed,
            // so an invalid request never reaches the consent page.
            service.checkAuthorize(clientId, redirectUri, responseType);
        } catch (ZohoSignService.Rejected e) {
            // HttpStatus.valueOf throws for a number that is not a standard status, so each
            // Rejected status must be one.
            return page(HttpStatus.valueOf(e.status), "Cannot connect",
                "The request from Zoho CRM is not valid (" + e.code + "). Start again from the extension.", "");
        }
        // The token binds the user id, redirect URI and Zoho's state; a missing state is signed as
        // an empty string. In the link below each value is URL-encoded and then HTML-escaped, and
        // the separator is written as &amp; because it sits inside an attribute.
        String t = service.signState(user.getId(), redirectUri, state == null ? "" : state);
        // CSRF consent screen: a logged-in session alone must never mint a code and echo it out.
        return page(HttpStatus.OK, "Allow Sign for Zoho CRM?",
            "Signed in to Layers as <strong>" + HtmlUtils.htmlEscape(String.valueOf(user.getEmail()))
                + "</strong>.<br><br>Sign for Zoho CRM will be able to send documents attached to your deals "
                + "for approval and signature from your Layers account, and to write the signing status, notes "
                + "and the signed PDF back to those deals. Next, Zoho asks you to allow Layers to read the deal, "
                + "its contacts and attachments. It will not get your Layers password or other Layers Drive files.",
            "<a class=button href=\"/v1/zoho-sign/authorize/continue?client_id="
                + HtmlUtils.htmlEscape(URLEncoder.encode(clientId, StandardCharsets.UTF_8))
                + "&amp;t=" + HtmlUtils.htmlEscape(URLEncoder.encode(t, StandardCharsets.UTF_8))
                + "\">Allow and continue to Zoho</a>");
    }

    /**
     * The target of the consent link: only a click on the page above reaches here with a valid t.
     */
    @GetMapping(value = "/v1/zoho-sign/authorize/continue", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> allow(@RequestParam(name = "client_id", required = false) String clientId,
                                        @RequestParam(name = "t", required = false) String t,
                                        @CurrentUser UserPrincipal user, HttpServletRequest request) {
        if (user == null) return login(request);
        try {
            // Index 0 of the opened state is compared with the user id, and indexes 1 and 2 are
            // passed on to build Zoho's authorize URL.
            String[] st = service.openState(t);
            // The state must have been issued to the user who is signed in now.
            if (!user.getId().toString().equals(st[0])) {
                // Thrown inside the try so that the same catch renders it as a 403 page.
                throw new ZohoSignService.Rejected(403, "ERR_ZOHO_STATE");
            }
            // The service builds Zoho's authorize URL, and the browser is sent there with a 303.
            return redirect(service.zohoAuthorizeUrl(user.getId(), clientId, st[1], st[2]));
        } catch (ZohoSignService.Rejected e) {
            return page(HttpStatus.valueOf(e.status), "Cannot connect",
                "Start the connection again from Zoho CRM (" + e.code + ").", "");
        }
    }

    /**
     * Zoho sends the browser back here; the code, state, accounts server and any error all go to
     * the service, which returns the next place to send the browser.
     */
    @GetMapping(value = "/v1/zoho-sign/callback", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> callback(@RequestParam(required = false) String code,
                                           @RequestParam(required = false) String state,
                                           @RequestParam(name = "accounts-server", required = false) String accountsServer,
                                           @RequestParam(required = false) String error,
                                           @CurrentUser UserPrincipal user, HttpServletRequest request) {
        if (user == null) return login(request);
        try {
            return redirect(service.zohoCallback(user.getId(), code, state, accountsServer, error));
        } catch (ZohoSignService.Rejected e) {
            return page(HttpStatus.valueOf(e.status), "Zoho did not connect",
                "Start the connection again from Zoho CRM (" + e.code + ").", "");
        }
    }

    /**
     * The form fields arrive as one map, and client credentials may come in the Authorization
     * header instead.
     */
    @PostMapping(value = "/v1/public/zoho-sign/oauth/token",
                 consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> token(@RequestParam Map<String, String> form,
                                        @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                        HttpServletRequest request) {
        // The address limit is checked before the service sees the form, so a blocked address gets
        // 429 without any lookup.
        if (!tokenLimiter.allow(ClientIpResolver.resolve(request))) {
            return json(429, Map.of("error", "slow_down"));
        }
        try {
            // On success the service's token response is sent as JSON with status 200.
            return json(200, service.token(form, authorization));
        } catch (ZohoSignService.Rejected e) {
            return json(e.status, Map.of("error", e.code));
        }
    }

    // ---- The connector, as Zoho's servers reach it ----

    @GetMapping("/v1/zoho-sign/me")
    public ResponseEntity<Object> me(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String auth) {
        // The caller is resolved from the bearer header; if that fails the response is 401 and the
        // action never runs.
        return api(auth, service::me);
    }

    @GetMapping("/v1/zoho-sign/deals/{dealId}")
    public ResponseEntity<Object> deal(@PathVariable String dealId,
                                       @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String auth) {
        return api(auth, c -> service.deal(c, dealId));
    }

    @PostMapping(value = "/v1/zoho-sign/deals/{dealId}/envelopes", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Object> send(@PathVariable String dealId, @RequestBody(required = false) Map<String, Object> body,
                                       @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String auth) {
        // The body is optional, so a missing one reaches the service as null.
        return api(auth, c -> service.send(c, dealId, body));
    }

    @PostMapping("/v1/zoho-sign/disconnect")
    public ResponseEntity<Object> disconnect(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String auth) {
        // Disconnect has no result of its own, so a fixed body confirms it.
        return api(auth, c -> { service.disconnect(c); return Map.of("disconnected", true); });
    }

    /** Events posted by the connector itself, authenticated by its bearer token. */
    @PostMapping("/v1/zoho-sign/events")
    public ResponseEntity<Object> connectorEvent(@RequestBody(required = false) Map<String, Object> body,
                                                 @RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String auth) {
        // Connector events reuse the webhook handler by passing the connection's id and its own
        // webhook key, so both paths go through the same checks in service.event.
        return api(auth, c -> service.event(c.connectionId().toString(),
            service.webhookKey(c.connectionId()), body));
    }

    /** Zoho's webhooks — there is no session and no token to carry. Authenticated by the URL key. */
    @PostMapping("/v1/public/zoho-sign/events/{connectionId}")
    public ResponseEntity<Object> event(@PathVariable String connectionId, @RequestParam(required = false) String key,
                                        @RequestBody(required = false) Map<String, Object> body, HttpServletRequest request) {
        // Webhooks carry no token, so only the address limit stands before the URL key check in
        // the service.
        if (!eventLimiter.allow(ClientIpResolver.resolve(request))) {
            return json(429, Map.of("error", "ERR_ZOHO_LIMIT"));
        }
        // The key is checked inside service.event; a rejection there becomes a JSON error through
        // run.
        return run(() -> service.event(connectionId, key, body));
    }

    // ---- Public support page ----

    @GetMapping(value = "/v1/public/zoho-sign/support", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> support() {
        // A static page with no action, reachable without signing in.
        return page(HttpStatus.OK, "Sign for Zoho CRM — support",
            "Sign for Zoho CRM sends a contract attached to a Zoho CRM deal for approval and signature from "
                + "your Layers account. Each signer can agree, ask a question or decline, then sign; the status, "
                + "notes and the signed PDF return to the deal.<br><br>"
                + "To disconnect, uninstall the extension in Zoho CRM (Setup → Marketplace → All) or revoke "
                + "“Layers” in your Zoho account under Connected Apps. Write to "
                + "<a href=\"mailto:contacts@company.example\">contacts@company.example</a> with the deal ID and the time "
                + "of sending; we answer on business days.", "");
    }

    // ---- plumbing ----

    private ResponseEntity<Object> api(String auth, Function<ZohoSignService.Caller, Object> what) {
        // An empty caller yields 401 with a Bearer invalid_token challenge; otherwise the function
        // runs under run's error mapping.
        return service.caller(auth)
            .map(c -> run(() -> what.apply(c)))
            .orElseGet(() -> ResponseEntity.status(401).header(HttpHeaders.WWW_AUTHENTICATE, "Bearer error=\"invalid_token\"")
                .cacheControl(CacheControl.noStore()).body(Map.of("error", "ERR_UNAUTHORIZED")));
    }

    /**
     * Only Rejected and ZohoApi.Failure are converted here; any other exception leaves the
     * handler.
     */
    private static ResponseEntity<Object> run(Supplier<Object> what) {
        try {
            return json(200, what.get());
        } catch (ZohoSignService.Rejected e) {
            return json(e.status, Map.of("error", e.code));
        } catch (ZohoApi.Failure f) {
            // Upstream failures reach the caller as one stable code.
            return json(502, Map.of("error", "ERR_ZOHO_UPSTREAM"));
        }
    }

    /**
     * Shared by every JSON reply so that none of them is cached.
     */
    private static ResponseEntity<Object> json(int status, Object body) {
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore())
            .contentType(MediaType.APPLICATION_JSON).body(body);
    }

    /**
     * 303 makes the browser follow with a GET whatever the method of the current request.
     */
    private static ResponseEntity<String> redirect(String url) {
        return ResponseEntity.status(HttpStatus.SEE_OTHER).header(HttpHeaders.LOCATION, url)
            .cacheControl(CacheControl.noStore()).build();
    }

    private static ResponseEntity<String> login(HttpServletRequest request) {
        // For example, /v1/zoho-sign/authorize?client_id=a&state=b is kept whole and becomes
        // returnUrl=%2Fv1%2Fzoho-sign%2Fauthorize%3Fclient_id%3Da%26state%3Db.
        String back = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        // Only GETs can be replayed — and only our own paths, never an arbitrary host.
        if (!"GET".equals(request.getMethod())) back = "/";
        // Encoding keeps the query of the return path inside the single returnUrl parameter.
        return redirect("/login?returnUrl=" + URLEncoder.encode(back, StandardCharsets.UTF_8));
    }

    /** A self-contained page; its CSP allows no scripts, no form submissions and no framing. */
    private ResponseEntity<String> page(HttpStatus status, String title, String message, String action) {
        // Only the title is escaped here; message and action go in as raw HTML, so callers must
        // escape any outside value they put in them.
        return ResponseEntity.status(status).cacheControl(CacheControl.noStore())
            .contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
            .header("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'; "
                + "form-action 'none'; frame-ancestors 'none'")
            .body("<!doctype html><meta charset=utf-8><meta name=viewport content=\"width=device-width,initial-scale=1\">"
                + "<title>" + HtmlUtils.htmlEscape(title) + "</title>"
                + "<style>body{background:#f7f7fb;color:#171721}main{max-width:34rem;margin:12vh auto;font:16px system-ui;"
                + "padding:28px;background:white;border:1px solid #ddd;border-radius:16px}button,.button{display:inline-block;"
                + "text-decoration:none;border:0;border-radius:9px;background:#635bff;color:white;font:600 16px system-ui;"
                + "padding:12px 22px;cursor:pointer}</style>"
                + "<main><h1>" + HtmlUtils.htmlEscape(title) + "</h1><p>" + message + "</p>" + action + "</main>");
    }
}
