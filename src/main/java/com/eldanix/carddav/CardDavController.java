package com.eldanix.carddav;

import com.eldanix.config.ExternalConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Minimal CardDAV endpoints for a personal address book.
 * <p>
 * Discovery follows {@code current-user-principal} → {@code addressbook-home-set}
 * → the single address-book collection → its cards. The collection answers
 * {@code sync-collection} and {@code addressbook-multiget} REPORTs and every
 * DAV response carries {@code DAV: 1, 3, addressbook}. Cards honour
 * {@code If-Match} and {@code If-None-Match: *} on writes.
 * <p>
 * Each handler takes a {@link CardDavRequest} and dispatches on its method.
 */
@Component
@RequiredArgsConstructor
public class CardDavController {

    /** Path segment of the single address book under {@code addressbooks/}. */
    public static final String ADDRESS_BOOK_SEGMENT = "contacts";

    /** Value of the {@code DAV} response header. */
    private static final String DAV_HEADER = "1, 3, addressbook";

    /** Allow header for the principal chain and the address-book collection. */
    private static final String ALLOW_COLLECTION = "OPTIONS, PROPFIND, REPORT";

    /** Allow header for card endpoints. */
    private static final String ALLOW_RESOURCE = "OPTIONS, PROPFIND, GET, HEAD, PUT, DELETE";

    /** Opaque sync tokens are scoped to this URN namespace. */
    private static final String SYNC_TOKEN_PREFIX = "urn:layers:carddav:";

    /**
     * Largest card body, in bytes. Advertised via {@code c:max-resource-size}.
     */
    static final long MAX_RESOURCE_SIZE = 1_048_576L;

    /**
     * Declaring the charset here makes every multistatus and error body go out as
     * application/xml;charset=UTF-8.
     */
    private static final MediaType XML_UTF8 = new MediaType(MediaType.APPLICATION_XML, StandardCharsets.UTF_8);
    private static final MediaType TEXT_VCARD = new MediaType("text", "vcard", StandardCharsets.UTF_8);

    /** Optional configured title of the address book. */
    @Value("${carddav.addressbook-name:}")
    private String configuredName;

    private final CardDavCardService cardService;
    private final ExternalConfig externalConfig;

    /**
     * Title shown in the address-book list. A {@code carddav.addressbook-name}
     * override wins when set; otherwise the frontend app name is used, and
     * "Contacts" when neither is present.
     */
    String addressBookName() {
        // A blank or whitespace-only override counts as unset, so an empty property falls through
        // to the app name.
        if (configuredName != null && !configuredName.isBlank()) {
            return configuredName.trim();
        }
        String appName = externalConfig.getFrontendAppName();
        if (appName != null && !appName.isBlank()) {
            return appName.trim();
        }
        return "Contacts";
    }

    /**
     * The brand used in generated text: the frontend app name, or "Layers"
     * when it is blank or missing. Unlike {@link #addressBookName()} there is
     * no override.
     */
    String productName() {
        // The brand falls back to "Layers" when the config bean itself is absent, and when the app
        // name is blank.
        String n = externalConfig == null ? null : externalConfig.getFrontendAppName();
        return n == null || n.isBlank() ? "Layers" : n.trim();
    }

    // ---------------------------------------------------------------------
    // Principal chain
    // ---------------------------------------------------------------------

    /**
     * Root. Discovery's first hop: answers PROPFIND with the
     * {@code current-user-principal}.
     */
    public ResponseEntity<String> root(CardDavRequest request) {
        // OPTIONS is answered before the method check so that clients probing discovery always get
        // the DAV and Allow headers. Any method other than PROPFIND gets 405 with the same Allow
        // list.
        if (isOptions(request)) return davOptions(ALLOW_COLLECTION);
        if (!isPropfind(request)) return methodNotAllowed(ALLOW_COLLECTION);
        return multiStatus(List.of(CardDavXml.okResponse(request.basePath(),
                CardDavXml.property("d:resourcetype", "<d:collection/>"),
                CardDavXml.hrefProperty("d:current-user-principal", principalHref(request)),
                CardDavXml.hrefProperty("d:principal-URL", principalHref(request)))));
    }

    /**
     * Principal. Owns display name and the discovery links onward to the
     * address-book home.
     */
    public ResponseEntity<String> principal(CardDavRequest request) {
        if (isOptions(request)) return davOptions(ALLOW_COLLECTION);
        if (!isPropfind(request)) return methodNotAllowed(ALLOW_COLLECTION);
        return multiStatus(List.of(CardDavXml.okResponse(principalHref(request),
                CardDavXml.property("d:resourcetype", "<d:principal/>"),
                CardDavXml.property("d:displayname", CardDavXml.escape(productName())),
                CardDavXml.hrefProperty("d:current-user-principal", principalHref(request)),
                CardDavXml.hrefProperty("d:principal-URL", principalHref(request)),
                CardDavXml.hrefProperty("c:addressbook-home-set", homeHref(request)))));
    }

    /**
     * Address-book home set. The single fixed address book lives here.
     */
    public ResponseEntity<String> addressBookHome(CardDavRequest request) {
        if (isOptions(request)) return davOptions(ALLOW_COLLECTION);
        if (!isPropfind(request)) return methodNotAllowed(ALLOW_COLLECTION);
        List<String> responses = new ArrayList<>();
        responses.add(CardDavXml.okResponse(homeHref(request),
                CardDavXml.property("d:resourcetype", "<d:collection/>"),
                CardDavXml.property("d:displayname", CardDavXml.escape(productName()))));
        // depth() maps a missing header to "0". Any other value, including "1" or "infinity", adds
        // only the collection node, one level down.
        if (!"0".equals(request.depth())) {
            responses.add(collectionResponse(request));
        }
        return multiStatus(responses);
    }

    // ---------------------------------------------------------------------
    // Address-book collection
    // ---------------------------------------------------------------------

    /**
     * The address-book collection itself. PROPFIND (with optional Depth: 1) and
     * REPORT (sync-collection / addressbook-multiget) live here.
     * <p>
     * The REPORT body is matched loosely by
     * {@link String#contains(CharSequence) contains} rather than parsed, so
     * any namespace prefix the client uses is accepted.
     */
    public ResponseEntity<String> addressBook(CardDavRequest request) {
        if (isOptions(request)) return davOptions(ALLOW_COLLECTION);
        // REPORT is checked before the PROPFIND guard, so only this node accepts REPORT; the rest
        // of the principal chain answers it with 405.
        if (isReport(request)) return report(request);
        if (!isPropfind(request)) return methodNotAllowed(ALLOW_COLLECTION);

        List<String> responses = new ArrayList<>();
        responses.add(collectionResponse(request));
        // A non-zero Depth lists every card without address-data; clients fetch bodies afterwards
        // through addressbook-multiget.
        if (!"0".equals(request.depth())) {
            for (CardDavCard card : cardService.listCards(request.ownerId())) {
                responses.add(cardResponse(request, card, false));
            }
        }
        return multiStatus(responses);
    }

    // ---------------------------------------------------------------------
    // Cards
    // ---------------------------------------------------------------------

    /**
     * A single card: GET/HEAD to read the vCard, PROPFIND for its metadata and
     * {@code address-data}, PUT to (re)write it under {@code uid}, DELETE to
     * remove it.
     */
    public ResponseEntity<String> card(CardDavRequest request, String uid) {
        return switch (request.method().toUpperCase(java.util.Locale.ROOT)) {
            case "OPTIONS" -> davOptions(ALLOW_RESOURCE);
            case "GET", "HEAD" -> getCard(request, uid);
            case "PROPFIND" -> propfindCard(request, uid);
            case "PUT" -> putCard(request, uid);
            case "DELETE" -> deleteCard(request, uid);
            default -> methodNotAllowed(ALLOW_RESOURCE);
        };
    }

    /**
     * A missing card yields a bare 404. The ETag is always sent quoted, and no-cache makes clients
     * revalidate before reusing the vCard.
     */
    private ResponseEntity<String> getCard(CardDavRequest request, String uid) {
        return cardService.findCard(request.ownerId(), uid)
                .map(card -> ResponseEntity.ok()
                        .header(HttpHeaders.ETAG, CardDavETag.quoted(card.getEtag()))
                        .contentType(TEXT_VCARD)
                        .cacheControl(CacheControl.noCache())
                        .<String>body(card.getVcard()))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND).build());
    }

    private ResponseEntity<String> propfindCard(CardDavRequest request, String uid) {
        return cardService.findCard(request.ownerId(), uid)
                .map(card -> multiStatus(List.of(cardResponse(request, card, true))))
                .orElseGet(() -> ResponseEntity.status(HttpStatus.NOT_FOUND).build());
    }

    private ResponseEntity<String> putCard(CardDavRequest request, String uid) {
        // If-None-Match: * on a PUT means "create only — fail if the card
        // already exists".
        if (isCreateOnly(request) && cardService.findCard(request.ownerId(), uid).isPresent()) {
            return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).build();
        }
        // If-Match is passed through as received; the service decides whether the precondition
        // holds.
        CardDavCardService.WriteResult result = cardService
                .put(request.ownerId(), uid, request.body(), request.ifMatch());
        return switch (result.outcome()) {
            // An update answers 204 and a new card answers 201. Both carry the new ETag so the
            // client need not GET the card again.
            case OK -> ResponseEntity.noContent()
                    .header(HttpHeaders.ETAG, CardDavETag.quoted(result.etag()))
                    .header("DAV", DAV_HEADER)
                    .build();
            case CREATED -> ResponseEntity.status(HttpStatus.CREATED)
                    .header(HttpHeaders.ETAG, CardDavETag.quoted(result.etag()))
                    .header("DAV", DAV_HEADER)
                    .build();
            // A failed If-Match returns the current ETag so the client can refetch before
            // retrying.
            case PRECONDITION_FAILED -> ResponseEntity.status(HttpStatus.PRECONDITION_FAILED)
                    .header(HttpHeaders.ETAG, CardDavETag.quoted(result.etag()))
                    .build();
            case MALFORMED -> invalidAddressData();
            // Both outcomes surface as 403 need-privileges with the same message.
            case NOT_FOUND, NOT_SUPPORTED -> forbidden("This address book cannot store that contact");
        };
    }

    private ResponseEntity<String> deleteCard(CardDavRequest request, String uid) {
        CardDavCardService.WriteResult result = cardService
                .delete(request.ownerId(), uid, request.ifMatch());
        return switch (result.outcome()) {
            // Delete treats CREATED like OK, answering 204.
            case OK, CREATED -> ResponseEntity.noContent().header("DAV", DAV_HEADER).build();
            case PRECONDITION_FAILED -> ResponseEntity.status(HttpStatus.PRECONDITION_FAILED)
                    .header(HttpHeaders.ETAG, CardDavETag.quoted(result.etag())).build();
            // Any card that could not be deleted is reported as missing.
            case MALFORMED, NOT_FOUND, NOT_SUPPORTED -> ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        };
    }

    // ---------------------------------------------------------------------
    // REPORT
    // ---------------------------------------------------------------------

    private ResponseEntity<String> report(CardDavRequest request) {
        // The body is lower-cased with Locale.ROOT so matching ignores case. A null body becomes
        // "" and falls through to 400. sync-collection is tested first, so a body naming both
        // reports is handled as a sync.
        String body = request.body() == null ? "" : request.body().toLowerCase(java.util.Locale.ROOT);
        if (body.contains("sync-collection")) {
            return syncCollection(request);
        }
        if (body.contains("addressbook-multiget")) {
            return multiGet(request);
        }
        // An unrecognised report gets a 400.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).contentType(XML_UTF8)
                .body(CardDavXml.error("d:supported-report", "Unsupported report"));
    }

    private ResponseEntity<String> syncCollection(CardDavRequest request) {
        // A missing or unparsable token becomes revision 0, so the delta is requested from
        // revision 0.
        long since = parseSyncToken(CardDavXml.extractSyncToken(request.body()));
        CardDavCardService.SyncDelta delta = cardService.delta(request.ownerId(), since);
        List<String> responses = new ArrayList<>();
        for (CardDavCard card : delta.changed()) {
            responses.add(cardResponse(request, card, true));
        }
        // Removed cards are reported as 404 entries.
        for (CardDavCard card : delta.removed()) {
            responses.add(CardDavXml.notFoundResponse(cardHref(request, card.getUid())));
        }
        // This is built inline rather than through multiStatus() because the new sync token goes
        // into the multistatus body.
        return ResponseEntity.status(HttpStatus.MULTI_STATUS)
                .contentType(XML_UTF8)
                .header("DAV", DAV_HEADER)
                .cacheControl(CacheControl.noCache())
                .body(CardDavXml.multiStatus(responses, syncToken(delta.syncToken())));
    }

    private ResponseEntity<String> multiGet(CardDavRequest request) {
        // Hrefs not ending in ".vcf" get no entry at all. Cards are looked up by the last path
        // segment only, and a miss echoes the href exactly as sent.
        List<String> hrefs = CardDavXml.extractHrefs(request.body());
        List<String> responses = new ArrayList<>();
        for (String href : hrefs) {
            String uid = uidFromHref(href);
            if (uid == null) continue;
            cardService.findCard(request.ownerId(), uid)
                    .ifPresentOrElse(
                            card -> responses.add(cardResponse(request, card, true)),
                            () -> responses.add(CardDavXml.notFoundResponse(href)));
        }
        return multiStatus(responses);
    }

    // ---------------------------------------------------------------------
    // Response rendering
    // ---------------------------------------------------------------------

    /**
     * The address-book collection node: an {@code addressbook} resourcetype,
     * {@code displayname}, description, the current {@code sync-token} and
     * ctag, supported data and reports, and the privilege set.
     */
    private String collectionResponse(CardDavRequest request) {
        // The revision is read once so that sync-token and getctag carry the same value within one
        // response.
        long token = cardService.syncToken(request.ownerId());
        return CardDavXml.okResponse(collectionHref(request),
                CardDavXml.property("d:resourcetype", "<d:collection/><c:addressbook/>"),
                CardDavXml.property("d:displayname", CardDavXml.escape(addressBookName())),
                CardDavXml.property("c:addressbook-description",
                        CardDavXml.escape("Личная адресная книга " + productName())),
                CardDavXml.property("d:sync-token", CardDavXml.escape(syncToken(token))),
                // CalendarServer ctag, same value as the sync token.
                CardDavXml.property("cs:getctag", CardDavXml.escape(syncToken(token))),
                CardDavXml.property("c:supported-address-data",
                        "<c:address-data-type content-type=\"text/vcard\" version=\"3.0\"/>"),
                CardDavXml.property("c:max-resource-size", String.valueOf(MAX_RESOURCE_SIZE)),
                CardDavXml.property("d:supported-report-set",
                        "<d:supported-report><d:report><d:sync-collection/></d:report></d:supported-report>"
                                + "<d:supported-report><d:report><c:addressbook-multiget/></d:report></d:supported-report>"),
                CardDavXml.property("d:current-user-privilege-set", privilegeSet()));
    }

    /** Full read/write privileges. */
    private String privilegeSet() {
        return "<d:privilege><d:read/></d:privilege>"
                + "<d:privilege><d:write-content/></d:privilege>"
                + "<d:privilege><d:bind/></d:privilege>"
                + "<d:privilege><d:unbind/></d:privilege>";
    }

    private String cardResponse(CardDavRequest request, CardDavCard card, boolean withData) {
        List<String> properties = new ArrayList<>();
        // An empty resourcetype marks the card as a non-collection resource.
        properties.add(CardDavXml.property("d:resourcetype", ""));
        properties.add(CardDavXml.property("d:getcontenttype", "text/vcard; charset=utf-8"));
        properties.add(CardDavXml.property("d:getetag", CardDavXml.escape(CardDavETag.quoted(card.getEtag()))));
        if (withData) {
            // The vCard is wrapped as CDATA rather than entity-escaped.
            properties.add(CardDavXml.property("c:address-data", CardDavXml.cdata(card.getVcard())));
        }
        return CardDavXml.okResponse(cardHref(request, card.getUid()), properties.toArray(String[]::new));
    }

    private ResponseEntity<String> multiStatus(java.util.List<String> responses) {
        return ResponseEntity.status(HttpStatus.MULTI_STATUS)
                .contentType(XML_UTF8)
                .header("DAV", DAV_HEADER)
                .cacheControl(CacheControl.noCache())
                .body(CardDavXml.multiStatus(responses));
    }

    /** OPTIONS capability response. {@code DAV} + {@code Allow} are the discovery signal. */
    private ResponseEntity<String> davOptions(String allow) {
        // This response has no body; the capability is carried entirely in the headers.
        return ResponseEntity.ok()
                .header(HttpHeaders.ALLOW, allow)
                .header("DAV", DAV_HEADER)
                .header("MS-Author-Via", "DAV")
                .build();
    }

    private ResponseEntity<String> methodNotAllowed(String allow) {
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED)
                .header(HttpHeaders.ALLOW, allow)
                .build();
    }

    /** {@code valid-address-data} precondition failure for a card the service rejected as malformed. */
    private ResponseEntity<String> invalidAddressData() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .contentType(XML_UTF8)
                .body(CardDavXml.error("c:valid-address-data",
                        "A vCard must carry FN; the contact was left as is"));
    }

    /** {@code need-privileges} precondition failure with the given message. */
    private ResponseEntity<String> forbidden(String message) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .contentType(XML_UTF8)
                .body(CardDavXml.error("d:need-privileges", message));
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    private boolean isOptions(CardDavRequest request) {
        return "OPTIONS".equalsIgnoreCase(request.method());
    }

    private boolean isPropfind(CardDavRequest request) {
        return "PROPFIND".equalsIgnoreCase(request.method());
    }

    private boolean isReport(CardDavRequest request) {
        return "REPORT".equalsIgnoreCase(request.method());
    }

    private static boolean isCreateOnly(CardDavRequest request) {
        String value = request.ifNoneMatch();
        return value != null && "*".equals(value.trim());
    }

    /** Href of the principal: {@code <basePath>principal/}. */
    private String principalHref(CardDavRequest request) {
        return request.basePath() + "principal/";
    }

    private String homeHref(CardDavRequest request) {
        return request.basePath() + "addressbooks/";
    }

    private String collectionHref(CardDavRequest request) {
        return homeHref(request) + ADDRESS_BOOK_SEGMENT + "/";
    }

    private String cardHref(CardDavRequest request, String uid) {
        return collectionHref(request) + uid + ".vcf";
    }

    /** Extract the card uid from a {@code .vcf} href; {@code null} if it isn't one. */
    private String uidFromHref(String href) {
        if (href == null || !href.endsWith(".vcf")) {
            return null;
        }
        // Example: "/dav/addressbooks/contacts/abc.vcf" gives "abc", and a bare "abc.vcf" also
        // gives "abc". A "/x/.vcf" href gives null. The suffix test is case-sensitive, so
        // "abc.VCF" gives null.
        String trimmed = href.substring(0, href.length() - ".vcf".length());
        int slash = trimmed.lastIndexOf('/');
        String uid = slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
        return uid.isBlank() ? null : uid;
    }

    private String syncToken(long revision) {
        return SYNC_TOKEN_PREFIX + revision;
    }

    /**
     * Parse the revision out of {@code urn:layers:carddav:<n>}. Lenient: a
     * missing or unparsable token falls back to 0.
     */
    private long parseSyncToken(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0L;
        }
        String value = raw.trim();
        // The prefix is optional, so a bare "42" parses as 42. A number beyond the range of long
        // throws NumberFormatException and falls back to 0.
        if (value.startsWith(SYNC_TOKEN_PREFIX)) {
            value = value.substring(SYNC_TOKEN_PREFIX.length());
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    /** HTTP-level request as seen by the controller. */
    public record CardDavRequest(
            String method,
            HttpHeaders headers,
            String body,
            String baseUrl,
            UUID ownerId) {

        String basePath() {
            int schemeEnd = baseUrl.indexOf("://");
            if (schemeEnd < 0) return baseUrl;
            int pathStart = baseUrl.indexOf('/', schemeEnd + 3);
            return pathStart < 0 ? "/" : baseUrl.substring(pathStart);
        }

        String depth() {
            // A missing Depth header is treated as "0", so PROPFIND returns only the node itself.
            String depth = headers.getFirst("Depth");
            return depth == null ? "0" : depth.trim();
        }

        String ifMatch() {
            return headers.getFirst(HttpHeaders.IF_MATCH);
        }

        String ifNoneMatch() {
            return headers.getFirst(HttpHeaders.IF_NONE_MATCH);
        }
    }
}
