/*
 * Handles signed lifecycle notices that other nodes send about themselves. A relocation notice
 * updates the node's stored endpoints and marks it RELOCATED; a tombstone notice marks it RETIRED
 * and may name a successor. Both receive paths run in the same order: parse the untyped body,
 * return the saved receipt if the noticeId is already stored, find a stored public key for the
 * sender that derives back to its nodeId, verify the signature over canonical bytes from
 * NoticeSigner, then apply the effects, save a notice row and journal it. A named successor only
 * becomes a contact later, through acceptReplacement, which reads the saved tombstone row.
 */
package com.eldanix.network.notice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCardSigner;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.contact.ContactException;
import com.eldanix.network.contact.NetworkContact;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.directory.DirectoryEntryRepository;
import com.eldanix.network.endpoint.LifecycleEngine;
import com.eldanix.network.endpoint.NodeEndpointService;
import com.eldanix.network.presence.LifecycleStatus;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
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
 * Приём авторитетных уведомлений о жизненном цикле — <b>сторона получателя</b>.
 *
 * <p><b>Проверка — методом исключения сертификатов:</b> подпись notice проверяется ТОЛЬКО тем
 * публичным ключом, который мы уже знаем о подписанте (из сохранённого контакта или
 * directory entry). Если такого ключа нет — принять тихо нельзя, и notice отклоняется:
 * «неизвестная карточка узла — нечем проверить notice, требуется административная процедура».
 * Подпись НИКОГДА не проверяется ключом, пришедшим вместе с самим notice: иначе любой мог бы
 * сам себе подписать уведомление о переезде любого другого узла.
 *
 * <p>Повтор: если этот notice (по noticeId) мы уже видели — возвращается старая квитанция,
 * эффекты не повторяются.
 *
 * <p>Преемник из tombstone только <b>называется</b> (пометка {@code replacementPending} в журнале) —
 * доверить ему может лишь {@link #acceptReplacement(UUID, String) отдельный осознанный шаг} владельца.
 */
@Service
public class NoticeService {

  private static final Logger log = LoggerFactory.getLogger(NoticeService.class);

  /** Квитанция о приёме — та же, что возвращается и при повторе того же notice. */
  public record Receipt(UUID noticeId, String status, String fingerprintOrReplacement, String nodeId) {}

  /**
   * Builds the canonical byte form of each notice kind and checks a signature against a supplied
   * key; that key always comes from knownPublicKeyOrRefuse.
   */
  private final NoticeSigner signer;
  /**
   * Used only by safeDerive, to turn a stored public key into the nodeId it belongs to.
   */
  private final NodeCardSigner keys;
  /**
   * Supplies this node's own id, passed as the second argument of every recordNotice call.
   */
  private final NodeIdentityService identity;
  private final NodeEndpointService endpoints;
  private final LifecycleEngine lifecycle;
  private final DirectoryEntryRepository directory;
  private final NetworkContactRepository contacts;
  private final RelocationNoticeRepository relocations;
  private final TombstoneNoticeRepository tombstones;
  private final NoticeJournal journal;
  private final ObjectMapper json;

  public NoticeService(
      NoticeSigner signer,
      NodeCardSigner keys,
      NodeIdentityService identity,
      NodeEndpointService endpoints,
      LifecycleEngine lifecycle,
      DirectoryEntryRepository directory,
      NetworkContactRepository contacts,
      RelocationNoticeRepository relocations,
      TombstoneNoticeRepository tombstones,
      NoticeJournal journal,
      ObjectMapper json) {
    this.signer = signer;
    this.keys = keys;
    this.identity = identity;
    this.endpoints = endpoints;
    this.lifecycle = lifecycle;
    this.directory = directory;
    this.contacts = contacts;
    this.relocations = relocations;
    this.tombstones = tombstones;
    this.journal = journal;
    this.json = json;
  }

  // ----------------------------------------------------------------- relocation

  /**
   * Принять Relocation Notice от {@code nodeId}. Подпись проверяется сохранённым ключом узла;
   * новый ключ из notice НЕ становится доверенным — он лишь сохраняется в записи notice.
   */
  @Transactional
  public Receipt receiveRelocation(Map<String, Object> body) {
    // A null body fails at once, before any lookup, and is not journalled because it does not go
    // through refuse.
    if (body == null) throw ContactException.invalid("пустое тело notice о переезде");
    // uuid returns null for a malformed id, so a bad noticeId is rejected by the same check as a
    // missing one.
    UUID noticeId = uuid(body.get("noticeId"));
    String nodeId = str(body.get("nodeId"));
    if (noticeId == null || nodeId == null || nodeId.isBlank()) {
      throw ContactException.invalid("notice о переезде должен содержать noticeId и nodeId");
    }

    // A stored noticeId short-circuits before any signature check, so a resend gets the first
    // receipt back with its saved status and newKeyId. The nodeId in that receipt is taken from
    // this body, not from the stored row.
    Optional<RelocationNotice> seen = relocations.findByNoticeId(noticeId);
    if (seen.isPresent()) {
      RelocationNotice r = seen.get();
      return new Receipt(noticeId, r.getStatus(), r.getNewKeyId(), nodeId);
    }

    // Missing or malformed fields become null, or an empty list for hints, rather than failing.
    // These parsed values, nulls included, are exactly what the signature is checked against.
    String oldEndpointSnapshot = str(body.get("oldEndpointSnapshot"));
    List<String> newHints = strList(body.get("newEndpointHints"));
    String oldKeyId = str(body.get("oldKeyId"));
    String newKeyId = str(body.get("newKeyId"));
    Instant issuedAt = instant(body.get("issuedAt"));
    Instant validUntil = instant(body.get("validUntil"));
    String reason = str(body.get("reason"));
    String signature = str(body.get("signature"));

    // refuse always throws, so after this line knownKey is a non-blank key whose derived id equals
    // nodeId.
    String knownKey = knownPublicKeyOrRefuse(nodeId, noticeId, "relocation");
    byte[] canonical = signer.relocationBytes(noticeId, nodeId, oldEndpointSnapshot, newHints,
        oldKeyId, newKeyId, issuedAt, validUntil, reason);
    if (!signer.verify(canonical, signature, knownKey)) {
      refuse(nodeId, noticeId, "подпись notice о переезде не соответствует известному ключу узла");
    }

    // Truncated to milliseconds because the same moment is passed on as an Instant and also stored
    // as a Date, which holds only milliseconds.
    Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    Date nowDate = Date.from(now);
    // A null validUntil means no expiry. Expiry is checked after the signature, so an expired
    // notice that also has a bad signature is refused for the signature. Example: validUntil
    // 10:00:00Z with now 10:00:01Z is refused.
    if (validUntil != null && validUntil.isBefore(now)) {
      refuse(nodeId, noticeId, "срок действия notice о переезде истёк (validUntil)");
    }

    // Применяем новые адреса и фиксируем смену жизненного цикла; новый ключ не доверяется.
    endpoints.applyRelocation(nodeId, newHints, nowDate);
    lifecycle.recordNotice(nodeId, identity.nodeId(), LifecycleStatus.RELOCATED, noticeId, reason, now);

    // newKeyId is kept only as data in this row. The stored reason is trimmed to 500 characters,
    // while the journal entry below receives it untrimmed.
    RelocationNotice row = RelocationNotice.builder()
        .id(UUID.randomUUID())
        .noticeId(noticeId)
        .nodeId(nodeId)
        .oldEndpointSnapshot(oldEndpointSnapshot)
        .newEndpointHints(toJson(newHints))
        .oldKeyId(oldKeyId)
        .newKeyId(newKeyId)
        .issuedAt(issuedAt == null ? null : Date.from(issuedAt))
        .validUntil(validUntil == null ? null : Date.from(validUntil))
        .reason(trim(reason, 500))
        .signature(signature)
        .receivedAt(nowDate)
        .appliedAt(nowDate)
        .status(RelocationNotice.Status.APPLIED.name())
        .build();
    relocations.save(row);

    journal.record(NoticeJournal.Entry.of(NoticeAuditEvent.Action.RELOCATION_APPLIED, "node")
        .node(nodeId).notice(noticeId).keyFingerprint(newKeyId).reason(reason)
        .details(Map.of(
            "oldEndpoint", oldEndpointSnapshot == null ? "" : oldEndpointSnapshot,
            "newEndpointHints", newHints))
        .build());
    log.info("network: relocation of {} applied (notice {}); new key id {} not yet trusted",
        nodeId, noticeId, newKeyId);
    // For relocations the receipt's third field carries the new key id.
    return new Receipt(noticeId, RelocationNotice.Status.APPLIED.name(), newKeyId, nodeId);
  }

  // ----------------------------------------------------------------- tombstone

  /**
   * Принять Tombstone Notice от {@code nodeId}. По проверенной подписи узел переводится в RETIRED.
   * Преемник лишь называется (пометка {@code replacementPending} в журнале), контакт на него
   * не создаётся.
   */
  @Transactional
  public Receipt receiveTombstone(Map<String, Object> body) {
    if (body == null) throw ContactException.invalid("пустое тело notice о закрытии");
    UUID noticeId = uuid(body.get("noticeId"));
    String nodeId = str(body.get("nodeId"));
    if (noticeId == null || nodeId == null || nodeId.isBlank()) {
      throw ContactException.invalid("notice о закрытии должен содержать noticeId и nodeId");
    }

    // Repeat handling works as for relocations; here the receipt's third field is the stored
    // replacementNodeId.
    Optional<TombstoneNotice> seen = tombstones.findByNoticeId(noticeId);
    if (seen.isPresent()) {
      TombstoneNotice t = seen.get();
      return new Receipt(noticeId, t.getStatus(), t.getReplacementNodeId(), nodeId);
    }

    String reason = str(body.get("reason"));
    Instant issuedAt = instant(body.get("issuedAt"));
    Instant effectiveAt = instant(body.get("effectiveAt"));
    String replacementNodeId = str(body.get("replacementNodeId"));
    List<String> replacementHints = strList(body.get("replacementHints"));
    String signature = str(body.get("signature"));
    // Holds a JSON string only when finalPresenceCard is a JSON object; any other value or a
    // serialisation failure leaves it null.
    String finalCardJson = mapAsJson(body.get("finalPresenceCard"));

    String knownKey = knownPublicKeyOrRefuse(nodeId, noticeId, "tombstone");
    byte[] canonical = signer.tombstoneBytes(noticeId, nodeId, reason, issuedAt, effectiveAt,
        replacementNodeId, replacementHints);
    if (!signer.verify(canonical, signature, knownKey)) {
      refuse(nodeId, noticeId, "подпись notice о закрытии не соответствует известному ключу узла");
    }

    // No time window is checked for tombstones; issuedAt and effectiveAt are only stored.
    Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    Date nowDate = Date.from(now);

    // Only the lifecycle status changes here; endpoints are left as they are, unlike on
    // relocation.
    lifecycle.recordNotice(nodeId, identity.nodeId(), LifecycleStatus.RETIRED, noticeId, reason, now);

    TombstoneNotice row = TombstoneNotice.builder()
        .id(UUID.randomUUID())
        .noticeId(noticeId)
        .nodeId(nodeId)
        .finalPresenceCardSnapshot(finalCardJson)
        .reason(trim(reason, 500))
        .issuedAt(issuedAt == null ? null : Date.from(issuedAt))
        .effectiveAt(effectiveAt == null ? null : Date.from(effectiveAt))
        .replacementNodeId(replacementNodeId)
        .replacementHints(replacementHints.isEmpty() ? null : toJson(replacementHints))
        .signature(signature)
        .receivedAt(nowDate)
        .appliedAt(nowDate)
        .status(TombstoneNotice.Status.APPLIED.name())
        .build();
    tombstones.save(row);

    // replacementPending appears only when a successor is named. Map.of is safe here because
    // replacementHints is never null.
    journal.record(NoticeJournal.Entry.of(NoticeAuditEvent.Action.TOMBSTONE_APPLIED, "node")
        .node(nodeId).notice(noticeId).replacement(replacementNodeId).reason(reason)
        .details(replacementNodeId == null ? Map.of()
            : Map.of("replacementPending", true, "replacementHints", replacementHints))
        .build());
    log.info("network: tombstone of {} applied (notice {}){}", nodeId, noticeId,
        replacementNodeId == null ? "" : "; replacement " + replacementNodeId
            + " named but not trusted (awaits owner)");
    return new Receipt(noticeId, TombstoneNotice.Status.APPLIED.name(), replacementNodeId, nodeId);
  }

  // ----------------------------------------------------------------- replacement

  /**
   * Осознанное подтверждение owner-ом: «да, доверяю преемнику из notice о закрытии». Только ЭТО
   * создаёт/оживляет контакт на преемника; пустая заметка контакта заполняется происхождением.
   */
  @Transactional
  public Map<String, Object> acceptReplacement(UUID noticeId, String actor) {
    // Looks up by noticeId, not by row id, so it works with the same id the sender put in the
    // tombstone.
    TombstoneNotice tombstone = tombstones.findByNoticeId(noticeId)
        .orElseThrow(() -> ContactException.notFound("нет такого notice о закрытии"));
    String replacementNodeId = tombstone.getReplacementNodeId();
    // A tombstone with no successor can never be accepted, and the call answers with a conflict.
    if (replacementNodeId == null || replacementNodeId.isBlank()) {
      throw ContactException.conflict("этот notice о закрытии не называет преемника");
    }
    // Once accepted, a repeat call leaves the contact alone and returns changed=false with the
    // first acceptor and time.
    if (tombstone.getReplacementAcceptedAt() != null) {
      return acceptancePayload(tombstone, false); // reuse — повтор не множит контакты
    }

    Date now = new Date();
    String provenance = "via tombstone of " + tombstone.getNodeId();
    // findByRemoteNodeId is not filtered by deletedAt, so a soft-deleted contact is reused and
    // revived rather than duplicated.
    NetworkContact contact = contacts.findByRemoteNodeId(replacementNodeId)
        .orElseGet(() -> NetworkContact.builder()
            .id(UUID.randomUUID())
            .remoteNodeId(replacementNodeId)
            .createdBy(actor)
            .createdAt(now)
            .build());
    // Ранее удалённый контакт на преемника оживляется.
    contact.setDeletedAt(null);
    // An owner's existing note is kept; only an empty or blank note is replaced with the
    // provenance text.
    if (contact.getNote() == null || contact.getNote().isBlank()) {
      contact.setNote(provenance);
    }
    // Адрес берётся из первой подсказки преемника — ключа мы всё ещё не знаем.
    contact.setEndpointSnapshot(firstHint(tombstone.getReplacementHints()));
    contact.setUpdatedAt(now);
    // Covers a reused contact that has no creation time recorded; a new contact already has one
    // from the builder.
    if (contact.getCreatedAt() == null) contact.setCreatedAt(now);
    contacts.save(contact);

    // Setting this is what makes a later call take the early return above.
    tombstone.setReplacementAcceptedAt(now);
    tombstone.setReplacementAcceptedBy(actor);
    tombstones.save(tombstone);

    journal.record(NoticeJournal.Entry.of(NoticeAuditEvent.Action.REPLACEMENT_ACCEPTED, actor)
        .node(replacementNodeId).notice(noticeId).replacement(replacementNodeId).reason(provenance)
        .details(Map.of("retiredNodeId", tombstone.getNodeId()))
        .build());
    log.info("network: owner {} accepted replacement {} for retired {} (notice {})",
        actor, replacementNodeId, tombstone.getNodeId(), noticeId);
    return acceptancePayload(tombstone, true);
  }

  // ----------------------------------------------------------------- reads

  /** Все применённые notice: сначала переезды, затем закрытия. */
  public List<Map<String, Object>> received() {
    // Relocations come first, then tombstones, each group newest-applied first, so the list is not
    // sorted by time as a whole. A tombstone applied after every relocation still appears after
    // all of them.
    List<Map<String, Object>> out = new ArrayList<>();
    for (RelocationNotice r : relocations
        .findByStatusOrderByAppliedAtDesc(RelocationNotice.Status.APPLIED.name())) {
      out.add(relocationPayload(r));
    }
    for (TombstoneNotice t : tombstones
        .findByStatusOrderByAppliedAtDesc(TombstoneNotice.Status.APPLIED.name())) {
      out.add(tombstonePayload(t));
    }
    return out;
  }

  // ----------------------------------------------------------------- internals

  /**
   * Ключ, которым можно проверить notice от этого узла. Инвариант «подпись никогда не проверяется
   * ключом из конверта» тут не нарушен: ключ берётся из нашего уже СОХРАНЁННОГО знания об узле.
   *
   * <p>Но даже такой ключ проверяется «методом исключения»: он должен порождать ровно тот nodeId,
   * от которого пришёл notice. Иначе notice отклоняется.
   */
  private String knownPublicKeyOrRefuse(String nodeId, UUID noticeId, String kind) {
    // Refuses when no stored key is found, whatever the reason: no contact or entry, no publicKey
    // field, or unreadable card JSON.
    String publicKey = knownPublicKey(nodeId);
    if (publicKey == null || publicKey.isBlank()) {
      refuse(nodeId, noticeId, "неизвестная карточка узла: нечем проверить notice ("
          + kind + "); требуется административная процедура — пере-добавление через God Mode");
    }
    // safeDerive returns null when derivation throws, so an unusable key fails this equality and
    // is refused just like a key that derives some other node's id.
    if (!nodeId.equals(safeDerive(publicKey))) {
      refuse(nodeId, noticeId, "известная карточка узла не соответствует его идентификатору; "
          + "требуется административная процедура");
    }
    return publicKey;
  }

  /** Ключ узла, если он у нас есть: контакт (неудалённый), иначе сохранённая directory entry. */
  private String knownPublicKey(String nodeId) {
    // Deleted contacts are skipped. A live contact whose card yields no key falls through to the
    // directory entry instead of ending the search.
    String fromContact = contacts.findByRemoteNodeId(nodeId)
        .filter(c -> c.getDeletedAt() == null)
        .map(c -> publicKeyOf(c.getPresenceCardJson()))
        .orElse(null);
    if (fromContact != null) return fromContact;
    return directory.findByNodeId(nodeId)
        .map(e -> publicKeyOf(e.getCardJson()))
        .orElse(null);
  }

  /**
   * Journals the refusal as the node, then always throws. Callers therefore continue only on the
   * success path, and every refusal is logged once.
   */
  private void refuse(String nodeId, UUID noticeId, String message) {
    journal.record(NoticeJournal.Entry.of(NoticeAuditEvent.Action.NOTICE_REFUSED, "node")
        .node(nodeId).notice(noticeId).reason(message).build());
    log.info("network: notice {} for {} refused: {}", noticeId, nodeId, message);
    throw ContactException.invalid(message);
  }

  private Map<String, Object> relocationPayload(RelocationNotice r) {
    // LinkedHashMap keeps the keys in insertion order for the caller and, unlike Map.of, accepts
    // the null values many of these fields can hold.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("kind", "RELOCATION");
    m.put("noticeId", r.getNoticeId() == null ? null : r.getNoticeId().toString());
    m.put("nodeId", r.getNodeId());
    m.put("oldEndpoint", r.getOldEndpointSnapshot());
    // Stored hints are JSON text; readList turns a null or unreadable value into an empty list.
    m.put("newEndpointHints", readList(r.getNewEndpointHints()));
    m.put("oldKeyId", r.getOldKeyId());
    m.put("newKeyId", r.getNewKeyId());
    m.put("reason", r.getReason());
    m.put("status", r.getStatus());
    m.put("appliedAt", iso(r.getAppliedAt()));
    return m;
  }

  private Map<String, Object> tombstonePayload(TombstoneNotice t) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("kind", "TOMBSTONE");
    m.put("noticeId", t.getNoticeId() == null ? null : t.getNoticeId().toString());
    m.put("nodeId", t.getNodeId());
    m.put("reason", t.getReason());
    m.put("replacementNodeId", t.getReplacementNodeId());
    m.put("replacementHints", readList(t.getReplacementHints()));
    // Derived from the acceptance time alone: true exactly when acceptReplacement has completed
    // for this tombstone.
    m.put("replacementAccepted", t.getReplacementAcceptedAt() != null);
    m.put("replacementAcceptedBy", t.getReplacementAcceptedBy());
    m.put("status", t.getStatus());
    m.put("appliedAt", iso(t.getAppliedAt()));
    return m;
  }

  private Map<String, Object> acceptancePayload(TombstoneNotice t, boolean changed) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("noticeId", t.getNoticeId() == null ? null : t.getNoticeId().toString());
    m.put("retiredNodeId", t.getNodeId());
    m.put("replacementNodeId", t.getReplacementNodeId());
    // Always true, because both callers reach this only after the acceptance time has been set.
    m.put("accepted", true);
    m.put("changed", changed);
    m.put("acceptedBy", t.getReplacementAcceptedBy());
    m.put("acceptedAt", iso(t.getReplacementAcceptedAt()));
    return m;
  }

  /**
   * Turns any runtime failure in derivation into null so that the caller refuses instead of
   * failing with an unexpected error.
   */
  private String safeDerive(String publicKey) {
    try {
      return keys.deriveNodeId(publicKey);
    } catch (RuntimeException e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private String publicKeyOf(String cardJson) {
    if (cardJson == null || cardJson.isBlank()) return null;
    try {
      // A card that is not a JSON object, or that fails to parse, ends in the catch below. That is
      // logged and treated as having no key.
      Map<String, Object> map = json.readValue(cardJson, Map.class);
      Object key = map.get("publicKey");
      // A non-string publicKey value is turned into text, not rejected.
      return key == null ? null : String.valueOf(key);
    } catch (Exception e) {
      log.warn("network: unreadable stored card json while verifying a notice: {}", e.toString());
      return null;
    }
  }

  private String firstHint(String hintsJson) {
    // Returns the first non-null hint. For example, [null, "h2"] gives "h2", because readList
    // drops nulls.
    List<String> hints = readList(hintsJson);
    return hints.isEmpty() ? null : hints.get(0);
  }

  private String toJson(List<String> list) {
    try {
      // A null list is written as an empty JSON array; a serialisation failure also yields "[]",
      // so the column never holds null from here.
      return json.writeValueAsString(list == null ? List.of() : list);
    } catch (Exception e) {
      return "[]";
    }
  }

  private String mapAsJson(Object value) {
    // Only maps are serialised; a list, string or number yields null.
    if (!(value instanceof Map)) return null;
    try {
      return json.writeValueAsString(value);
    } catch (Exception e) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private List<String> readList(String listJson) {
    if (listJson == null || listJson.isBlank()) return List.of();
    try {
      // Nulls are dropped and other elements are turned into text. For example, [1, null, "a"]
      // becomes ["1", "a"]; JSON that is not an array gives an empty list.
      List<Object> raw = json.readValue(listJson, List.class);
      List<String> out = new ArrayList<>();
      for (Object o : raw) if (o != null) out.add(String.valueOf(o));
      return out;
    } catch (Exception e) {
      return List.of();
    }
  }

  private static UUID uuid(Object value) {
    if (value == null) return null;
    try {
      // Surrounding spaces are trimmed first; any text UUID.fromString rejects becomes null, so
      // callers treat it as missing.
      return UUID.fromString(String.valueOf(value).trim());
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * Null, blank or text that Instant.parse rejects all become null, which the callers treat as
   * absent.
   */
  private static Instant instant(Object value) {
    if (value == null) return null;
    String s = String.valueOf(value).trim();
    if (s.isEmpty()) return null;
    try {
      return Instant.parse(s);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static String str(Object value) {
    // Non-string values become their String.valueOf form; for example, the number 5 becomes "5".
    return value == null ? null : String.valueOf(value);
  }

  private static List<String> strList(Object value) {
    List<String> out = new ArrayList<>();
    // Anything that is not iterable, such as a single string, yields an empty list; null elements
    // are skipped.
    if (value instanceof Iterable<?> it) {
      for (Object e : it) if (e != null) out.add(String.valueOf(e));
    }
    return out;
  }

  private static String trim(String s, int max) {
    if (s == null) return null;
    // Whitespace is trimmed before the length check. A 600-character reason keeps its first 500
    // characters, and a 10-character one is returned trimmed but whole.
    String t = s.trim();
    return t.length() <= max ? t : t.substring(0, max);
  }

  private static String iso(Date date) {
    // Produces ISO-8601 UTC text, or null for a missing date.
    return date == null ? null : date.toInstant().toString();
  }
}
