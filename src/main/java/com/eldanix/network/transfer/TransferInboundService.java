/*
 * Receives sealed objects that other nodes push to this installation, stores each as an INBOUND
 * TransferItem keyed by envelopeId, and records a verdict for it. receiveInbound checks the
 * envelope, its sender and its payload before saving. receiveBlob attaches the sealed bytes of a
 * FILE to that row. land hands items addressed to a person to the DM or channel services. accept,
 * reject and expireSweep go through decide, which queues a signed receipt; attemptReceiptDelivery
 * sends it at once, or later from redeliverReceiptsDue with backoff, while receiveReceipt applies
 * a recipient's signed verdict to an OUTBOUND row and deletes that row's blob.
 */
package com.eldanix.network.transfer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactBlockRepository;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.contact.NetworkContactService;
import com.eldanix.network.contact.NodeEndpointResolver;
import com.eldanix.network.channel.NetworkChannelService;
import com.eldanix.network.users.NetworkDmService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * The receiving side of {@link TransferService}: sealed objects other nodes hand this
 * installation ({@code POST /v1/network/transfer/inbound}, {@code /blob/{envelopeId}}), the owner's
 * inbox and decision, the signed receipt sent back ({@code POST /v1/network/transfer/receipts} on
 * the sender), and receipts arriving for objects this node sent.
 *
 * <p>An envelope is stored only after the sender's card verifies, belongs to the claimed sender,
 * the envelope signature holds under that key, it is addressed here, fresh, and the sealed payload
 * opens with this node's key to exactly the signed {@code payloadHash}. The sender must be a
 * contact this node confirmed, or present a live receive code minted here.
 */
@Service
public class TransferInboundService {

    private static final Logger log = LoggerFactory.getLogger(TransferInboundService.class);

    /**
     * Direction value as stored in rows; every query and filter in this class compares against
     * this string.
     */
    static final String INBOUND = TransferItem.Direction.INBOUND.name();
    /**
     * How far a sender's clock may run ahead. With now at 12:00, an issuedAt of 12:04 passes and
     * 12:06 is refused. Expiry gets no such slack.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);
    /**
     * Cap in characters (8192) on the re-serialized sender card before it is kept in
     * senderCardJson.
     */
    private static final int MAX_CARD_JSON = 8 * 1024;
    /**
     * Cap on receipt delivery tries before nextDeliveryAt is cleared; the immediate try made by
     * accept or reject counts toward it.
     */
    private static final int MAX_DELIVERY_ATTEMPTS = 8;
    /**
     * Inbound statuses still awaiting a decision; receiveBlob, openInbound, expireSweep and the
     * waiting count all use this set.
     */
    private static final List<String> OPEN = List.of(
            TransferItem.Status.NEW.name(), TransferItem.Status.UNDER_REVIEW.name());
    /**
     * Receipt delivery states that the retry sweep picks up; a DELIVERED row drops out of it.
     */
    private static final List<String> REDELIVERABLE = List.of(
            TransferItem.DeliveryStatus.NEW.name(), TransferItem.DeliveryStatus.FAILED.name());
    /**
     * Outbound statuses that expireSweep may lapse; rows in any other status are left alone.
     */
    private static final List<String> OUTBOUND_PENDING = List.of(
            TransferItem.Status.NEW.name(), TransferItem.Status.DEFERRED.name());

    private final TransferItemRepository items;
    /**
     * Receive codes, looked up by hash; claimOneUse spends one use of a code.
     */
    private final ReceiveCapabilityRepository codes;
    /**
     * Hashes a presented receive code and fingerprints a hash for the journal, so this class never
     * stores the raw code.
     */
    private final ReceiveCodeTokens tokens;
    /**
     * Builds the canonical byte forms of envelopes and receipts and checks signatures over them;
     * this node's own receipts are signed through identity.
     */
    private final TransferEnvelopeSigner signer;
    /**
     * Sends receipts to the sender node and computes the retry backoff.
     */
    private final TransferEnvelopeSender sender;
    private final TransferBlobStore blobs;
    /**
     * This node's id and keys: it verifies foreign cards, opens sealed payloads and signs
     * receipts.
     */
    private final NodeIdentityService identity;
    private final NetworkContactRepository contacts;
    private final NetworkContactService contactService;
    private final ContactBlockRepository blocks;
    private final NodeEndpointResolver endpoints;
    /**
     * Audit log; refusals use its independent write so the entry outlives the rollback.
     */
    private final TransferJournal journal;
    private final ObjectMapper json;
    /** Present only with {@code network.users.enabled}: person-addressed items land there. */
    private final ObjectProvider<NetworkDmService> dm;
    /**
     * Resolved lazily in land, like dm; when there is no bean, channel items stay in the owner's
     * inbox.
     */
    private final ObjectProvider<NetworkChannelService> channels;

    /** Largest sealed payload (characters of base64) taken in an envelope. */
    @Value("${network.transfer.inbound.maxSealedChars:1048576}")
    private int maxSealedChars;

    /** Largest sealed file blob taken. */
    @Value("${network.transfer.inbound.maxBlobBytes:104857600}")
    private long maxBlobBytes;

    public TransferInboundService(TransferItemRepository items, ReceiveCapabilityRepository codes,
                                  ReceiveCodeTokens tokens, TransferEnvelopeSigner signer,
                                  TransferEnvelopeSender sender, TransferBlobStore blobs,
                                  NodeIdentityService identity, NetworkContactRepository contacts,
                                  NetworkContactService contactService, ContactBlockRepository blocks,
                                  NodeEndpointResolver endpoints, TransferJournal journal, ObjectMapper json,
                                  ObjectProvider<NetworkDmService> dm,
                                  ObjectProvider<NetworkChannelService> channels) {
        this.items = items;
        this.codes = codes;
        this.tokens = tokens;
        this.signer = signer;
        this.sender = sender;
        this.blobs = blobs;
        this.identity = identity;
        this.contacts = contacts;
        this.contactService = contactService;
        this.blocks = blocks;
        this.endpoints = endpoints;
        this.journal = journal;
        this.json = json;
        this.dm = dm;
        this.channels = channels;
    }

    /** What a node-to-node handler answers: the envelope and its current status. */
    public record Receipt(UUID envelopeId, String status) {
    }

    /** Decrypted bytes of an accepted file. */
    public record DownloadedFile(String fileName, String contentType, byte[] bytes) {
    }

    // --- From other nodes ---

    @Transactional
    public Receipt receiveInbound(Map<String, Object> envelope, String envelopeSignature, String sealedPayload,
                                  Map<String, Object> senderNodeCard, String senderCardSignature,
                                  Map<String, Object> file, String receiveCode) {
        // At parse time only envelopeId is required; most other missing fields become null and
        // fail a later check, such as recipientNodeId or issuedAt.
        if (envelope == null) {
            throw ContactException.invalid("в теле нет блока envelope");
        }
        // A malformed id throws directly without going through refuse, so nothing is journaled for
        // it.
        UUID envelopeId = parseUuid(envelope.get("envelopeId"), "envelopeId");
        String senderNodeId = str(envelope.get("senderNodeId"));
        String recipientNodeId = str(envelope.get("recipientNodeId"));
        String contentTypeRaw = str(envelope.get("contentType"));
        String classification = str(envelope.get("classification"));
        String payloadHash = str(envelope.get("payloadHash"));
        // An absent time parses to null, which the freshness checks below refuse; a malformed one
        // throws at once.
        Instant issuedAt = parseInstant(envelope.get("issuedAt"), "issuedAt");
        Instant expiresAt = parseInstant(envelope.get("expiresAt"), "expiresAt");
        String senderPrincipal = str(envelope.get("senderPrincipal"));
        String recipientPrincipal = str(envelope.get("recipientPrincipal"));
        String senderUserJson = str(envelope.get("senderUserJson"));

        // The card is verified first because every later signature check uses its public key.
        NodeCard card = NodeCard.fromMap(senderNodeCard);
        NodeIdentityService.CardVerification cv = identity.verifyForeign(card, senderCardSignature);
        if (!cv.valid()) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "карточка отправителя не прошла проверку: " + cv.reason());
        }
        // Binds the envelope to the verified card, so a valid card for another node cannot vouch
        // for this senderNodeId.
        if (senderNodeId == null || !senderNodeId.equals(card.nodeId())) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "senderNodeId не совпадает с карточкой");
        }
        // Every signed field goes into the canonical bytes, including the optional principals and
        // senderUserJson, so altering any of them breaks the signature.
        byte[] canonical = signer.canonicalBytes(envelopeId, senderNodeId, recipientNodeId, contentTypeRaw,
                classification, payloadHash, issuedAt, expiresAt, senderPrincipal, recipientPrincipal, senderUserJson);
        if (!signer.verify(canonical, envelopeSignature, card.publicKey())) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "подпись конверта не подтвердилась");
        }
        if (recipientNodeId == null || !recipientNodeId.equals(identity.nodeId())) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "объект адресован другому узлу");
        }
        // parse yields null for an unknown name, which is refused here before type is used below.
        TransferItem.ContentType type = TransferItem.ContentType.parse(contentTypeRaw);
        if (type == null) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "неизвестный тип содержимого");
        }
        Instant now = Instant.now();
        if (issuedAt == null || issuedAt.isAfter(now.plus(CLOCK_SKEW))) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "объект датирован будущим");
        }
        if (expiresAt == null || expiresAt.isBefore(now)) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "срок действия объекта истёк");
        }
        // Length is counted in base64 characters. With the default limit of 1048576, a payload of
        // 1048577 characters is refused before any decryption.
        if (sealedPayload == null || sealedPayload.isBlank() || sealedPayload.length() > maxSealedChars) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "запечатанное содержимое отсутствует или слишком велико");
        }
        // The file block only has to be present here; its contents are checked against the signed
        // payload in receiveBlob.
        if (type == TransferItem.ContentType.FILE && file == null) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "файл объявлен без блока file");
        }
        // The parsed card is re-serialized rather than stored as received, and its length is
        // capped before it goes into a column.
        String senderCardJson = write(card.toMap());
        if (senderCardJson.length() > MAX_CARD_JSON) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "карточка отправителя слишком большая");
        }

        // A re-delivery of a known envelope answers with its current status.
        TransferItem known = items.findByEnvelopeId(envelopeId).orElse(null);
        // This runs only after the signature checks, so only a correctly signed copy learns the
        // status. A redelivery spends no receive-code use and changes nothing.
        if (known != null) {
            return new Receipt(envelopeId, known.getStatus());
        }
        // A blocked sender is refused quietly: nothing is stored.
        if (blocks.findFirstByRemoteNodeIdAndReleasedAtIsNull(senderNodeId).isPresent()) {
            journal.record(TransferEvent.Event.SENDER_BLOCKED, "node:" + senderNodeId, envelopeId,
                    type.name(), senderNodeId, card.name(), null);
            return new Receipt(envelopeId, TransferItem.Status.NEW.name());
        }
        // Throws through refuse unless the sender is confirmed or presents a live code. The result
        // is null for a confirmed contact and the code's hash otherwise; payload reports it as
        // viaReceiveCode.
        String codeHash = admit(senderNodeId, envelopeId, type, receiveCode);

        // The payload must open with this node's key to exactly what the sender signed.
        byte[] plaintext;
        try {
            // Any decryption failure becomes a refusal. refuse always throws, so the return below
            // is never reached; it only lets the compiler treat plaintext as assigned.
            plaintext = identity.openSealed(sealedPayload);
        } catch (RuntimeException e) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "содержимое не открывается ключом этого узла");
            return null;
        }
        // The hex digest is compared without regard to case, so an upper-case payloadHash still
        // matches.
        if (payloadHash == null || !payloadHash.equalsIgnoreCase(TransferPayloadFactory.sha256Hex(plaintext))) {
            refuse(senderNodeId, envelopeId, contentTypeRaw, "содержимое не совпадает с подписанным хешем");
        }
        // A payload that is not JSON still stores the row, with null content: no title, and land
        // does nothing.
        Map<String, Object> content = readJson(new String(plaintext, StandardCharsets.UTF_8));

        Date nowDate = new Date();
        // An unknown classification is stored as INTERNAL, and the title is cut to 512 characters.
        TransferItem row = TransferItem.builder()
                .id(UUID.randomUUID())
                .envelopeId(envelopeId)
                .direction(INBOUND)
                .contentType(type.name())
                .classification(TransferItem.Classification.parse(classification,
                        TransferItem.Classification.INTERNAL).name())
                .senderNodeId(senderNodeId)
                .recipientNodeId(recipientNodeId)
                .senderPrincipal(senderPrincipal)
                .recipientPrincipal(recipientPrincipal)
                .senderUserJson(senderUserJson)
                .sealedPayload(sealedPayload)
                .payloadHash(payloadHash)
                .title(content == null ? null : cut(str(content.get("title")), 512))
                .senderCardJson(senderCardJson)
                .senderCardSignature(senderCardSignature)
                .envelopeSignature(envelopeSignature)
                .receiveCodeHash(codeHash)
                .status(TransferItem.Status.NEW.name())
                .issuedAt(Date.from(issuedAt))
                .expiresAt(Date.from(expiresAt))
                .createdAt(nowDate)
                .updatedAt(nowDate)
                .build();
        // Saved before landing; land saves the same row again with its outcome.
        row = items.save(row);
        journal.record(TransferEvent.Event.ENVELOPE_RECEIVED, "node:" + senderNodeId, envelopeId, type.name(),
                senderNodeId, card.name(), codeHash == null ? null : Map.of("receiveCode", tokens.fingerprintOfHash(codeHash)));
        // A file for a person lands once its bytes arrive (receiveBlob).
        if (type != TransferItem.ContentType.FILE) {
            // A FILE waits for receiveBlob, which calls land with the decrypted bytes; every other
            // type lands now with a null file.
            land(row, content, null);
        }
        // The status is NEW, or LANDED or REJECTED when land handed the item on.
        return new Receipt(envelopeId, row.getStatus());
    }

    /** The sealed bytes of a file announced in an envelope already taken in. */
    @Transactional
    public Receipt receiveBlob(UUID envelopeId, MultipartFile file) {
        // Only INBOUND FILE rows qualify; any other envelope is reported as not announced.
        TransferItem row = items.findByEnvelopeId(envelopeId)
                .filter(i -> INBOUND.equals(i.getDirection())
                        && TransferItem.ContentType.FILE.name().equals(i.getContentType()))
                .orElseThrow(() -> ContactException.notFound("файл с таким конвертом не объявлялся"));
        // A second upload, or one after a decision or landing, changes nothing and reports the
        // status, so the first stored blob wins.
        if (row.getBlobId() != null || !OPEN.contains(row.getStatus())) {
            return new Receipt(envelopeId, row.getStatus());
        }
        // The size is checked before getBytes, so an oversized upload is turned away without being
        // read into memory.
        if (file.getSize() > maxBlobBytes) {
            throw ContactException.invalid("файл больше допустимого");
        }
        byte[] sealed;
        try {
            sealed = file.getBytes();
        } catch (java.io.IOException e) {
            throw ContactException.invalid("файл не читается");
        }
        // The blob must open to the file the signed payload describes.
        Map<String, Object> described = fileBlock(row);
        byte[] plain;
        try {
            // The upload is sealed text in ASCII, opened like the envelope payload; trim drops
            // surrounding whitespace such as a trailing newline.
            plain = identity.openSealed(new String(sealed, StandardCharsets.US_ASCII).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid("файл не открывается ключом этого узла");
        }
        // The expected sha256 comes from the payload the sender signed, so only bytes matching
        // that signed value are stored.
        Object sha = described == null ? null : described.get("sha256");
        if (sha == null || !String.valueOf(sha).equalsIgnoreCase(TransferPayloadFactory.sha256Hex(plain))) {
            throw ContactException.invalid("файл не совпадает с описанием в конверте");
        }
        // A fresh id, not the envelope id, names the file on disk. The sealed form is what gets
        // written, and downloadFile opens it again.
        UUID blobId = UUID.randomUUID();
        blobs.write(blobId, sealed);
        row.setBlobId(blobId);
        row.setUpdatedAt(new Date());
        items.save(row);
        journal.record(TransferEvent.Event.BLOB_STORED, "node:" + row.getSenderNodeId(), envelopeId,
                row.getContentType(), row.getSenderNodeId(), null, Map.of("bytes", plain.length));
        // content(row) reopens the stored payload because the map parsed in receiveInbound is not
        // kept.
        land(row, content(row), plain);
        return new Receipt(envelopeId, row.getStatus());
    }

    /** The recipient's signed verdict on an object this node sent. */
    @Transactional
    public Receipt receiveReceipt(Map<String, Object> receipt, String receiptSignature,
                                  Map<String, Object> deciderNodeCard, String deciderCardSignature) {
        if (receipt == null) {
            throw ContactException.invalid("в теле нет блока receipt");
        }
        UUID envelopeId = parseUuid(receipt.get("envelopeId"), "envelopeId");
        String recipientNodeId = str(receipt.get("recipientNodeId"));
        String verdict = str(receipt.get("verdict"));
        Instant decidedAt = parseInstant(receipt.get("decidedAt"), "decidedAt");

        // Only OUTBOUND rows match; a receipt for an envelope this node received, or never saw, is
        // not found.
        TransferItem row = items.findByEnvelopeId(envelopeId)
                .filter(i -> TransferService.OUTBOUND.equals(i.getDirection()))
                .orElseThrow(() -> ContactException.notFound("такой объект отсюда не отправлялся"));
        NodeCard card = NodeCard.fromMap(deciderNodeCard);
        NodeIdentityService.CardVerification cv = identity.verifyForeign(card, deciderCardSignature);
        if (!cv.valid()) {
            throw ContactException.invalid("карточка получателя не прошла проверку: " + cv.reason());
        }
        // The decider must be both the card's node and the row's recorded recipient, so one
        // verified node cannot settle another node's delivery.
        if (recipientNodeId == null || !recipientNodeId.equals(card.nodeId())
                || !recipientNodeId.equals(row.getRecipientNodeId())) {
            throw ContactException.forbidden("квитанцию прислал не получатель объекта");
        }
        // The bytes are rebuilt through the same receiptBytes call that receiptBody uses on the
        // deciding node; a null decidedAt is signed and checked as null.
        if (!signer.verify(signer.receiptBytes(envelopeId, recipientNodeId, verdict, decidedAt),
                receiptSignature, card.publicKey())) {
            throw ContactException.invalid("подпись квитанции не подтвердилась");
        }
        // Only ACCEPTED, REJECTED and EXPIRED settle a row. A null verdict fails here too, which
        // keeps verdict.equals below from running on null.
        if (!TransferItem.Status.ACCEPTED.name().equals(verdict) && !TransferItem.Status.REJECTED.name().equals(verdict)
                && !TransferItem.Status.EXPIRED.name().equals(verdict)) {
            throw ContactException.invalid("неизвестный вердикт " + verdict);
        }
        // A repeated receipt with the same verdict changes nothing; a different verdict overwrites
        // the status and decision fields.
        if (!verdict.equals(row.getStatus())) {
            Date now = new Date();
            row.setStatus(verdict);
            row.setDeliveryStatus(TransferItem.DeliveryStatus.DELIVERED.name());
            row.setNextDeliveryAt(null);
            // Local time stands in when the receipt carries no decidedAt.
            row.setDecidedAt(decidedAt == null ? now : Date.from(decidedAt));
            row.setDecidedBy("node:" + recipientNodeId);
            row.setUpdatedAt(now);
            items.save(row);
            // The kept sealed blob is dropped once the recipient has decided.
            blobs.delete(row.getBlobId());
            journal.record(TransferEvent.Event.RECEIPT_RECEIVED, "node:" + recipientNodeId, envelopeId,
                    row.getContentType(), recipientNodeId, card.name(), Map.of("verdict", verdict));
        }
        return new Receipt(envelopeId, row.getStatus());
    }

    /** The current status of an envelope, for a caller whose write lost a race. */
    public Receipt currentReceipt(UUID envelopeId) {
        // Read-only and unfiltered by direction, so it answers for inbound and outbound rows
        // alike.
        return items.findByEnvelopeId(envelopeId)
                .map(i -> new Receipt(envelopeId, i.getStatus()))
                .orElseThrow(() -> ContactException.notFound("объект не найден"));
    }

    // --- The owner's inbox ---

    public List<TransferItem> listInbox(String status, String contentType) {
        // The status is upper-cased and matched exactly, so "accepted" finds ACCEPTED, and an
        // unknown status yields an empty list.
        List<TransferItem> rows = isBlank(status)
                ? items.findByDirectionOrderByCreatedAtDesc(INBOUND)
                : items.findByDirectionAndStatusOrderByCreatedAtDesc(INBOUND, status.trim().toUpperCase(Locale.ROOT));
        // The content type is filtered in memory without regard to case; a blank value keeps every
        // row.
        return rows.stream()
                .filter(i -> isBlank(contentType) || contentType.trim().equalsIgnoreCase(i.getContentType()))
                .toList();
    }

    /** An inbound object for the owner, its sealed payload opened for display. */
    public Map<String, Object> payload(TransferItem row) {
        // LinkedHashMap keeps the field order. The payload is decrypted on every call and only for
        // INBOUND rows; an unopenable payload shows as null content rather than failing.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("envelopeId", row.getEnvelopeId() == null ? null : row.getEnvelopeId().toString());
        m.put("direction", row.getDirection());
        m.put("contentType", row.getContentType());
        m.put("classification", row.getClassification());
        m.put("title", row.getTitle());
        m.put("status", row.getStatus());
        m.put("senderNodeId", row.getSenderNodeId());
        // The sender's name comes from the stored card JSON and is null when that JSON cannot be
        // read.
        Map<String, Object> card = readJson(row.getSenderCardJson());
        m.put("senderName", card == null ? null : card.get("name"));
        m.put("senderPrincipal", row.getSenderPrincipal());
        m.put("recipientPrincipal", row.getRecipientPrincipal());
        m.put("viaReceiveCode", row.getReceiveCodeHash() != null);
        m.put("content", INBOUND.equals(row.getDirection()) ? content(row) : null);
        m.put("fileReceived", row.getBlobId() != null);
        m.put("issuedAt", TransferService.iso(row.getIssuedAt()));
        m.put("expiresAt", TransferService.iso(row.getExpiresAt()));
        m.put("decidedAt", TransferService.iso(row.getDecidedAt()));
        m.put("decidedBy", row.getDecidedBy());
        m.put("receiptDeliveredAt", TransferService.iso(row.getReceiptDeliveredAt()));
        m.put("createdAt", TransferService.iso(row.getCreatedAt()));
        return m;
    }

    /**
     * waiting counts NEW and UNDER_REVIEW; LANDED and EXPIRED rows fall into none of the three
     * counts.
     */
    public Map<String, Object> summary() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("waiting", items.countByDirectionAndStatusIn(INBOUND, OPEN));
        m.put("accepted", items.countByDirectionAndStatusIn(INBOUND, List.of(TransferItem.Status.ACCEPTED.name())));
        m.put("rejected", items.countByDirectionAndStatusIn(INBOUND, List.of(TransferItem.Status.REJECTED.name())));
        return m;
    }

    @Transactional
    public TransferItem accept(UUID envelopeId, String actor) {
        // Throws when the envelope is unknown, outbound, or already decided.
        TransferItem row = openInbound(envelopeId);
        // A FILE can be accepted only after receiveBlob has stored its bytes, since downloadFile
        // needs them.
        if (TransferItem.ContentType.FILE.name().equals(row.getContentType()) && row.getBlobId() == null) {
            throw ContactException.conflict("файл ещё не получен");
        }
        // decide resets deliveryAttempts to 0, and the attempt below raises it to 1.
        decide(row, TransferItem.Status.ACCEPTED, actor);
        journal.record(TransferEvent.Event.ACCEPTED, actor, envelopeId, row.getContentType(),
                row.getSenderNodeId(), null, null);
        // The delivery result is ignored. On failure the row is left FAILED with a backoff time
        // for redeliverReceiptsDue, and the acceptance still stands.
        attemptReceiptDelivery(row);
        return row;
    }

    @Transactional
    public TransferItem reject(UUID envelopeId, String actor) {
        TransferItem row = openInbound(envelopeId);
        decide(row, TransferItem.Status.REJECTED, actor);
        // Unlike accept, rejection drops the blob because it will never be downloaded.
        blobs.delete(row.getBlobId());
        journal.record(TransferEvent.Event.REJECTED, actor, envelopeId, row.getContentType(),
                row.getSenderNodeId(), null, null);
        attemptReceiptDelivery(row);
        return row;
    }

    public DownloadedFile downloadFile(UUID envelopeId) {
        TransferItem row = items.findByEnvelopeId(envelopeId)
                .filter(i -> INBOUND.equals(i.getDirection())
                        && TransferItem.ContentType.FILE.name().equals(i.getContentType()))
                .orElseThrow(() -> ContactException.notFound("файл не найден"));
        // Only an accepted file can be downloaded; a NEW, rejected, landed or expired one is a
        // conflict.
        if (!TransferItem.Status.ACCEPTED.name().equals(row.getStatus())) {
            throw ContactException.conflict("файл доступен после принятия");
        }
        // A missing blob id or a deleted file both end as not found.
        byte[] sealed = row.getBlobId() == null ? null : blobs.read(row.getBlobId());
        if (sealed == null) {
            throw ContactException.notFound("содержимое файла не хранится");
        }
        // Opened on each download; the stored blob stays sealed.
        byte[] plain = identity.openSealed(new String(sealed, StandardCharsets.US_ASCII).trim());
        Map<String, Object> described = fileBlock(row);
        // The name and MIME type come from the signed payload, not from the upload.
        return new DownloadedFile(described == null ? null : str(described.get("fileName")),
                described == null ? null : str(described.get("contentType")), plain);
    }

    // --- Sweeps ---

    /**
     * Lapses undecided inbound objects past their expiry (a signed EXPIRED receipt goes back) and
     * outbound objects never handed over in time.
     */
    @Transactional
    public void expireSweep() {
        Date now = new Date();
        // Inbound rows go through decide, so each gets an EXPIRED receipt queued with
        // nextDeliveryAt now; nothing is sent here, and redeliverReceiptsDue sends it.
        for (TransferItem row : items.findByDirectionAndStatusInAndExpiresAtBefore(INBOUND, OPEN, now)) {
            decide(row, TransferItem.Status.EXPIRED, "system");
            blobs.delete(row.getBlobId());
            journal.record(TransferEvent.Event.EXPIRED, "system", row.getEnvelopeId(), row.getContentType(),
                    row.getSenderNodeId(), null, null);
        }
        // Outbound rows simply lapse: no receipt is involved, nextDeliveryAt is cleared and the
        // kept blob is deleted.
        for (TransferItem row : items.findByDirectionAndStatusInAndExpiresAtBefore(
                TransferService.OUTBOUND, OUTBOUND_PENDING, now)) {
            row.setStatus(TransferItem.Status.EXPIRED.name());
            row.setNextDeliveryAt(null);
            row.setUpdatedAt(now);
            items.save(row);
            blobs.delete(row.getBlobId());
            journal.record(TransferEvent.Event.EXPIRED, "system", row.getEnvelopeId(), row.getContentType(),
                    row.getRecipientNodeId(), null, null);
        }
    }

    /** One pass over decided inbound objects whose receipt is still to be delivered. */
    @Transactional
    public void redeliverReceiptsDue() {
        // Picks NEW or FAILED receipts whose nextDeliveryAt has passed; rows that hit the attempt
        // limit hold a null time and are not selected.
        for (TransferItem row : items.findByDirectionAndDeliveryStatusInAndNextDeliveryAtBefore(
                INBOUND, REDELIVERABLE, new Date())) {
            // Only failures are journaled, with the attempt count after this try.
            if (!attemptReceiptDelivery(row)) {
                journal.record(TransferEvent.Event.DELIVERY_FAILED, "system", row.getEnvelopeId(),
                        row.getContentType(), row.getSenderNodeId(), null,
                        Map.of("receipt", true, "attempts", row.getDeliveryAttempts()));
            }
        }
    }

    // --- internals ---

    /**
     * Hands a person-addressed item (a DM message or file, a channel post or control) to the people
     * services: LANDED when taken, REJECTED when refused there. Other items, and every item while
     * {@code network.users.enabled} is off, stay in the owner's inbox.
     */
    private void land(TransferItem row, Map<String, Object> content, byte[] file) {
        // Items with no recipient principal belong to the owner's inbox and keep their status;
        // unreadable content also leaves the row as it is.
        if (isBlank(row.getRecipientPrincipal()) || content == null) return;
        TransferItem.ContentType type = TransferItem.ContentType.parse(row.getContentType());
        NetworkDmService people = dm.getIfAvailable();
        NetworkChannelService rooms = channels.getIfAvailable();
        boolean channel = type == TransferItem.ContentType.CHANNEL_POST || type == TransferItem.ContentType.CHANNEL_CONTROL;
        boolean direct = type == TransferItem.ContentType.MESSAGE || type == TransferItem.ContentType.FILE;
        // The row is left untouched when the needed service has no bean or the type is in neither
        // group, for example a MESSAGE while dm is absent.
        if ((channel && rooms == null) || (direct && people == null) || (!channel && !direct)) return;
        TransferItem.Status outcome = TransferItem.Status.LANDED;
        try {
            if (channel) {
                rooms.receiveInbound(row, content);
            } else {
                people.receiveInbound(row, content, file);
            }
        } catch (ContactException e) {
            log.debug("network: person item {} refused: {}", row.getEnvelopeId(), e.getMessage());
            outcome = TransferItem.Status.REJECTED;
        }
        // Landing stands in for the owner's decision, with "system" as decider; unlike decide, it
        // sets no delivery status or delivery time.
        Date now = new Date();
        row.setStatus(outcome.name());
        row.setDecidedAt(now);
        row.setDecidedBy("system");
        row.setUpdatedAt(now);
        items.save(row);
    }

    /**
     * A sender this node confirmed is admitted as is; anyone else needs a live receive code that
     * allows this content type, one use of which is consumed. Returns the code's hash, or null.
     */
    private String admit(String senderNodeId, UUID envelopeId, TransferItem.ContentType type, String receiveCode) {
        // A missing or deleted contact counts as DISCOVERED, which is not confirmed.
        ContactStatus relation = contacts.findByRemoteNodeId(senderNodeId)
                .filter(c -> c.getDeletedAt() == null)
                .map(contactService::statusOf)
                .orElse(ContactStatus.DISCOVERED);
        // Without a code, only MUTUAL_CONFIRMED or LOCAL_ONLY_CONFIRMED pass. A confirmed sender
        // who does present a code still goes through the code checks below.
        if (isBlank(receiveCode)) {
            if (relation == ContactStatus.MUTUAL_CONFIRMED || relation == ContactStatus.LOCAL_ONLY_CONFIRMED) {
                return null;
            }
            refuse(senderNodeId, envelopeId, type.name(), "отправитель не подтверждён — нужен код приёма");
        }
        // The code is looked up by its hash, so the presented value itself is never compared or
        // stored.
        String hash = tokens.hash(receiveCode);
        ReceiveCapability code = codes.findByCodeHash(hash).orElse(null);
        // refuse always throws, so code is non-null past this check; a null expiry means the code
        // does not lapse by time.
        if (code == null || !ReceiveCapability.Status.ACTIVE.name().equals(code.getStatus())
                || (code.getExpiresAt() != null && code.getExpiresAt().before(new Date()))) {
            refuse(senderNodeId, envelopeId, type.name(), "код приёма недействителен");
        }
        // A blank list allows every type. Otherwise the entries are compared exactly as split on
        // commas: "MESSAGE,FILE" admits FILE but not CHANNEL_POST.
        if (code.getAllowedContentTypes() != null && !code.getAllowedContentTypes().isBlank()
                && !Arrays.asList(code.getAllowedContentTypes().split(",")).contains(type.name())) {
            refuse(senderNodeId, envelopeId, type.name(), "код приёма не разрешает этот тип содержимого");
        }
        // claimOneUse reports the rows it changed; any count other than 1 is refused as already
        // used.
        if (codes.claimOneUse(code.getId()) != 1) {
            refuse(senderNodeId, envelopeId, type.name(), "код приёма уже использован");
        }
        return hash;
    }

    private TransferItem openInbound(UUID envelopeId) {
        TransferItem row = items.findByEnvelopeId(envelopeId)
                .filter(i -> INBOUND.equals(i.getDirection()))
                .orElseThrow(() -> ContactException.notFound("объект не найден"));
        // Any status outside OPEN, including LANDED and EXPIRED, blocks another decision.
        if (!OPEN.contains(row.getStatus())) {
            throw ContactException.conflict("по объекту уже принято решение: " + row.getStatus());
        }
        return row;
    }

    /** Records the verdict and queues its signed receipt for the sender. */
    private void decide(TransferItem row, TransferItem.Status verdict, String actor) {
        // Resets receipt delivery to status NEW, zero attempts and nextDeliveryAt now, so the
        // receipt is due at once.
        Date now = new Date();
        row.setStatus(verdict.name());
        // Millisecond precision so the signed decidedAt survives storage unchanged.
        row.setDecidedAt(Date.from(now.toInstant()));
        row.setDecidedBy(actor);
        row.setDeliveryStatus(TransferItem.DeliveryStatus.NEW.name());
        row.setDeliveryAttempts(0);
        row.setNextDeliveryAt(now);
        row.setUpdatedAt(now);
        items.save(row);
    }

    /** One attempt to hand the sender our signed verdict. */
    private boolean attemptReceiptDelivery(TransferItem row) {
        Date now = new Date();
        // The counter rises before the send, so it counts every attempt made, failed ones
        // included.
        row.setDeliveryAttempts(row.getDeliveryAttempts() == null ? 1 : row.getDeliveryAttempts() + 1);
        row.setLastDeliveryAt(now);
        // The resolver is tried first; when it knows no address, the first endpoint of the stored
        // sender card is used.
        String endpoint = endpoints.resolve(row.getSenderNodeId());
        if (endpoint == null) {
            NodeCard card = NodeCard.fromMap(readJson(row.getSenderCardJson()));
            if (card != null && card.endpoints() != null && !card.endpoints().isEmpty()) {
                endpoint = card.endpoints().get(0);
            }
        }
        TransferEnvelopeSender.Delivery result = endpoint == null
                ? TransferEnvelopeSender.Delivery.failed("адрес отправителя неизвестен")
                : sender.deliverReceipt(endpoint, receiptBody(row));
        if (result.ok()) {
            row.setDeliveryStatus(TransferItem.DeliveryStatus.DELIVERED.name());
            row.setReceiptDeliveredAt(now);
            row.setNextDeliveryAt(null);
            row.setLastDeliveryError(null);
        } else {
            row.setDeliveryStatus(TransferItem.DeliveryStatus.FAILED.name());
            row.setLastDeliveryError(cut(result.error(), 500));
            // When this increment brings attempts to 8, 8 >= MAX_DELIVERY_ATTEMPTS clears
            // nextDeliveryAt and retries stop; below that, TransferEnvelopeSender.backoff sets the
            // next time.
            row.setNextDeliveryAt(row.getDeliveryAttempts() >= MAX_DELIVERY_ATTEMPTS ? null
                    : TransferEnvelopeSender.backoff(now, row.getDeliveryAttempts()));
        }
        row.setUpdatedAt(now);
        items.save(row);
        return result.ok();
    }

    private Map<String, Object> receiptBody(TransferItem row) {
        // The four values placed in the map are the ones signed. decidedAt is written as ISO-8601,
        // which receiveReceipt on the sender reads back with Instant.parse.
        String me = identity.nodeId();
        Instant decidedAt = row.getDecidedAt() == null ? null : row.getDecidedAt().toInstant();
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("envelopeId", row.getEnvelopeId().toString());
        receipt.put("recipientNodeId", me);
        receipt.put("verdict", row.getStatus());
        receipt.put("decidedAt", decidedAt == null ? null : decidedAt.toString());
        NodeIdentityService.SignedNodeCard ourCard = identity.signedCard();
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("receipt", receipt);
        body.put("receiptSignature", identity.signCanonical(
                signer.receiptBytes(row.getEnvelopeId(), me, row.getStatus(), decidedAt)));
        // This node's signed card travels with the receipt; receiveReceipt on the sender verifies
        // it and takes the key from it.
        body.put("deciderNodeCard", ourCard.card().toMap());
        body.put("deciderCardSignature", ourCard.signature());
        return body;
    }

    /** The opened payload of an inbound row, or null when it cannot be opened. */
    private Map<String, Object> content(TransferItem row) {
        // Any failure, whether in decryption or in decoding, yields null instead of an exception.
        try {
            return readJson(new String(identity.openSealed(row.getSealedPayload()), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> fileBlock(TransferItem row) {
        Map<String, Object> content = content(row);
        Object f = content == null ? null : content.get("file");
        // The payload's file entry is returned only when it is a JSON object; anything else yields
        // null, which receiveBlob treats as a mismatch.
        return f instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
    }

    /** Records the refusal in its own transaction, then throws. */
    private void refuse(String senderNodeId, UUID envelopeId, String contentType, String reason) {
        // The journal entry is written on its own because the unchecked exception below rolls back
        // the caller's transaction. A content type longer than 16 characters is left out of the
        // event.
        journal.recordIndependently(TransferEvent.Event.ENVELOPE_REFUSED,
                senderNodeId == null ? "node:unknown" : "node:" + senderNodeId, envelopeId,
                contentType == null || contentType.length() > 16 ? null : contentType,
                senderNodeId, null, Map.of("reason", reason));
        throw ContactException.invalid(reason);
    }

    /**
     * Any serialization failure is reported as invalid input.
     */
    private String write(Object value) {
        try {
            return json.writeValueAsString(value);
        } catch (Exception e) {
            throw ContactException.invalid("блок не сериализуется в JSON");
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> readJson(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable transfer json: {}", e.toString());
            return null;
        }
    }

    private static UUID parseUuid(Object raw, String field) {
        if (raw == null) throw ContactException.invalid("нет " + field);
        try {
            return UUID.fromString(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является UUID");
        }
    }

    /**
     * Unlike parseUuid, an absent value returns null and leaves the decision to the caller.
     */
    private static Instant parseInstant(Object raw, String field) {
        if (raw == null) return null;
        try {
            return Instant.parse(String.valueOf(raw).trim());
        } catch (RuntimeException e) {
            throw ContactException.invalid(field + " не является ISO-8601 датой");
        }
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Truncates to at most max characters: cut("abcdef", 4) gives "abcd", and null stays null.
     */
    private static String cut(String s, int max) {
        if (s == null) return null;
        return s.length() <= max ? s : s.substring(0, max);
    }
}
