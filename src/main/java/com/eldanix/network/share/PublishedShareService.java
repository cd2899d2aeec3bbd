/*
 * Creates shareable snapshots with random access tokens, revokes them, resolves a token to public
 * content, lists snapshots marked LISTED, and copies snapshots between nodes. A snapshot reaches
 * another node through publishToMirror, which sends the wireSnapshot block plus this node's signed
 * card. On the receiving node, acceptMirror checks that card and stores the block as a
 * ShareMirror, so resolveByToken there can answer the source's token. The methods share only the
 * two repositories and the optional journal. Each change of state, including a failed push, is
 * written through record after the repository call.
 */
package com.eldanix.network.share;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NetworkDecisionEvent;
import com.eldanix.network.NetworkDecisionJournal;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.presence.VerificationStatus;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Публикация, отзыв, резолв по токену и зеркалирование снимков.
 *
 * <ul>
 *   <li>{@link #publish} только создаёт снимок;</li>
 *   <li>резолв отозванного или просроченного снимка <b>никогда</b> не отдаёт контент:
 *       {@link #resolveByToken} бросает «не найдено» в обоих случаях — и для своих снимков,
 *       и для хранимых зеркал.</li>
 * </ul>
 */
@Service
public class PublishedShareService {

    private static final Logger log = LoggerFactory.getLogger(PublishedShareService.class);

    /**
     * One static generator serves every mintToken call for all instances of the service.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PublishedSnapshotRepository snapshots;
    private final ShareMirrorRepository mirrors;
    private final NodeIdentityService identity;
    private final ObjectMapper json;
    private final ShareMirrorSender mirrorSender;
    /**
     * When no journal bean is present, record does nothing, and publish, revoke and mirroring
     * still run without an audit trail.
     */
    private final Optional<NetworkDecisionJournal> journal;

    public PublishedShareService(PublishedSnapshotRepository snapshots,
                                 ShareMirrorRepository mirrors,
                                 NodeIdentityService identity,
                                 ObjectMapper json,
                                 ShareMirrorSender mirrorSender,
                                 Optional<NetworkDecisionJournal> journal) {
        this.snapshots = snapshots;
        this.mirrors = mirrors;
        this.identity = identity;
        this.json = json;
        this.mirrorSender = mirrorSender;
        this.journal = journal;
    }

    // --- публикация -----------------------------------------------------------

    /**
     * Создаёт снимок и его токен доступа.
     */
    @Transactional
    public PublishedSnapshot publish(PublishInput in, String actor) {
        // A null input or a blank title is rejected before anything is built or saved; every other
        // input field may be null.
        if (in == null || blank(in.title())) {
            throw ShareException.invalid("нужен заголовок публикуемого снимка");
        }
        // One Date feeds both createdAt and updatedAt, so a new snapshot starts with the two
        // equal.
        Date now = new Date();
        // Enums are stored by name(), and each parse gets its default (PAGE, LINK_ONLY, PUBLIC) as
        // the second argument. trim drops blank values to null and truncates, so a 600-character
        // title is stored as its first 512 characters. A null expiresAt means the link never
        // expires (see live).
        PublishedSnapshot snap = PublishedSnapshot.builder()
                .id(UUID.randomUUID())
                .sourceNodeId(identity.nodeId())
                .sourceEntityType(SnapshotSourceType.parse(in.sourceEntityType(),
                        SnapshotSourceType.PAGE).name())
                .sourceEntityId(trim(in.sourceEntityId(), 128))
                .title(trim(in.title(), 512))
                .excerpt(blankToNull(in.excerpt()))
                .previewData(blankToNull(in.previewData()))
                .contentRef(trim(in.contentRef(), 512))
                .shareToken(mintToken())
                .visibility(ShareVisibility.parse(in.visibility(),
                        ShareVisibility.LINK_ONLY).name())
                .classification(ShareClassification.parse(in.classification(),
                        ShareClassification.PUBLIC).name())
                .createdBy(actor)
                .createdAt(now)
                .updatedAt(now)
                .expiresAt(in.expiresAt())
                .build();
        // Everything after this point reads from the saved entity rather than the builder result.
        PublishedSnapshot saved = snapshots.save(snap);

        // LinkedHashMap keeps the detail keys in insertion order for the journal entry.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("snapshotId", saved.getId().toString());
        details.put("type", saved.getSourceEntityType());
        details.put("visibility", saved.getVisibility());
        details.put("classification", saved.getClassification());
        record(NetworkDecisionEvent.Action.SHARE_PUBLISHED, actor, saved.getTitle(), details);
        log.info("network: published snapshot {} ({})",
                saved.getId(), saved.getSourceEntityType());
        return saved;
    }

    /**
     * Returns every snapshot, newest first, including revoked and expired ones.
     */
    public List<PublishedSnapshot> all() {
        return snapshots.findAllByOrderByCreatedAtDesc();
    }

    /**
     * Returns the snapshot with no revocation or expiry filtering.
     */
    public Optional<PublishedSnapshot> get(UUID id) {
        return snapshots.findById(id);
    }

    // --- отзыв ----------------------------------------------------------------

    /**
     * Отзывает снимок. Идемпотентно: повторный отзыв не перетирает атрибуцию первого.
     */
    @Transactional
    public PublishedSnapshot revoke(UUID id, String actor) {
        PublishedSnapshot snap = snapshots.findById(id)
                .orElseThrow(() -> ShareException.notFound("нет такой публикации"));
        // A second revoke returns the stored row as it is: it makes no save and no journal entry,
        // and the first actor stays in revokedBy.
        if (snap.getRevokedAt() != null) {
            return snap;
        }
        Date now = new Date();
        // A non-null revokedAt is what live checks, so from here on resolveByToken and
        // listedPublic stop returning this snapshot. revoke does not contact mirrors. Within this
        // class, a mirror's revokedAt is set by acceptMirror from the wire block, so the snapshot
        // has to be pushed again for the revocation to reach the mirror host.
        snap.setRevokedAt(now);
        snap.setRevokedBy(actor);
        snap.setUpdatedAt(now);
        PublishedSnapshot saved = snapshots.save(snap);

        record(NetworkDecisionEvent.Action.SHARE_REVOKED, actor, saved.getTitle(),
                Map.of("snapshotId", saved.getId().toString()));
        log.info("network: revoked snapshot {}", saved.getId());
        return saved;
    }

    // --- резолв по токену -----------------------------------------------------

    /**
     * Резолв снимка по токену: сначала среди своих снимков, затем среди хранимых зеркал.
     *
     * <p>Отозванный или просроченный (в оригинале <i>и</i> в зеркале) — «не найдено»,
     * никогда не контент.
     */
    @Transactional(readOnly = true)
    public ResolvedShare resolveByToken(String token) {
        // A blank token gets the same not-found error as an unknown token, so the caller cannot
        // tell the two cases apart.
        if (blank(token)) {
            throw ShareException.notFound("нет такой публикации");
        }
        Instant now = Instant.now();
        // Own snapshots are checked first, so a token present both here and in the mirror table
        // resolves to the local snapshot. The token is trimmed before both lookups.
        Optional<PublishedSnapshot> own = snapshots.findByShareToken(token.trim());
        if (own.isPresent()) {
            PublishedSnapshot s = own.get();
            // The expiry comparison is strict: when expiresAt equals now, isAfter is false, so a
            // link is already gone at its expiry instant.
            if (!live(s.getRevokedAt(), s.getExpiresAt(), now)) {
                throw revokedOrGone(s.getRevokedAt());
            }
            return ResolvedShare.ofOwn(s);
        }
        // A mirror keeps the source's token, so a link minted on the source node also resolves on
        // a mirror host.
        Optional<ShareMirror> mirror = mirrors.findByShareToken(token.trim());
        if (mirror.isPresent()) {
            ShareMirror m = mirror.get();
            if (!live(m.getRevokedAt(), m.getExpiresAt(), now)) {
                throw revokedOrGone(m.getRevokedAt());
            }
            return ResolvedShare.ofMirror(m);
        }
        throw ShareException.notFound("нет такой публикации");
    }

    /**
     * Собственные LISTED-снимки для публичного каталога.
     *
     * <p>Отозванное и просроченное в выдачу не попадает.
     */
    @Transactional(readOnly = true)
    public List<ResolvedShare> listedPublic() {
        Instant now = Instant.now();
        // The query already excludes revoked rows, but it cannot exclude expired ones, so the live
        // filter is still needed. Only local snapshots are listed here, never held mirrors.
        return snapshots.findByVisibilityAndRevokedAtIsNullOrderByCreatedAtDesc(
                        ShareVisibility.LISTED.name()).stream()
                .filter(s -> live(s.getRevokedAt(), s.getExpiresAt(), now))
                .map(ResolvedShare::ofOwn)
                .toList();
    }

    // --- зеркалирование -------------------------------------------------------

    /**
     * Исходящий push снимка хосту-зеркалу.
     *
     * <p>К снимку прикладывается подписанная карточка узла, чтобы хост-зеркало мог проверить
     * происхождение. Классификацию проверяем и на отправке тоже — запрещённое не выходит вовсе.
     *
     * @param id     публикуемый снимок
     * @param mirror базовый URL хоста-зеркала
     */
    @Transactional
    public ShareMirrorSender.Delivery publishToMirror(UUID id, String mirror, String actor) {
        PublishedSnapshot snap = snapshots.findById(id)
                .orElseThrow(() -> ShareException.notFound("нет такой публикации"));
        // The classification is parsed again from the stored string. The mirrorable check runs
        // before the address check, so a forbidden snapshot is refused even when the address is
        // blank.
        ShareClassification cls = ShareClassification.parse(snap.getClassification(),
                ShareClassification.PUBLIC);
        if (!cls.mirrorable()) {
            throw ShareException.forbidden("снимок класса " + cls.name()
                    + " нельзя зеркалировать (ТЗ 12.3)");
        }
        if (blank(mirror)) {
            throw ShareException.invalid("нужен адрес хоста-зеркала");
        }

        // The three keys match acceptMirror's parameters (snapshot, sourceNodeCard,
        // sourceCardSignature), which the receiving node reads out of this body.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("snapshot", wireSnapshot(snap));
        NodeIdentityService.SignedNodeCard signed = identity.signedCard();
        body.put("sourceNodeCard", signed.card().toMap());
        body.put("sourceCardSignature", signed.signature());

        // A delivery failure is reported through delivery.ok() and error() and returned to the
        // caller. It is not turned into a ShareException here, so a failed push is still journaled
        // below.
        ShareMirrorSender.Delivery delivery = mirrorSender.mirror(mirror, body);

        Map<String, Object> details = new LinkedHashMap<>();
        details.put("snapshotId", snap.getId().toString());
        // mirror was checked as non-blank above, so trim is called on a non-null string.
        details.put("mirrorHost", mirror.trim());
        details.put("delivered", delivery.ok());
        if (!delivery.ok()) {
            details.put("error", delivery.error());
        }
        record(NetworkDecisionEvent.Action.SHARE_MIRRORED, actor, "push " + snap.getTitle(),
                details);
        return delivery;
    }

    /**
     * Принимает копию снимка на хранение.
     *
     * <p>Карточка источника проверяется через {@link NodeIdentityService#verifyForeign}, а
     * {@code sourceNodeId} снимка должен совпадать с узлом карточки.
     * Переприём того же снимка превращается в upsert, а не в плодящиеся дубли.
     *
     * @param snapshot        wire-блок снимка ({@link #wireSnapshot})
     * @param sourceNodeCard  карточка узла-источника
     * @param cardSignature   подпись карточки источника
     */
    @Transactional
    public ShareMirror acceptMirror(Map<String, Object> snapshot,
                                    Map<String, Object> sourceNodeCard,
                                    String cardSignature) {
        if (snapshot == null) {
            throw ShareException.invalid("нет блока snapshot");
        }
        NodeCard card = NodeCard.fromMap(sourceNodeCard);
        // The card is verified before any snapshot field is read. A card that fails verification
        // stops the call with its reason in the message.
        NodeIdentityService.CardVerification banner = identity.verifyForeign(card, cardSignature);
        if (!banner.valid()) {
            throw ShareException.invalid("карточка источника не прошла проверку: " + banner.reason());
        }
        // str turns any non-string JSON value into text, so a numeric snapshotId is accepted as
        // its decimal string.
        String snapshotId = str(snapshot.get("snapshotId"));
        if (blank(snapshotId)) {
            throw ShareException.invalid("в снимке нет snapshotId");
        }
        String sourceNodeId = str(snapshot.get("sourceNodeId"));
        // A card belonging to one node cannot carry a snapshot that names another node as its
        // source.
        if (!card.nodeId().equals(sourceNodeId)) {
            throw ShareException.invalid("снимок подписан не тем узлом, чей это источник");
        }
        // The receiving side repeats the sender's classification check, so a forbidden class is
        // refused even if the sender skipped that check.
        ShareClassification cls = ShareClassification.parse(str(snapshot.get("classification")),
                ShareClassification.PUBLIC);
        if (!cls.mirrorable()) {
            throw ShareException.forbidden("снимок класса " + cls.name()
                    + " нельзя принять в зеркало (ТЗ 12.3)");
        }

        Date now = new Date();
        // Mirrors are matched by snapshotId, not by token or row id. A second push of the same
        // snapshot updates the existing row instead of adding another one.
        ShareMirror m = mirrors.findBySnapshotId(snapshotId).orElse(null);
        boolean created = m == null;
        // An existing mirror may only be refreshed by the node that first supplied it. A different
        // source reusing the same snapshotId is refused.
        if (!created && !sourceNodeId.equals(m.getSourceNodeId())) {
            throw ShareException.forbidden("зеркало этого снимка принадлежит другому узлу-источнику");
        }
        // id, receivedAt and createdAt are set only on first receipt. A refresh keeps them and
        // moves only lastRefreshAt and updatedAt.
        if (created) {
            m = ShareMirror.builder().id(UUID.randomUUID())
                    .snapshotId(snapshotId).receivedAt(now).createdAt(now).build();
        }
        // Each field below is overwritten from the incoming block on every accept, so a field the
        // new block omits becomes null. For example, a later push without revokedAt makes the
        // mirror live again in resolveByToken.
        m.setSourceNodeId(sourceNodeId);
        m.setSourceNodeName(card.name());
        m.setSourceEntityType(str(snapshot.get("sourceEntityType")));
        m.setTitle(trim(str(snapshot.get("title")), 512));
        m.setExcerpt(blankToNull(str(snapshot.get("excerpt"))));
        m.setPreviewData(blankToNull(str(snapshot.get("previewData"))));
        m.setContentRef(trim(str(snapshot.get("contentRef")), 512));
        // The 64-character cap leaves room for the 32-character tokens that mintToken produces.
        m.setShareToken(trim(str(snapshot.get("shareToken")), 64));
        m.setVisibility(ShareVisibility.parse(str(snapshot.get("visibility")),
                ShareVisibility.LINK_ONLY).name());
        m.setClassification(cls.name());
        // toJson returns null for an empty card map or on serialization failure, and the accept
        // continues with no stored card JSON.
        m.setSourceCardJson(toJson(sourceNodeCard));
        m.setSourceCardSignature(cardSignature);
        // `verifyForeign` accepted the card above, but its signature covers the card alone, not the
        // snapshot fields stored here, so the content stays unverified.
        m.setVerification(VerificationStatus.UNVERIFIED.name());
        // Both dates must be ISO-8601 instants, as iso writes them. An unparseable value becomes
        // null, which live treats as no expiry and not revoked.
        m.setExpiresAt(parseInstant(snapshot.get("expiresAt")));
        m.setRevokedAt(parseInstant(snapshot.get("revokedAt")));
        m.setLastRefreshAt(now);
        m.setUpdatedAt(now);

        ShareMirror saved = mirrors.save(m);
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("snapshotId", snapshotId);
        details.put("fresh", created);
        details.put("revoked", saved.getRevokedAt() != null);
        // The actor is the source node, prefixed with "node:" to set it apart from local user
        // actors. The entry is still stamped with this node's id in record.
        record(NetworkDecisionEvent.Action.SHARE_MIRRORED, "node:" + sourceNodeId,
                "accept", details);
        log.info("network: mirrored snapshot {} from {}", snapshotId, sourceNodeId);
        return saved;
    }

    /** Зеркала, которые этот узел хранит для соседей. */
    public List<ShareMirror> heldMirrors() {
        // Held mirrors, most recently first received at the top; a refresh does not change
        // receivedAt.
        return mirrors.findAllByOrderByReceivedAtDesc();
    }

    /** Убирает зеркало из хранилища. */
    @Transactional
    public boolean dropMirror(UUID mirrorId, String actor) {
        Optional<ShareMirror> m = mirrors.findById(mirrorId);
        // An unknown id returns false and writes no journal entry.
        if (m.isEmpty()) {
            return false;
        }
        mirrors.delete(m.get());
        // The in-memory entity is still readable after delete, which supplies its snapshotId for
        // the journal. The "drop" subject distinguishes this from push and accept entries under
        // the same action.
        record(NetworkDecisionEvent.Action.SHARE_MIRRORED, actor, "drop",
                Map.of("snapshotId", String.valueOf(m.get().getSnapshotId())));
        return true;
    }

    // --- helpers ---------------------------------------------------------------

    /** Wire-блок снимка для передачи хосту-зеркалу. */
    Map<String, Object> wireSnapshot(PublishedSnapshot s) {
        // Each key here is read back by acceptMirror on the receiving node. Dates go through iso
        // so that parseInstant can read them back.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("snapshotId", s.getId().toString());
        m.put("sourceNodeId", s.getSourceNodeId());
        m.put("sourceEntityType", s.getSourceEntityType());
        m.put("title", s.getTitle());
        m.put("excerpt", s.getExcerpt());
        m.put("previewData", s.getPreviewData());
        m.put("contentRef", s.getContentRef());
        m.put("shareToken", s.getShareToken());
        m.put("visibility", s.getVisibility());
        m.put("classification", s.getClassification());
        m.put("expiresAt", iso(s.getExpiresAt()));
        m.put("revokedAt", iso(s.getRevokedAt()));
        return m;
    }

    private static boolean live(Date revokedAt, Date expiresAt, Instant now) {
        // A revocation hides the item whatever its expiry, and a null expiresAt never expires.
        if (revokedAt != null) {
            return false;
        }
        return expiresAt == null || expiresAt.toInstant().isAfter(now);
    }

    /** Ошибка «не найдено» и для отозванного, и для просроченного снимка. */
    private static ShareException revokedOrGone(Date revokedAt) {
        // Both cases give not-found, with revocation taking the message when a snapshot is both
        // revoked and expired.
        return ShareException.notFound(revokedAt != null
                ? "публикация отозвана" : "срок ссылки истёк");
    }

    /** Случайный токен доступа из {@link SecureRandom}. */
    private static String mintToken() {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters (24 × 8 / 6 = 32). The
        // alphabet is letters, digits, '-' and '_', so the token fits in a URL path without
        // escaping.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void record(NetworkDecisionEvent.Action action, String actor, String subject,
                        Map<String, Object> details) {
        // Every entry is stamped with this node's id and display name, whoever the actor is.
        journal.ifPresent(j -> j.record(NetworkDecisionJournal.Entry
                .of(action, actor)
                .node(identity.nodeId(), identity.displayName())
                .reason(subject)
                .details(details)
                .build()));
    }

    private String toJson(Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        // Any serialization exception is swallowed and turned into null, so this never aborts the
        // surrounding transaction.
        try {
            return json.writeValueAsString(map);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null, blank and unparseable input all yield null. Instant.parse needs an instant with a zone
     * designator, and its DateTimeParseException is caught as a RuntimeException.
     */
    private static Date parseInstant(Object raw) {
        if (raw == null) {
            return null;
        }
        String s = String.valueOf(raw).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Date.from(Instant.parse(s));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String iso(Date date) {
        // Writes an Instant string such as yyyy-MM-ddTHH:mm:ssZ, which is the form parseInstant
        // expects.
        return date == null ? null : date.toInstant().toString();
    }

    private static String str(Object o) {
        // Non-null values are converted with String.valueOf, so numbers and booleans from parsed
        // JSON become text.
        return o == null ? null : String.valueOf(o);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String blankToNull(String s) {
        // Trims surrounding space but, unlike trim, never truncates, so excerpt and previewData
        // keep their full length.
        return s == null || s.isBlank() ? null : s.trim();
    }

    /**
     * trim("  abcd  ", 2) gives "ab", and an all-space string gives null. The length is counted in
     * UTF-16 chars, so a cut may fall inside a surrogate pair.
     */
    private static String trim(String s, int max) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return null;
        }
        return t.length() <= max ? t : t.substring(0, max);
    }

    // --- дата-объекты ----------------------------------------------------------

    /**
     * Вход публикации.
     *
     * @param visibility     видимость (по умолчанию LINK_ONLY)
     * @param classification класс публикации (по умолчанию PUBLIC)
     */
    public record PublishInput(String sourceEntityType,
                               String sourceEntityId,
                               String title,
                               String excerpt,
                               String previewData,
                               String contentRef,
                               String visibility,
                               String classification,
                               Date expiresAt) {
    }

    /** Что резолв по токену отдаёт наружу — общий вид для оригинала и зеркала. */
    public record ResolvedShare(String snapshotId,
                                String sourceNodeId,
                                String sourceNodeName,
                                String sourceEntityType,
                                String title,
                                String excerpt,
                                String previewData,
                                String contentRef,
                                String visibility,
                                boolean mirrored,
                                Date expiresAt) {

        static ResolvedShare ofOwn(PublishedSnapshot s) {
            // A local snapshot has no source node name here and mirrored is false. The token and
            // classification are not carried into the result.
            return new ResolvedShare(s.getId().toString(), s.getSourceNodeId(), null,
                    s.getSourceEntityType(), s.getTitle(), s.getExcerpt(),
                    s.getPreviewData(), s.getContentRef(), s.getVisibility(),
                    false, s.getExpiresAt());
        }

        static ResolvedShare ofMirror(ShareMirror m) {
            // A mirror supplies the source node name recorded from the verified card, with
            // mirrored set to true.
            return new ResolvedShare(m.getSnapshotId(), m.getSourceNodeId(), m.getSourceNodeName(),
                    m.getSourceEntityType(), m.getTitle(), m.getExcerpt(),
                    m.getPreviewData(), m.getContentRef(), m.getVisibility(),
                    true, m.getExpiresAt());
        }

        /** Представление для ответа резолва. */
        public Map<String, Object> toMap() {
            // expiresAt is written in the same ISO instant form that iso uses for the wire block.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("snapshotId", snapshotId);
            m.put("sourceNodeId", sourceNodeId);
            m.put("sourceNodeName", sourceNodeName);
            m.put("sourceEntityType", sourceEntityType);
            m.put("title", title);
            m.put("excerpt", excerpt);
            m.put("previewData", previewData);
            m.put("contentRef", contentRef);
            m.put("visibility", visibility);
            m.put("mirrored", mirrored);
            m.put("expiresAt", expiresAt == null ? null : expiresAt.toInstant().toString());
            return m;
        }
    }
}
