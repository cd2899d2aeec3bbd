/*
 * Connects a CRM extension to the envelope service by playing two roles. Toward the extension it
 * acts as an OAuth server: an HMAC-signed state token carries the user and the extension's
 * redirect through the CRM consent page, zohoCallback stores the org connection and issues a
 * one-time code, and token trades codes and refresh tokens for bearer tokens. The store keeps only
 * SHA-256 hashes of those tokens. Toward the CRM it acts as an API client whose tokens are stored
 * encrypted per connection and refreshed on demand. sync runs repeatedly, pushing each due
 * envelope's status, a note and the signed PDF back to its deal, and logs each finished step so it
 * is not repeated.
 */
package com.eldanix.sendlink.zoho;

import com.eldanix.ai.assistant.AssistantSecretCrypto;
import com.eldanix.sendlink.envelope.SignEnvelopeService;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign for Zoho CRM. Layers is the OAuth server of the Zoho CRM extension (authorize, consent,
 * code, token) and, on the other side, a client of Zoho CRM for the user's org: it reads a deal
 * with its contacts and attachments, sends an attachment for signing as an envelope, and pushes
 * the envelope's status, a note and finally the signed PDF back to the deal.
 */
public class ZohoSignService {

    /** A refusal with an HTTP status and an error code. */
    public static class Rejected extends RuntimeException {
        public final int status;
        public final String code;

        public Rejected(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /** Configuration of both OAuth sides. */
    public record Settings(String layersClientId, String layersClientSecret, List<String> redirects,
                           String zohoAccounts, String zohoRedirect, String scopes, String fieldPrefix,
                           String appBase, String secret, Pattern hosts) {}

    /** The connector calling the API: its connection and the Layers user behind it. */
    public record Caller(UUID connectionId, UUID userId) {}

    /** Resolves a Layers user as the envelope owner. */
    @FunctionalInterface
    public interface Owners {
        /**
         * Empty means the user cannot be resolved; send rejects with 401, while me just leaves the
         * name and email null.
         */
        Optional<SignEnvelopeService.Owner> owner(UUID userId);
    }

    /** Copies a file into the user's Drive; returns the new attachment id. */
    @FunctionalInterface
    public interface Drive {
        UUID copy(UUID userId, String fileName, String contentType, byte[] bytes);
    }

    /**
     * Lifetimes: the state token lasts through consent, codes 5 minutes, access tokens 1 hour,
     * refresh tokens 365 days. Each expiry is handed to the store along with its grant.
     */
    static final Duration STATE_TTL = Duration.ofMinutes(10);
    static final Duration CODE_TTL = Duration.ofMinutes(5);
    static final Duration ACCESS_TTL = Duration.ofHours(1);
    static final Duration REFRESH_TTL = Duration.ofDays(365);
    /**
     * Every CRM id is checked against this pattern before it goes into a request path, so only 1
     * to 30 digits ever reach a path.
     */
    private static final Pattern ZOHO_ID = Pattern.compile("\\d{1,30}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ZohoSignStore store;
    private final ZohoApi api;
    private final SignEnvelopeService envelopes;
    private final Owners owners;
    private final Drive drive;
    private final AssistantSecretCrypto crypto;
    private final Settings settings;
    private final Clock clock;
    /**
     * Stays empty until it is set; zohoAuthorizeUrl answers 503 while it is blank.
     */
    private String zohoClientId = "";
    /**
     * How long after a successful push a deal becomes due again.
     */
    private Duration poll = Duration.ofSeconds(60);

    public ZohoSignService(ZohoSignStore store, ZohoApi api, SignEnvelopeService envelopes, Owners owners,
                           Drive drive, AssistantSecretCrypto crypto, Settings settings, Clock clock) {
        this.store = store;
        this.api = api;
        this.envelopes = envelopes;
        this.owners = owners;
        this.drive = drive;
        this.crypto = crypto;
        this.settings = settings;
        this.clock = clock;
    }

    public void setZohoClientId(String zohoClientId) {
        this.zohoClientId = zohoClientId == null ? "" : zohoClientId.trim();
    }

    public void setPoll(Duration poll) {
        this.poll = poll;
    }

    // ---------------------------------------------------------------- OAuth: Layers as the server

    /** The extension's authorize request must name our client, a registered redirect and the code flow. */
    public void checkAuthorize(String clientId, String redirectUri, String responseType) {
        // When no client id is configured, every authorize request is refused.
        if (settings.layersClientId() == null || settings.layersClientId().isBlank()
                || !settings.layersClientId().equals(clientId)) {
            throw new Rejected(400, "ERR_ZOHO_CLIENT");
        }
        // The redirect must equal one registered entry exactly; a prefix or pattern match is not
        // enough.
        if (redirectUri == null || !settings.redirects().contains(redirectUri)) throw new Rejected(400, "ERR_ZOHO_REDIRECT");
        if (!"code".equals(responseType)) throw new Rejected(400, "ERR_ZOHO_RESPONSE_TYPE");
    }

    /** A signed, short-lived token binding the user, the connector's redirect and its state. */
    public String signState(UUID userId, String redirectUri, String state) {
        long exp = clock.instant().plus(STATE_TTL).getEpochSecond();
        // The payload holds four newline-separated fields, with a null state written as empty, so
        // openState always expects exactly four parts.
        String body = b64((userId + "\n" + redirectUri + "\n" + (state == null ? "" : state) + "\n" + exp)
                .getBytes(StandardCharsets.UTF_8));
        // The HMAC covers the encoded payload under the purpose "state", so a webhook key signed
        // under "webhook" never validates as a state token.
        return body + "." + sign("state", body);
    }

    /** [user id, redirect uri, state] of a valid state token. */
    public String[] openState(String token) {
        if (token == null) throw new Rejected(400, "ERR_ZOHO_STATE");
        // Base64url output contains no dots, so a well-formed token splits into exactly two parts.
        String[] p = token.trim().split("\\.");
        // The signature is checked with a constant-time comparison before anything is decoded.
        if (p.length != 2 || !same(sign("state", p[0]), p[1])) throw new Rejected(400, "ERR_ZOHO_STATE");
        String[] v;
        try {
            v = new String(Base64.getUrlDecoder().decode(p[0]), StandardCharsets.UTF_8).split("\n", -1);
        } catch (IllegalArgumentException e) {
            throw new Rejected(400, "ERR_ZOHO_STATE");
        }
        // Allowing at most 12 digits keeps parseLong from overflowing.
        if (v.length != 4 || !v[3].matches("\\d{1,12}")) throw new Rejected(400, "ERR_ZOHO_STATE");
        // The token stays valid through the second named by exp itself.
        if (Long.parseLong(v[3]) < clock.instant().getEpochSecond()) throw new Rejected(400, "ERR_ZOHO_STATE_EXPIRED");
        return new String[]{v[0], v[1], v[2]};
    }

    /** Where to send the user next: Zoho's consent page, with our callback and a fresh state. */
    public String zohoAuthorizeUrl(UUID userId, String clientId, String redirectUri, String state) {
        // Checking again here means a state token can only ever carry a registered redirect.
        checkAuthorize(clientId, redirectUri, "code");
        if (zohoClientId.isBlank()) throw new Rejected(503, "ERR_ZOHO_NOT_CONFIGURED");
        // Offline access with forced consent asks the CRM for a refresh token, which zohoCallback
        // then requires.
        return settings.zohoAccounts() + "/oauth/v2/auth?scope=" + enc(settings.scopes())
                + "&client_id=" + enc(zohoClientId) + "&response_type=code&access_type=offline&prompt=consent"
                + "&redirect_uri=" + enc(settings.zohoRedirect())
                + "&state=" + enc(signState(userId, redirectUri, state));
    }

    /**
     * Zoho's answer: stores the org connection with its refresh token and sends the user back to
     * the extension with our one-time code.
     */
    public String zohoCallback(UUID userId, String code, String state, String accountsServer, String error) {
        if (error != null && !error.isBlank()) throw new Rejected(400, "ERR_ZOHO_DENIED");
        if (code == null || code.isBlank()) throw new Rejected(400, "ERR_ZOHO_CODE");
        String[] st = openState(state);
        // The state must belong to the user now signed in; a state token from another user gets
        // 403.
        if (!userId.toString().equals(st[0])) throw new Rejected(403, "ERR_ZOHO_STATE");
        // The accounts server named in the callback is used only if it matches the configured
        // hosts pattern; otherwise the configured one is used.
        String accounts = accountsServer != null && settings.hosts().matcher(accountsServer).matches()
                ? accountsServer : settings.zohoAccounts();
        ZohoApi.Tokens tokens = api.exchangeCode(accounts, code, settings.zohoRedirect());
        if (tokens.refreshToken() == null) throw new Rejected(502, "ERR_ZOHO_NO_REFRESH");
        String apiDomain = tokens.apiDomain() == null ? "https://www.zohoapis.com" : tokens.apiDomain();
        // The API domain, including the default, must also match the hosts pattern before any
        // token is sent to it.
        if (!settings.hosts().matcher(apiDomain).matches()) throw new Rejected(400, "ERR_ZOHO_HOST");
        JsonNode org = api.get(apiDomain, tokens.accessToken(), "/crm/v2/org").path("org").path(0);
        String orgId = org.path("id").asText(null);
        // A response without a first org entry leaves orgId null and ends here with 502.
        if (orgId == null) throw new Rejected(502, "ERR_ZOHO_ORG");
        Instant now = clock.instant();
        // The refresh token's encryption context includes the connection id, so it is supplied as
        // a function that the store calls once the id is known.
        UUID connection = store.upsertConnection(userId, orgId, org.path("company_name").asText(null), accounts,
                apiDomain, id -> crypto.encrypt("zoho-sign:refresh:" + id, tokens.refreshToken()), now);
        store.saveAccess(connection, crypto.encrypt("zoho-sign:access:" + connection, tokens.accessToken()),
                now.plusSeconds(Math.max(60, tokens.expiresIn())));
        String ours = random();
        // Only the hash of the code is stored. It is bound to the extension's redirect, which
        // token checks.
        store.insertGrant(hash(ours), "code", userId, connection, st[1], now, now.plus(CODE_TTL));
        // The separator depends on whether a query string already exists. For example, "cb?a=1"
        // becomes "cb?a=1&code=…&state=…".
        return st[1] + (st[1].contains("?") ? "&" : "?") + "code=" + enc(ours) + "&state=" + enc(st[2]);
    }

    /** The token endpoint: authorization_code and refresh_token grants for our client only. */
    public Map<String, Object> token(Map<String, String> form, String authorization) {
        String[] client = clientCredentials(form, authorization);
        if (settings.layersClientSecret() == null || settings.layersClientSecret().isBlank()
                || !settings.layersClientId().equals(client[0])
                || !same(settings.layersClientSecret(), client[1] == null ? "" : client[1])) {
            throw new Rejected(401, "invalid_client");
        }
        Instant now = clock.instant();
        String grantType = form.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            String code = form.get("code");
            if (code == null) throw new Rejected(400, "invalid_request");
            ZohoSignStore.Grant g = store.grant(hash(code), "code", now)
                    .orElseThrow(() -> new Rejected(400, "invalid_grant"));
            // A code bound to a redirect requires the token request to repeat that exact redirect.
            if (g.redirectUri() != null && !g.redirectUri().equals(form.get("redirect_uri"))) {
                throw new Rejected(400, "invalid_grant");
            }
            // The code is burned only after every check passes. A false result means it was
            // already used, so it cannot be exchanged twice.
            if (!store.burnGrant(hash(code), now)) throw new Rejected(400, "invalid_grant");
            String refresh = random();
            // The new refresh grant keeps the code's user and connection but has no redirect.
            store.insertGrant(hash(refresh), "refresh", g.userId(), g.connectionId(), null, now, now.plus(REFRESH_TTL));
            Map<String, Object> out = access(g, now);
            out.put("refresh_token", refresh);
            return out;
        }
        if ("refresh_token".equals(grantType)) {
            String refresh = form.get("refresh_token");
            if (refresh == null) throw new Rejected(400, "invalid_request");
            ZohoSignStore.Grant g = store.grant(hash(refresh), "refresh", now)
                    .orElseThrow(() -> new Rejected(400, "invalid_grant"));
            // Refresh grants are not rotated: the same refresh token keeps working until it
            // expires, and no new one is returned.
            return access(g, now);
        }
        throw new Rejected(400, "unsupported_grant_type");
    }

    /** The connector behind a bearer access token, if it is live. */
    public Optional<Caller> caller(String authorization) {
        // The scheme is matched case-insensitively, so "bearer abc" is accepted too.
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) return Optional.empty();
        String token = authorization.substring(7).trim();
        if (token.isEmpty()) return Optional.empty();
        // Unknown or expired tokens give empty, because only the hash of a live access grant
        // matches.
        return store.grant(hash(token), "access", clock.instant()).map(g -> new Caller(g.connectionId(), g.userId()));
    }

    // ---------------------------------------------------------------- the connector API

    public Map<String, Object> me(Caller c) {
        // A missing or revoked connection throws 401 here, before any other work.
        ZohoSignStore.Connection conn = live(c);
        Optional<SignEnvelopeService.Owner> o = owners.owner(c.userId());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("name", o.map(SignEnvelopeService.Owner::name).orElse(null));
        out.put("email", o.map(SignEnvelopeService.Owner::email).orElse(null));
        out.put("org", conn.orgName());
        // The URL carries the connection id and its HMAC key, which event verifies.
        out.put("webhookUrl", settings.appBase() + "/v1/public/zoho-sign/events/" + conn.id()
                + "?key=" + webhookKey(conn.id()));
        return out;
    }

    /** The deal's name, contacts with an email, attachments, and the envelopes sent from it. */
    public Map<String, Object> deal(Caller c, String dealId) {
        ZohoSignStore.Connection conn = live(c);
        requireId(dealId);
        // One CRM access token is fetched and reused for every call in this request.
        String token = access(conn);
        JsonNode deal = api.get(conn.apiDomain(), token, "/crm/v2/Deals/" + dealId).path("data").path(0);
        // When data is missing, path(0) gives a missing node, which is reported as 404.
        if (deal.isMissingNode()) throw new Rejected(404, "ERR_ZOHO_DEAL");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", dealId);
        out.put("name", deal.path("Deal_Name").asText(null));
        List<Map<String, Object>> contacts = new ArrayList<>();
        // Only the deal's primary contact is looked up, and it is listed only when it has a
        // non-null Email.
        String contactId = deal.path("Contact_Name").path("id").asText(null);
        if (contactId != null && ZOHO_ID.matcher(contactId).matches()) {
            JsonNode ct = api.get(conn.apiDomain(), token, "/crm/v2/Contacts/" + contactId).path("data").path(0);
            if (ct.hasNonNull("Email")) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", ct.path("Full_Name").asText(null));
                m.put("email", ct.path("Email").asText());
                contacts.add(m);
            }
        }
        out.put("contacts", contacts);
        out.put("attachments", attachments(conn, token, dealId));
        List<Map<String, Object>> sent = new ArrayList<>();
        for (ZohoSignStore.Deal d : store.dealsFor(conn.id(), dealId)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("envelopeId", d.envelopeId());
            m.put("fileName", d.fileName());
            m.put("status", d.status());
            m.put("createdAt", d.createdAt());
            sent.add(m);
        }
        out.put("envelopes", sent);
        return out;
    }

    /**
     * Sends a deal attachment for signing: {@code {attachmentId, signers:[{name,email}], message?,
     * lang?, orderMode?}}. The file is copied to the user's Drive and sent as an envelope.
     */
    public Map<String, Object> send(Caller c, String dealId, Map<String, Object> body) {
        ZohoSignStore.Connection conn = live(c);
        requireId(dealId);
        if (body == null) throw new Rejected(400, "ERR_ZOHO_BODY");
        // A numeric id in the JSON becomes its digits here, so 123 and "123" are treated alike.
        String attachmentId = body.get("attachmentId") == null ? null : String.valueOf(body.get("attachmentId"));
        requireId(attachmentId);
        String token = access(conn);
        // The attachment must be listed on this deal, which also supplies its file name; an id
        // from another deal gets 404.
        String fileName = attachments(conn, token, dealId).stream()
                .filter(a -> attachmentId.equals(a.get("id"))).map(a -> (String) a.get("fileName"))
                .findFirst().orElseThrow(() -> new Rejected(404, "ERR_ZOHO_ATTACHMENT"));
        byte[] bytes = api.download(conn.apiDomain(), token, "/crm/v2/Deals/" + dealId + "/Attachments/" + attachmentId);
        List<SignEnvelopeService.SignerInput> signers = new ArrayList<>();
        // Entries that are not objects are skipped; names and emails are passed on unchecked for
        // the envelope service to validate.
        if (body.get("signers") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    signers.add(new SignEnvelopeService.SignerInput(
                            m.get("name") == null ? null : String.valueOf(m.get("name")),
                            m.get("email") == null ? null : String.valueOf(m.get("email"))));
                }
            }
        }
        // The owner is resolved before the file is copied, so an unknown user fails without
        // leaving a copy in Drive.
        SignEnvelopeService.Owner owner = owners.owner(c.userId()).orElseThrow(() -> new Rejected(401, "ERR_UNAUTHORIZED"));
        // A missing, non-string or blank language falls back to "en".
        String lang = body.get("lang") instanceof String s && !s.isBlank() ? s : "en";
        UUID attachment = drive.copy(c.userId(), fileName, contentType(fileName), bytes);
        Map<String, Object> sent;
        try {
            Map<String, Object> created = envelopes.create(owner, attachment, signers,
                    body.get("orderMode") instanceof String o ? o : null,
                    body.get("message") instanceof String m ? m : null, lang);
            UUID envelope = UUID.fromString(String.valueOf(created.get("id")));
            sent = envelopes.send(owner, envelope);
            // The deal is recorded only after the send succeeds, so sync tracks only envelopes
            // that were actually sent.
            store.insertDeal(envelope, conn.id(), dealId, lang, fileName, clock.instant());
        } catch (SignEnvelopeService.Rejected r) {
            // Envelope service refusals keep their status and code.
            throw new Rejected(r.status, r.code);
        }
        return sent;
    }

    /** Disconnects: revokes our grants and, best-effort, the refresh token at Zoho. */
    public void disconnect(Caller c) {
        // Unlike the connector calls, disconnect also accepts a connection that is already
        // revoked, and answers 404 only for unknown ids.
        ZohoSignStore.Connection conn = store.connection(c.connectionId()).orElseThrow(() -> new Rejected(404, "ERR_ZOHO_CONNECTION"));
        if (conn.revokedAt() == null && conn.refreshEnc() != null && !conn.refreshEnc().isEmpty()) {
            try {
                // Revoking at the CRM is attempted only while the connection is live and still
                // holds a refresh token.
                api.revoke(conn.accountsServer(), crypto.decrypt("zoho-sign:refresh:" + conn.id(), conn.refreshEnc()));
            } catch (RuntimeException ignored) {
                // the local revocation below is what counts
            }
        }
        // From here on, live, event and sync all ignore this connection.
        store.revokeConnection(conn.id(), clock.instant());
    }

    /** The secret key in the webhook URL of a connection. */
    public String webhookKey(UUID connectionId) {
        // The key is deterministic, so the URL handed out by me stays valid until the secret
        // changes.
        return sign("webhook", connectionId.toString());
    }

    /**
     * A Zoho webhook or connector event: {@code {type: "deal_deleted", dealId}} closes the deal's
     * envelopes for push-back; {@code {type: "refresh", envelopeId}} makes one due at once.
     */
    public Map<String, Object> event(String connectionId, String key, Map<String, Object> body) {
        UUID id;
        try {
            id = UUID.fromString(connectionId);
        } catch (RuntimeException e) {
            // Every failed check in event gives the same 404, whether the id, key or connection
            // was wrong.
            throw new Rejected(404, "ERR_ZOHO_EVENT");
        }
        if (key == null || !same(webhookKey(id), key)) throw new Rejected(404, "ERR_ZOHO_EVENT");
        ZohoSignStore.Connection conn = store.connection(id).filter(x -> x.revokedAt() == null)
                .orElseThrow(() -> new Rejected(404, "ERR_ZOHO_EVENT"));
        Map<String, Object> b = body == null ? Map.of() : body;
        String type = b.get("type") == null ? "" : String.valueOf(b.get("type"));
        Instant now = clock.instant();
        int changed = 0;
        switch (type) {
            case "deal_deleted" -> {
                String dealId = b.get("dealId") == null ? null : String.valueOf(b.get("dealId"));
                requireId(dealId);
                // changed is the number of deal rows the store closed.
                changed = store.closeDeal(conn.id(), dealId, now);
            }
            case "refresh" -> {
                UUID envelope;
                try {
                    envelope = UUID.fromString(String.valueOf(b.get("envelopeId")));
                } catch (RuntimeException e) {
                    throw new Rejected(400, "ERR_ZOHO_EVENT");
                }
                // An envelope from another connection is accepted but left alone, and changed
                // stays 0.
                if (store.deal(envelope).filter(d -> d.connectionId().equals(conn.id())).isPresent()) {
                    store.wakeUp(envelope, now);
                    changed = 1;
                }
            }
            default -> throw new Rejected(400, "ERR_ZOHO_EVENT");
        }
        return Map.of("accepted", true, "changed", changed);
    }

    // ---------------------------------------------------------------- status push-back

    /** Pushes envelope progress back to at most {@code limit} due deals. */
    public int sync(int limit) {
        Instant now = clock.instant();
        // Expired grants are purged at the start of every run.
        store.purgeGrants(now);
        int pushed = 0;
        for (ZohoSignStore.Deal d : store.due(now, limit)) {
            ZohoSignStore.Connection conn = store.connection(d.connectionId()).orElse(null);
            // Deals of revoked or missing connections are skipped without being rescheduled.
            if (conn == null || conn.revokedAt() != null) continue;
            // done logs completed steps, for example "status:sent;status:completed;pdf;".
            String done = d.pushed() == null ? "" : d.pushed();
            try {
                Map<String, Object> env = envelopes.ownerEnvelope(conn.userId(), d.envelopeId());
                String status = String.valueOf(env.get("status"));
                String token = access(conn);
                // The push happens when the status changed or was never logged. For example, a
                // deal at "sent" that is now "completed" gets a field update and a note, and done
                // gains "status:completed;".
                if (!status.equals(d.status()) || !done.contains("status:" + status + ";")) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", d.dealId());
                    row.put(settings.fieldPrefix() + "Status", label(status));
                    api.send("PUT", conn.apiDomain(), token, "/crm/v2/Deals", Map.of("data", List.of(row)));
                    api.send("POST", conn.apiDomain(), token, "/crm/v2/Deals/" + d.dealId() + "/Notes",
                            Map.of("data", List.of(Map.of("Note_Title", "Layers Sign: " + label(status),
                                    "Note_Content", "\"" + d.fileName() + "\" — " + label(status)))));
                    // The step is logged only after both calls succeed; if the note fails after
                    // the update, both are repeated next time.
                    done = done + "status:" + status + ";";
                }
                boolean finished = "completed".equals(status) || "canceled".equals(status);
                if ("completed".equals(status) && !done.contains("pdf;")) {
                    Optional<byte[]> pdf = envelopes.ownerFinalPdf(conn.userId(), d.envelopeId());
                    if (pdf.isEmpty()) {
                        // While the PDF is not yet available the deal stays unfinished, and the
                        // upload is retried at the next poll.
                        finished = false;
                    } else {
                        api.upload(conn.apiDomain(), token, "/crm/v2/Deals/" + d.dealId() + "/Attachments",
                                envelopes.ownerFinalName(conn.userId(), d.envelopeId()), "application/pdf", pdf.get());
                        done = done + "pdf;";
                    }
                }
                store.savePushed(d.envelopeId(), status, done, now.plus(poll), finished ? now : null);
                pushed++;
            } catch (ZohoApi.Failure | Rejected | SignEnvelopeService.Rejected f) {
                int attempts = d.attempts() + 1;
                // Backoff is 2^attempts minutes with the exponent capped at 9 and the total at
                // 360: attempt 1 waits 2 minutes, 8 waits 256, and 9 or more wait 360.
                long minutes = Math.min(360, 1L << Math.min(attempts, 9));
                // done is saved on failure too, so steps that already succeeded are not sent
                // again.
                store.saveFailure(d.envelopeId(), done, f.getMessage(), attempts, now.plus(Duration.ofMinutes(minutes)));
            }
        }
        return pushed;
    }

    // ---------------------------------------------------------------- internals

    private Map<String, Object> access(ZohoSignStore.Grant g, Instant now) {
        // Only the hash is stored; the raw token is returned once, in this response.
        String access = random();
        store.insertGrant(hash(access), "access", g.userId(), g.connectionId(), null, now, now.plus(ACCESS_TTL));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("access_token", access);
        out.put("token_type", "Bearer");
        out.put("expires_in", ACCESS_TTL.toSeconds());
        return out;
    }

    /** A valid Zoho access token for the connection, refreshed when it is about to expire. */
    private String access(ZohoSignStore.Connection conn) {
        Instant now = clock.instant();
        // A cached token is used only with more than 60 seconds left. For example, one expiring at
        // now+30s is refreshed.
        if (conn.accessEnc() != null && conn.accessExpiresAt() != null && conn.accessExpiresAt().isAfter(now.plusSeconds(60))) {
            return crypto.decrypt("zoho-sign:access:" + conn.id(), conn.accessEnc());
        }
        if (conn.refreshEnc() == null || conn.refreshEnc().isEmpty()) throw new Rejected(401, "ERR_ZOHO_CONNECTION");
        // Refreshing replaces only the stored access token; the stored refresh token stays as it
        // was.
        ZohoApi.Tokens t = api.refresh(conn.accountsServer(), crypto.decrypt("zoho-sign:refresh:" + conn.id(), conn.refreshEnc()));
        store.saveAccess(conn.id(), crypto.encrypt("zoho-sign:access:" + conn.id(), t.accessToken()),
                now.plusSeconds(Math.max(60, t.expiresIn())));
        return t.accessToken();
    }

    private ZohoSignStore.Connection live(Caller c) {
        return store.connection(c.connectionId()).filter(x -> x.revokedAt() == null)
                .orElseThrow(() -> new Rejected(401, "ERR_ZOHO_CONNECTION"));
    }

    private List<Map<String, Object>> attachments(ZohoSignStore.Connection conn, String token, String dealId) {
        List<Map<String, Object>> out = new ArrayList<>();
        // A response without a data array gives no attachments.
        for (JsonNode a : api.get(conn.apiDomain(), token, "/crm/v2/Deals/" + dealId + "/Attachments").path("data")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.path("id").asText());
            // A missing file name defaults to "document" and a missing size to 0.
            m.put("fileName", a.path("File_Name").asText("document"));
            m.put("size", a.path("Size").asLong(0));
            out.add(m);
        }
        return out;
    }

    private static String label(String status) {
        return switch (status) {
            case "sent" -> "Sent";
            case "completed" -> "Signed";
            case "canceled" -> "Canceled";
            case "draft" -> "Draft";
            // Statuses without a label are shown unchanged.
            default -> status;
        };
    }

    private static String contentType(String fileName) {
        // Extensions are matched case-insensitively, so "Contract.PDF" maps to application/pdf.
        String n = fileName == null ? "" : fileName.toLowerCase(java.util.Locale.ROOT);
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".doc")) return "application/msword";
        if (n.endsWith(".odt")) return "application/vnd.oasis.opendocument.text";
        return "application/octet-stream";
    }

    private static void requireId(String id) {
        if (id == null || !ZOHO_ID.matcher(id).matches()) throw new Rejected(400, "ERR_ZOHO_ID");
    }

    private static String[] clientCredentials(Map<String, String> form, String authorization) {
        // The header is used only when it decodes to an id and secret joined by a colon after at
        // least one character; otherwise the form fields are used.
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String v = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = v.indexOf(':');
                if (colon > 0) {
                    // Both halves are form-decoded, so "%3A" becomes ":" and "+" becomes a space.
                    return new String[]{java.net.URLDecoder.decode(v.substring(0, colon), StandardCharsets.UTF_8),
                            java.net.URLDecoder.decode(v.substring(colon + 1), StandardCharsets.UTF_8)};
                }
            } catch (IllegalArgumentException ignored) {
                // falls through to the form
            }
        }
        return new String[]{form.get("client_id"), form.get("client_secret")};
    }

    private String sign(String purpose, String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] key = (settings.secret() == null ? "" : settings.secret()).getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA256"));
            // The purpose prefix gives state tokens and webhook keys separate signatures under the
            // same secret.
            return b64(mac.doFinal(("zoho-sign|" + purpose + "|" + value).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tokens are stored only as hex SHA-256 hashes, and every lookup hashes the token presented.
     */
    private static String hash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random() {
        // 32 random bytes encode to 43 base64url characters.
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return b64(b);
    }

    private static String b64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static boolean same(String a, String b) {
        // The comparison runs in constant time and returns false for strings of different lengths.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String v) {
        // A null value is encoded as the empty string.
        return URLEncoder.encode(v == null ? "" : v, StandardCharsets.UTF_8);
    }
}
