/*
 * Talks to an Exchange Web Services endpoint by building SOAP envelopes as strings and posting
 * them over HTTPS. It reads and searches message headers, lists folders, fetches MIME bodies,
 * attachments and raw bytes, sends and saves drafts, sets read and flag state, moves and deletes
 * items, and queries free/busy availability. Each public operation follows the same path: an
 * envelope builder escapes caller values with xml() and wraps them in envelope(). Then exchange()
 * adds authentication, enforces the HTTP status and size limits and parses the XML, and request()
 * rejects any first ResponseCode other than NoError. Responses are read by local name in any
 * namespace, and the DISTINGUISHED table maps folder roles to the folder ids used in every
 * folder-scoped request.
 */
package com.eldanix.mailbox.connector;

import com.eldanix.calendar.freebusy.ExternalAvailability;
import com.eldanix.calendar.freebusy.FreeBusyStatus;
import com.eldanix.calendar.freebusy.FreeBusyViews;
import com.eldanix.mailbox.MailboxErrorCode;
import com.eldanix.mailbox.MailboxException;
import com.eldanix.mailbox.MailboxResponses;
import com.eldanix.mailbox.model.MailboxAccount;
import com.eldanix.mailbox.model.MailboxAuthType;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxProvider;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * EWS connector through bounded SOAP operations.
 */
@Service
public class EwsMailboxConnector implements MailboxConnector {
    /**
     * Upper bound on a response body, here 12 MiB. exchange() reads one byte past it so it can
     * tell an oversized body from one that is exactly this size.
     */
    private static final int MAX_EWS_RESPONSE_BYTES = 12 * 1024 * 1024;
    /**
     * Role-to-folder-id table. EnumMap iterates in enum declaration order, so listFolders and
     * roleOf scan roles in that order. A role with no entry, such as OTHER, has no folder id, so
     * fetchHeaders and listFolders skip it.
     */
    private static final Map<MailboxFolderRole, String> DISTINGUISHED = new EnumMap<>(Map.of(
            MailboxFolderRole.INBOX, "inbox",
            MailboxFolderRole.SENT, "sentitems",
            MailboxFolderRole.DRAFTS, "drafts",
            MailboxFolderRole.TRASH, "deleteditems",
            MailboxFolderRole.JUNK, "junkemail",
            MailboxFolderRole.ARCHIVE, "archivemsgfolderroot"));
    /**
     * One client is shared by every call. Its 15-second connect timeout is separate from the
     * 45-second per-request timeout set in exchange().
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    @Override
    public MailboxProvider provider() {
        return MailboxProvider.EWS;
    }

    @Override
    public void test(MailboxAccount account, String credential) {
        // Sends a GetFolder for the inbox and discards the answer. The test passes when no
        // MailboxException is thrown, and auth, transport, size and ResponseCode failures all
        // surface as one.
        request(account, credential, getFolderEnvelope("inbox"));
    }

    @Override
    public List<MailboxRemoteMessage> fetchHeaders(
            MailboxAccount account,
            String credential,
            Instant since,
            int limit,
            Set<MailboxFolderRole> roles) {
        // A null or empty role set returns an empty list without contacting the server.
        if (roles == null || roles.isEmpty()) {
            return List.of();
        }
        List<MailboxRemoteMessage> result = new ArrayList<>();
        // Walks the enum rather than the caller's set, so folders are fetched in declaration
        // order. Each folder gets its own FindItem with the full limit, so a limit of 50 with
        // INBOX and SENT can return up to 100 messages.
        for (MailboxFolderRole role : MailboxFolderRole.values()) {
            String folderId = DISTINGUISHED.get(role);
            if (folderId != null && roles.contains(role)) {
                result.addAll(fetchFolder(account, credential, since, limit, role, folderId));
            }
        }
        return result;
    }

    @Override
    public List<MailboxRemoteMessage> searchHeaders(
            MailboxAccount account, String credential, String query, String folderName, int limit) {
        // A null query becomes empty. A blank query or a limit below 1 returns an empty list
        // without a request, so the envelope never carries MaxEntriesReturned="0".
        String needle = query == null ? "" : query.trim();
        if (needle.isEmpty() || limit < 1) {
            return List.of();
        }
        // roleOfDistinguished only ever returns INBOX or a table key, so the id always comes from
        // the table. For example, a folder name of "Sent" resolves to SENT and then to
        // "sentitems".
        MailboxFolderRole role = roleOfDistinguished(folderName);
        String distinguished = DISTINGUISHED.getOrDefault(role, "inbox");
        // QueryString is passed to Exchange's full-text search.
        Document document = request(account, credential, searchEnvelope(needle, distinguished, limit));
        // Found items are turned into messages the same way as in fetchFolder, including the extra
        // GetItem for meeting items.
        return parseFoundItems(account, credential, document, role, distinguished);
    }

    /**
     * Matches a folder name against the distinguished ids or role names; anything
     * unknown falls back to INBOX.
     */
    private static MailboxFolderRole roleOfDistinguished(String folderName) {
        // Null or blank names resolve to INBOX.
        if (folderName == null || folderName.isBlank()) {
            return MailboxFolderRole.INBOX;
        }
        String wanted = folderName.trim();
        for (Map.Entry<MailboxFolderRole, String> e : DISTINGUISHED.entrySet()) {
            // The name matches case-insensitively on either column. "JunkEmail" matches the id
            // "junkemail", "junk" matches the role name JUNK, and "Archive" matches ARCHIVE by
            // role name even though its id differs.
            if (e.getValue().equalsIgnoreCase(wanted) || e.getKey().name().equalsIgnoreCase(wanted)) {
                return e.getKey();
            }
        }
        return MailboxFolderRole.INBOX;
    }

    /**
     * Unlike findItemsEnvelope, this has no date restriction and no BodyType or item:Body request.
     * Only the three threading fields are added to the default shape. The folder id and query pass
     * through xml(); limit is an int, so it prints as digits.
     */
    private static String searchEnvelope(String query, String folderId, int limit) {
        return envelope("<m:FindItem Traversal=\"Shallow\">"
                + "<m:ItemShape><t:BaseShape>Default</t:BaseShape>"
                + "<t:AdditionalProperties>"
                + "<t:FieldURI FieldURI=\"message:InternetMessageId\"/>"
                + "<t:FieldURI FieldURI=\"message:References\"/>"
                + "<t:FieldURI FieldURI=\"message:InReplyTo\"/>"
                + "</t:AdditionalProperties></m:ItemShape>"
                + "<m:IndexedPageItemView MaxEntriesReturned=\"" + limit
                + "\" Offset=\"0\" BasePoint=\"Beginning\"/>"
                + "<m:SortOrder><t:FieldOrder Order=\"Descending\">"
                + "<t:FieldURI FieldURI=\"item:DateTimeReceived\"/>"
                + "</t:FieldOrder></m:SortOrder>"
                + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"" + xml(folderId) + "\"/>"
                + "</m:ParentFolderIds>"
                + "<m:QueryString>" + xml(query) + "</m:QueryString>"
                + "</m:FindItem>");
    }

    @Override
    public List<MailboxRemoteFolder> listFolders(MailboxAccount account, String credential) {
        // Issues one GetFolder per table entry, one after another. A folder that fails is left out
        // of the list, so the result can be shorter than the table.
        List<MailboxRemoteFolder> result = new ArrayList<>();
        for (Map.Entry<MailboxFolderRole, String> e : DISTINGUISHED.entrySet()) {
            try {
                Document document = request(account, credential, getFolderEnvelope(e.getValue()));
                // The display name falls back to the distinguished id when the server sends none
                // or a blank one.
                String name = firstText(document, "DisplayName");
                // number() turns missing or non-numeric counts into 0, so an absent UnreadCount
                // reads as zero unread rather than failing.
                result.add(new MailboxRemoteFolder(
                        name == null || name.isBlank() ? e.getValue() : name,
                        e.getKey(),
                        number(firstText(document, "TotalCount")),
                        number(firstText(document, "UnreadCount")),
                        true));
            } catch (MailboxException ignored) {
                // A mailbox may not expose every distinguished folder; keep the refresh usable.
            }
        }
        return result;
    }

    private List<MailboxRemoteMessage> fetchFolder(
            MailboxAccount account,
            String credential,
            Instant since,
            int limit,
            MailboxFolderRole role,
            String folderId) {
        // The FindItem is restricted to items received at or after since, sorted newest first and
        // capped at limit.
        Document document = request(account, credential, findItemsEnvelope(since, limit, folderId));
        return parseFoundItems(account, credential, document, role, folderId);
    }

    /**
     * Shared by {@link #fetchFolder} and {@link #searchHeaders}. Meeting item types
     * need a second {@code GetItem} for their {@code MimeContent} to expose the
     * calendar payload.
     */
    private List<MailboxRemoteMessage> parseFoundItems(
            MailboxAccount account, String credential, Document document, MailboxFolderRole role, String folderId) {
        List<MailboxRemoteMessage> result = new ArrayList<>();
        // itemElements collects every element child of every Items element in the response, in
        // document order.
        for (Element item : itemElements(document)) {
            // An item without an ItemId element cannot be addressed later, so it is skipped.
            String itemId = descendantAttribute(item, "ItemId", "Id");
            if (itemId == null) {
                continue;
            }
            String localName = item.getLocalName();
            String calendarPayload = null;
            // Local names beginning with "Meeting", such as MeetingRequest, trigger one extra
            // GetItem each. An exception from that call is not caught here, so a single failing
            // meeting item aborts the whole list.
            if (localName != null && localName.startsWith("Meeting")) {
                MailboxRemoteMessage full = fetchBody(account, credential, folderId, itemId);
                // Only the calendar payload of the full parse is kept. All other fields come from
                // the FindItem response.
                calendarPayload = full.calendarPayload();
            }
            // Each field comes from the first descendant with that local name anywhere inside the
            // item. Timestamps that Instant.parse rejects become null, and IsRead maps to TRUE,
            // FALSE or null through bool().
            result.add(new MailboxRemoteMessage(
                    folderId,
                    role,
                    itemId,
                    descendantText(item, "InternetMessageId"),
                    descendantText(item, "Subject"),
                    mailbox(item, "From"),
                    mailboxes(item, "ToRecipients"),
                    mailboxes(item, "CcRecipients"),
                    instant(descendantText(item, "DateTimeReceived")),
                    instant(descendantText(item, "DateTimeSent")),
                    null,
                    descendantText(item, "References"),
                    descendantText(item, "InReplyTo"),
                    calendarPayload,
                    descendantText(item, "Body"),
                    null,
                    bool(descendantText(item, "IsRead")),
                    null,
                    List.of()));
        }
        return result;
    }

    @Override
    public MailboxRemoteMessage fetchBody(MailboxAccount account, String credential, String folder, String remoteId) {
        // GetItem asks for AllProperties plus MimeContent, which holds the full message as base64
        // text.
        Document document = request(account, credential, getItemEnvelope(remoteId));
        String encoded = firstText(document, "MimeContent");
        // A missing or blank MimeContent means there is nothing to parse.
        if (encoded == null || encoded.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
        }
        try {
            // Decodes with the basic base64 decoder. The folder string is mapped to a role by
            // exact id match, so an unknown folder becomes OTHER. An IllegalArgumentException from
            // decoding or from the parser becomes BODY_NOT_FOUND.
            return MailboxMimeParser.parse(
                    Base64.getDecoder().decode(encoded),
                    folder,
                    roleOf(folder),
                    remoteId,
                    true);
        } catch (IllegalArgumentException ex) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND, ex);
        }
    }

    @Override
    public byte[] fetchRaw(MailboxAccount account, String credential, String folder, String remoteId) {
        // Uses the same GetItem as fetchBody, but returns the decoded bytes without any MIME
        // parsing.
        Document document = request(account, credential, getItemEnvelope(remoteId));
        String encoded = firstText(document, "MimeContent");
        if (encoded == null || encoded.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
        }
        // Reject before decoding when the base64 payload is already too large.
        if (encoded.length() * 3L / 4L > 67108864L) {
            // The length is multiplied as a long, so a very long string cannot overflow int
            // arithmetic. A 4,000-character payload estimates 3,000 decoded bytes, and only the
            // estimate is compared with the fixed limit before any decoding is done.
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
        }
        try {
            // The MIME decoder ignores line separators and other characters outside the base64
            // alphabet, so wrapped MimeContent still decodes.
            return Base64.getMimeDecoder().decode(encoded);
        } catch (IllegalArgumentException ex) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND, ex);
        }
    }

    public void sendMime(MailboxAccount account, String credential, byte[] mime) {
        // The whole message is base64-encoded in memory. No size check is made here before the
        // request.
        String encoded = Base64.getEncoder().encodeToString(mime);
        // CreateItem with SendAndSaveCopy sends the message and keeps a copy in sentitems. The
        // returned document is not read beyond the ResponseCode check in request().
        request(account, credential, sendItemEnvelope(encoded));
    }

    @Override
    public MailboxAttachmentContent fetchAttachment(
            MailboxAccount account, String credential, String folder, String remoteId, String partPath) {
        // Fetches the full MIME content of the item, because a single part can only be located
        // after the whole message is parsed.
        Document document = request(account, credential, getItemEnvelope(remoteId));
        String encoded = firstText(document, "MimeContent");
        if (encoded == null || encoded.isBlank()) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
        }
        try {
            // An empty Properties object gives a session with no transport settings, used here
            // only for parsing the decoded bytes.
            MimeMessage message = new MimeMessage(
                    Session.getInstance(new Properties()),
                    new ByteArrayInputStream(Base64.getDecoder().decode(encoded)));
            // partPath is resolved inside the parsed message, and a null result means no part
            // exists at that path.
            Part part = MailboxMimeParser.partAt(message, partPath);
            if (part == null) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_BODY_NOT_FOUND);
            }
            // The stream is closed by try-with-resources. The entire part is read into memory.
            try (InputStream in = part.getInputStream()) {
                return new MailboxAttachmentContent(part.getFileName(), part.getContentType(), in.readAllBytes());
            }
        } catch (IllegalArgumentException | IOException | MessagingException ex) {
            // Decode, I/O and MIME parse failures map to MESSAGE_INVALID, unlike fetchBody, which
            // maps decode failures to BODY_NOT_FOUND.
            throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_INVALID, ex);
        }
    }

    @Override
    public String saveDraft(MailboxAccount account, String credential, byte[] mime, String replaceRemoteId) {
        String encoded = Base64.getEncoder().encodeToString(mime);
        // The new draft is created first. If this call throws, the old draft is never touched.
        Document document = request(account, credential, saveDraftEnvelope(encoded));
        // Takes the Id of the first ItemId element anywhere in the response. If none is found,
        // null is returned as the saved id.
        String saved = descendantAttributeAnywhere(document, "ItemId", "Id");
        // The old draft is deleted only when a non-blank id was given, and it is moved to
        // deleteditems rather than hard-deleted.
        if (replaceRemoteId != null && !replaceRemoteId.isBlank()) {
            try {
                request(account, credential,
                        envelope("<m:DeleteItem DeleteType=\"MoveToDeletedItems\"><m:ItemIds>"
                                + "<t:ItemId Id=\"" + xml(replaceRemoteId) + "\"/>"
                                + "</m:ItemIds></m:DeleteItem>"));
            } catch (MailboxException ignored) {
                // The replacement draft already exists; a leftover old draft is not data loss.
            }
        }
        return saved;
    }

    /**
     * Scans the whole document in document order and returns the first matching element that
     * actually carries the attribute, skipping ones that do not.
     */
    private static String descendantAttributeAnywhere(Document document, String localName, String attribute) {
        NodeList all = document.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < all.getLength(); i++) {
            Node node = all.item(i);
            if (node instanceof Element element && element.hasAttribute(attribute)) {
                return element.getAttribute(attribute);
            }
        }
        return null;
    }

    @Override
    public void setSeen(MailboxAccount account, String credential, String folder, String remoteId, boolean seen) {
        // Only the item id addresses the change; the folder argument is not sent.
        request(account, credential, setIsReadEnvelope(remoteId, seen));
    }

    @Override
    public void setFlagged(MailboxAccount account, String credential, String folder, String remoteId, boolean flagged) {
        // As with setSeen, only the item id is sent. FlagStatus becomes Flagged or NotFlagged.
        request(account, credential, setFlagEnvelope(remoteId, flagged));
    }

    private Document request(MailboxAccount account, String credential, String envelope) {
        // Transport, status, size and XML failures are already thrown by exchange().
        Document document = exchange(account, credential, envelope);
        // Only the first ResponseCode in the document is checked, and a response with no
        // ResponseCode at all counts as success.
        String responseCode = firstText(document, "ResponseCode");
        // Any code other than NoError, including ErrorItemNotFound, becomes CONNECTION_FAILED.
        // deleteMessages therefore calls exchange() directly.
        if (responseCode != null && !"NoError".equals(responseCode)) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
        }
        return document;
    }

    private Document exchange(MailboxAccount account, String credential, String envelope) {
        // The URL is validated on every call, so a bad account URL fails before any network
        // traffic.
        URI uri = endpoint(account.getEwsUrl());
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(45))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("Accept", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(envelope, StandardCharsets.UTF_8));
        // BEARER_TOKEN sends the credential as a bearer token. Every other auth type sends Basic,
        // for example username "u" with credential "p" encodes the UTF-8 bytes of "u:p".
        if (account.getAuthType() == MailboxAuthType.BEARER_TOKEN) {
            builder.header("Authorization", "Bearer " + credential);
        } else {
            String token = Base64.getEncoder().encodeToString(
                    (account.getUsername() + ":" + credential).getBytes(StandardCharsets.UTF_8));
            builder.header("Authorization", "Basic " + token);
        }
        try {
            HttpResponse<InputStream> response =
                    client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            // 401 and 403 are checked before the general range test so that they report
            // AUTH_FAILED rather than CONNECTION_FAILED.
            if (response.statusCode() == 401 || response.statusCode() == 403) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_AUTH_FAILED);
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
            }
            final byte[] body;
            try (InputStream input = response.body()) {
                // Reading at most cap plus one bytes bounds memory. A body of exactly 12 MiB
                // passes, and one byte more fails the next check.
                body = input.readNBytes(MAX_EWS_RESPONSE_BYTES + 1);
            }
            if (body.length > MAX_EWS_RESPONSE_BYTES) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_MESSAGE_TOO_LARGE);
            }
            // A parse error here is caught by the generic handler below and reported as
            // CONNECTION_FAILED.
            return parse(body);
        } catch (MailboxException expected) {
            // Rethrown unchanged so the generic catch below does not rewrap AUTH_FAILED or
            // MESSAGE_TOO_LARGE as CONNECTION_FAILED.
            throw expected;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the blocking send cleared, so callers can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, ex);
        } catch (Exception ex) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED, ex);
        }
    }

    private static URI endpoint(String value) {
        try {
            URI uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new IllegalArgumentException();
            }
            return uri;
        } catch (RuntimeException ex) {
            throw new MailboxException(MailboxErrorCode.MAILBOX_FIELD_INVALID, ex);
        }
    }

    /**
     * A new factory is built per response. Namespace awareness is required because every lookup in
     * this class uses getElementsByTagNameNS with a "*" namespace.
     */
    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // With doctype declarations disallowed, any response containing a DOCTYPE fails to parse
        // and surfaces from exchange() as CONNECTION_FAILED.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /**
     * Text and other non-element children, such as whitespace between items, are skipped. Items
     * elements anywhere in the document contribute, in document order.
     */
    private static List<Element> itemElements(Document document) {
        List<Element> values = new ArrayList<>();
        NodeList roots = document.getElementsByTagNameNS("*", "Items");
        for (int i = 0; i < roots.getLength(); i++) {
            NodeList children = roots.item(i).getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                if (children.item(j) instanceof Element element) {
                    values.add(element);
                }
            }
        }
        return values;
    }

    /**
     * Reads only the first Mailbox under the first matching container, giving a list of zero or
     * one address.
     */
    private static List<MailboxResponses.Address> mailbox(Element item, String containerName) {
        Element container = descendant(item, containerName);
        if (container == null) {
            return List.of();
        }
        Element mailbox = descendant(container, "Mailbox");
        if (mailbox == null) {
            return List.of();
        }
        return List.of(new MailboxResponses.Address(
                descendantText(mailbox, "EmailAddress"),
                descendantText(mailbox, "Name")));
    }

    /**
     * Collects every Mailbox at any depth under each named container, in document order. A missing
     * container contributes nothing.
     */
    private static List<MailboxResponses.Address> mailboxes(Element item, String... containerNames) {
        List<MailboxResponses.Address> values = new ArrayList<>();
        for (String containerName : containerNames) {
            Element container = descendant(item, containerName);
            if (container == null) {
                continue;
            }
            NodeList mailboxes = container.getElementsByTagNameNS("*", "Mailbox");
            for (int i = 0; i < mailboxes.getLength(); i++) {
                // The cast holds because getElementsByTagNameNS returns only element nodes.
                Element mailbox = (Element) mailboxes.item(i);
                values.add(new MailboxResponses.Address(
                        descendantText(mailbox, "EmailAddress"),
                        descendantText(mailbox, "Name")));
            }
        }
        return values;
    }

    /**
     * Returns the first match in document order at any depth and in any namespace, or null when
     * there is none.
     */
    private static Element descendant(Element root, String localName) {
        NodeList values = root.getElementsByTagNameNS("*", localName);
        return values.getLength() == 0 ? null : (Element) values.item(0);
    }

    private static String descendantText(Element root, String localName) {
        Element element = descendant(root, localName);
        // getTextContent concatenates all descendant text, so an element with children yields
        // their joined text.
        return element == null ? null : element.getTextContent();
    }

    private static String descendantAttribute(Element root, String localName, String attribute) {
        Element element = descendant(root, localName);
        return element == null ? null : element.getAttribute(attribute);
    }

    /**
     * Same first-match rule as descendant(), but across the whole document, so it finds the first
     * occurrence in any response message.
     */
    private static String firstText(Document document, String localName) {
        NodeList values = document.getElementsByTagNameNS("*", localName);
        return values.getLength() == 0 ? null : values.item(0).getTextContent();
    }

    private static String text(Element element, String localName) {
        NodeList values = element.getElementsByTagNameNS("*", localName);
        return values.getLength() == 0 ? null : values.item(0).getTextContent();
    }

    /**
     * Unlike roleOfDistinguished, only the id column is matched. Role names, null and unknown ids
     * all give OTHER, because equalsIgnoreCase(null) is false.
     */
    private static MailboxFolderRole roleOf(String folderId) {
        for (Map.Entry<MailboxFolderRole, String> e : DISTINGUISHED.entrySet()) {
            if (e.getValue().equalsIgnoreCase(folderId)) {
                return e.getKey();
            }
        }
        return MailboxFolderRole.OTHER;
    }

    /**
     * Null, blank or non-numeric input gives 0. " 42 " trims to 42.
     */
    private static long number(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Three-state result. "TRUE" gives TRUE, "false " gives FALSE, and "yes" or blank gives null
     * so the caller can tell unknown from false.
     */
    private static Boolean bool(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String normalized = value.trim();
        if ("true".equalsIgnoreCase(normalized)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(normalized)) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * Instant.parse needs an ISO-8601 instant with a zone designator such as a trailing Z.
     * Anything else becomes null instead of failing the whole item.
     */
    private static Instant instant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * The distinguished id is escaped because it is placed inside a double-quoted attribute.
     */
    static String getFolderEnvelope(String distinguishedId) {
        return envelope("<m:GetFolder><m:FolderShape><t:BaseShape>AllProperties</t:BaseShape></m:FolderShape>"
                + "<m:FolderIds><t:DistinguishedFolderId Id=\"" + xml(distinguishedId) + "\"/></m:FolderIds>"
                + "</m:GetFolder>");
    }

    /**
     * since is written with Instant.toString, which is ISO-8601 in UTC. The restriction is
     * greater-than-or-equal, so an item received exactly at since is included. With a descending
     * sort and MaxEntriesReturned, the result is the newest limit items; BodyType Text plus
     * item:Body asks for a plain-text body.
     */
    static String findItemsEnvelope(Instant since, int limit, String folderId) {
        String body = "<m:FindItem Traversal=\"Shallow\">"
                + "<m:ItemShape><t:BaseShape>Default</t:BaseShape>"
                + "<t:BodyType>Text</t:BodyType>"
                + "<t:AdditionalProperties>"
                + "<t:FieldURI FieldURI=\"message:InternetMessageId\"/>"
                + "<t:FieldURI FieldURI=\"message:References\"/>"
                + "<t:FieldURI FieldURI=\"message:InReplyTo\"/>"
                + "<t:FieldURI FieldURI=\"item:Body\"/>"
                + "</t:AdditionalProperties></m:ItemShape>"
                + "<m:IndexedPageItemView MaxEntriesReturned=\"" + limit
                + "\" Offset=\"0\" BasePoint=\"Beginning\"/>"
                + "<m:Restriction><t:IsGreaterThanOrEqualTo>"
                + "<t:FieldURI FieldURI=\"item:DateTimeReceived\"/>"
                + "<t:FieldURIOrConstant><t:Constant Value=\"" + since + "\"/></t:FieldURIOrConstant>"
                + "</t:IsGreaterThanOrEqualTo></m:Restriction>"
                + "<m:SortOrder><t:FieldOrder Order=\"Descending\">"
                + "<t:FieldURI FieldURI=\"item:DateTimeReceived\"/>"
                + "</t:FieldOrder></m:SortOrder>"
                + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"" + xml(folderId) + "\"/>"
                + "</m:ParentFolderIds></m:FindItem>";
        return envelope(body);
    }

    /**
     * AllProperties with IncludeMimeContent true is what fetchBody, fetchRaw and fetchAttachment
     * read MimeContent from.
     */
    private static String getItemEnvelope(String itemId) {
        return envelope("<m:GetItem><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape>"
                + "<t:IncludeMimeContent>true</t:IncludeMimeContent></m:ItemShape>"
                + "<m:ItemIds><t:ItemId Id=\"" + xml(itemId) + "\"/></m:ItemIds></m:GetItem>");
    }

    /**
     * Base64 output uses only letters, digits, '+', '/' and '=', none of which need XML escaping,
     * so it is inserted without xml().
     */
    private static String sendItemEnvelope(String mimeBase64) {
        return envelope("<m:CreateItem MessageDisposition=\"SendAndSaveCopy\">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"sentitems\"/></m:SavedItemFolderId>"
                + "<m:Items><t:Message><t:MimeContent CharacterSet=\"UTF-8\">"
                + mimeBase64 + "</t:MimeContent></t:Message></m:Items></m:CreateItem>");
    }

    /**
     * SaveOnly stores the message without sending it. It goes into drafts and is marked read.
     */
    static String saveDraftEnvelope(String mimeBase64) {
        return envelope("<m:CreateItem MessageDisposition=\"SaveOnly\">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"drafts\"/></m:SavedItemFolderId>"
                + "<m:Items><t:Message><t:MimeContent CharacterSet=\"UTF-8\">"
                + mimeBase64 + "</t:MimeContent><t:IsRead>true</t:IsRead></t:Message></m:Items>"
                + "</m:CreateItem>");
    }

    /**
     * seen prints as the literal true or false that the IsRead element takes. AutoResolve resolves
     * change-key conflicts on the server, and read receipts are suppressed.
     */
    static String setIsReadEnvelope(String itemId, boolean seen) {
        return envelope("<m:UpdateItem MessageDisposition=\"SaveOnly\" "
                + "ConflictResolution=\"AutoResolve\" SuppressReadReceipts=\"true\"><m:ItemChanges>"
                + "<t:ItemChange><t:ItemId Id=\"" + xml(itemId) + "\"/><t:Updates>"
                + "<t:SetItemField><t:FieldURI FieldURI=\"message:IsRead\"/>"
                + "<t:Message><t:IsRead>" + seen + "</t:IsRead></t:Message>"
                + "</t:SetItemField></t:Updates></t:ItemChange></m:ItemChanges></m:UpdateItem>");
    }

    static String setFlagEnvelope(String itemId, boolean flagged) {
        // The flagged boolean selects between the two FlagStatus values, Flagged and NotFlagged.
        return envelope("<m:UpdateItem MessageDisposition=\"SaveOnly\" "
                + "ConflictResolution=\"AutoResolve\" SuppressReadReceipts=\"true\"><m:ItemChanges>"
                + "<t:ItemChange><t:ItemId Id=\"" + xml(itemId) + "\"/><t:Updates>"
                + "<t:SetItemField><t:FieldURI FieldURI=\"item:Flag\"/>"
                + "<t:Item><t:Flag><t:FlagStatus>" + (flagged ? "Flagged" : "NotFlagged")
                + "</t:FlagStatus></t:Flag></t:Item>"
                + "</t:SetItemField></t:Updates></t:ItemChange></m:ItemChanges></m:UpdateItem>");
    }

    @Override
    public String moveMessage(MailboxAccount account, String credential, String fromFolder, String remoteId, String toFolder) {
        // MoveItem is scoped by item id alone, so fromFolder is not used here.
        Document response = request(account, credential, moveItemEnvelope(remoteId, toFolder));
        // The first ItemId in the response is taken as the moved item's new id. null is returned
        // when the response has none.
        NodeList ids = response.getElementsByTagNameNS("*", "ItemId");
        if (ids.getLength() == 0) {
            return null;
        }
        // getNamedItem returns null when the element has no Id attribute, which also yields a null
        // result.
        Node id = ids.item(0).getAttributes().getNamedItem("Id");
        return id == null ? null : id.getNodeValue();
    }

    /**
     * The target is written as a DistinguishedFolderId, so toFolder must be a distinguished id
     * such as "deleteditems".
     */
    static String moveItemEnvelope(String itemId, String toFolderId) {
        return envelope("<m:MoveItem><m:ToFolderId>"
                + "<t:DistinguishedFolderId Id=\"" + xml(toFolderId) + "\"/>"
                + "</m:ToFolderId><m:ItemIds>"
                + "<t:ItemId Id=\"" + xml(itemId) + "\"/></m:ItemIds></m:MoveItem>");
    }

    @Override
    public void deleteMessages(MailboxAccount account, String credential, String folder, List<String> remoteIds) {
        // Deletes one item per request, in list order. If a later item fails, the earlier
        // deletions have already happened.
        for (String remoteId : remoteIds) {
            Document response = exchange(account, credential, deleteItemEnvelope(remoteId));
            String code = firstText(response, "ResponseCode");
            // An item that is already gone counts as deleted.
            if (code != null && !"NoError".equals(code) && !"ErrorItemNotFound".equals(code)) {
                throw new MailboxException(MailboxErrorCode.MAILBOX_CONNECTION_FAILED);
            }
        }
    }

    static String deleteItemEnvelope(String itemId) {
        // HardDelete removes the item without moving it to deleteditems. No meeting cancellations
        // or read receipts are sent.
        return envelope("<m:DeleteItem DeleteType=\"HardDelete\" SuppressReadReceipts=\"true\" "
                + "SendMeetingCancellations=\"SendToNone\"><m:ItemIds>"
                + "<t:ItemId Id=\"" + xml(itemId) + "\"/></m:ItemIds></m:DeleteItem>");
    }

    public List<ExternalAvailability.Answer> availability(
            MailboxAccount account, String credential, List<String> emails, Instant from, Instant to) {
        // A null or empty address list returns an empty answer without a request.
        if (emails == null || emails.isEmpty()) {
            return List.of();
        }
        Document response = request(account, credential, availabilityEnvelope(emails, from, to));
        return parseAvailability(response, emails);
    }

    static String availabilityEnvelope(List<String> emails, Instant from, Instant to) {
        StringBuilder mailboxes = new StringBuilder();
        // One MailboxData per address, in list order. parseAvailability depends on that order to
        // pair responses with addresses.
        for (String email : emails) {
            mailboxes.append("<t:MailboxData><t:Email><t:Address>")
                    .append(xml(email))
                    .append("</t:Address></t:Email>")
                    .append("<t:AttendeeType>Required</t:AttendeeType>")
                    .append("<t:ExcludeConflicts>false</t:ExcludeConflicts></t:MailboxData>");
        }
        // TimeZone is fixed to UTC, so the response's local times are read back as UTC.
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
        // Both standard and daylight bias are zero, so the transition rules never shift times. The
        // formatter drops fractional seconds, so an instant at 09:30:15.500Z is written ending in
        // T09:30:15. Busy intervals are merged at 30 minutes and only the FreeBusy view is
        // requested.
        return envelope("<m:GetUserAvailabilityRequest>"
                + "<t:TimeZone><t:Bias>0</t:Bias>"
                + "<t:StandardTime><t:Bias>0</t:Bias><t:Time>02:00:00</t:Time>"
                + "<t:DayOrder>1</t:DayOrder><t:Month>1</t:Month><t:DayOfWeek>Sunday</t:DayOfWeek></t:StandardTime>"
                + "<t:DaylightTime><t:Bias>0</t:Bias><t:Time>02:00:00</t:Time>"
                + "<t:DayOrder>1</t:DayOrder><t:Month>1</t:Month><t:DayOfWeek>Sunday</t:DayOfWeek></t:DaylightTime>"
                + "</t:TimeZone>"
                + "<m:MailboxDataArray>" + mailboxes + "</m:MailboxDataArray>"
                + "<t:FreeBusyViewOptions>"
                + "<t:TimeWindow><t:StartTime>" + stamp.format(from) + "</t:StartTime>"
                + "<t:EndTime>" + stamp.format(to) + "</t:EndTime></t:TimeWindow>"
                + "<t:MergedFreeBusyIntervalInMinutes>30</t:MergedFreeBusyIntervalInMinutes>"
                + "<t:RequestedView>FreeBusy</t:RequestedView>"
                + "</t:FreeBusyViewOptions></m:GetUserAvailabilityRequest>");
    }

    private static List<ExternalAvailability.Answer> parseAvailability(Document document, List<String> emails) {
        List<ExternalAvailability.Answer> answers = new ArrayList<>();
        // Responses are matched to the requested emails by index.
        NodeList responses = document.getElementsByTagNameNS("*", "FreeBusyResponse");
        // Pairs the i-th FreeBusyResponse with the i-th requested address and stops at the shorter
        // of the two. Surplus responses or addresses are dropped.
        for (int i = 0; i < responses.getLength() && i < emails.size(); i++) {
            Element response = (Element) responses.item(i);
            String email = emails.get(i);
            List<ExternalAvailability.Slot> slots = new ArrayList<>();
            NodeList events = response.getElementsByTagNameNS("*", "CalendarEvent");
            for (int j = 0; j < events.getLength(); j++) {
                Element event = (Element) events.item(j);
                // Events whose start or end is missing or unparseable are skipped rather than
                // failing the answer.
                Instant start = instantOf(text(event, "StartTime"));
                Instant end = instantOf(text(event, "EndTime"));
                if (start != null && end != null) {
                    slots.add(new ExternalAvailability.Slot(start, end, statusOf(text(event, "BusyType"))));
                }
            }
            // The working-hours view can be null when the response has no usable WorkingPeriod.
            answers.add(new ExternalAvailability.Answer(email, slots, workingHoursOf(response)));
        }
        return answers;
    }

    private static FreeBusyStatus statusOf(String busyType) {
        // A missing BusyType, and any string other than the three listed, is reported as BUSY.
        if (busyType == null) {
            return FreeBusyStatus.BUSY;
        }
        return switch (busyType) {
            case "Free" -> FreeBusyStatus.FREE;
            case "Tentative" -> FreeBusyStatus.TENTATIVE;
            case "OOF" -> FreeBusyStatus.OUT_OF_OFFICE;
            default -> FreeBusyStatus.BUSY;
        };
    }

    /**
     * Reads only the first WorkingPeriod and applies its window to every day it lists.
     */
    private static FreeBusyViews.WorkingHoursView workingHoursOf(Element response) {
        // Without a WorkingPeriod there are no working hours to report, so null is returned.
        NodeList periods = response.getElementsByTagNameNS("*", "WorkingPeriod");
        if (periods.getLength() == 0) {
            return null;
        }
        Element period = (Element) periods.item(0);
        String dayText = text(period, "DayOfWeek");
        Integer start = intOf(text(period, "StartTimeInMinutes"));
        Integer end = intOf(text(period, "EndTimeInMinutes"));
        // A period lacking numeric start or end minutes gives no working hours at all rather than
        // a partial window.
        if (start == null || end == null) {
            return null;
        }
        String timezone = text(response, "TimeZoneName");
        // Minutes become HH:mm, so 540 gives "09:00" and 1050 gives "17:30". DayOfWeek text such
        // as "Monday Tuesday" splits on whitespace into MONDAY and TUESDAY. A missing TimeZoneName
        // gives "UTC".
        return new FreeBusyViews.WorkingHoursView(
                dayText == null || dayText.isBlank() ? List.of()
                        : Arrays.stream(dayText.trim().split("\\s+")).map(s -> s.toUpperCase(Locale.ROOT)).toList(),
                String.format("%02d:%02d", start / 60, start % 60),
                String.format("%02d:%02d", end / 60, end % 60),
                timezone == null || timezone.isBlank() ? "UTC" : timezone);
    }

    private static Integer intOf(String value) {
        try {
            // Trims before parsing. Null or non-numeric text gives null rather than 0, so callers
            // can tell absent from zero.
            return value == null ? null : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Instant instantOf(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // EWS returns these as naive local times interpreted against the
            // TimeZone block sent in the request; the request uses a fixed UTC
            // zone, so the naive timestamp is treated as UTC here too.
            return LocalDateTime.parse(value.trim()).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    private static String envelope(String body) {
        // Every request carries the same three namespace prefixes and a RequestServerVersion of
        // Exchange2013. The s, m and t prefixes used by every builder rely on these declarations.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\" "
                + "xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">"
                + "<s:Header><t:RequestServerVersion Version=\"Exchange2013\"/></s:Header>"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /**
     * & is replaced first. Done last, it would turn the "&lt;" produced for "<" into "&amp;lt;".
     * For example, a<"b becomes a&lt;&quot;b. Apostrophes pass through, and every attribute built
     * in this class is double-quoted. null becomes an empty string.
     */
    private static String xml(String value) {
        return value == null ? "" : value
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
