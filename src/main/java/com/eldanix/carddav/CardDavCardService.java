/*
 * Keeps a per-owner table of vCard cards in step with the owner's accepted, undeleted contacts,
 * and serves CardDAV reads, sync deltas and writes on top of that table. Every read entry point
 * first calls refresh, which re-renders each card's vCard and compares its ETag with the stored
 * one; only on a difference does it stamp the card with a new change number. Live cards with no
 * matching contact become tombstones. put and delete check If-Match against the stored ETag and
 * then re-render the card, and a failed precondition on put stores the client's vCard as a
 * conflict that can later be dismissed or applied. All change numbers come from nextSeq, which
 * increments a per-owner counter row read under lock.
 */
package com.eldanix.carddav;

import com.eldanix.model.Contact;
import com.eldanix.model.ContactStatus;
import com.eldanix.model.User;
import com.eldanix.payload.response.ContactDto;
import com.eldanix.repository.ContactRepository;
import com.eldanix.repository.UserRepository;
import com.eldanix.repository.UserWorkspaceMembershipRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Сервис CardDAV-карт: проекция принятых контактов владельца в vCard,
 * poll-синхронизация по {@code changeSeq}, запись/удаление с проверкой
 * {@code If-Match} и реестр конфликтов.
 *
 * <p>Проекция — materialized view: {@link #refresh(UUID)} приводит карты
 * владельца в соответствие с текущим набором принятых контактов.
 * Она вызывается на входе каждого чтения, а дельта строится обычным
 * запросом по {@code changeSeq}.
 *
 * <p>Номер изменения берётся из {@link CardDavSyncState}, читаемого
 * с блокировкой по владельцу.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CardDavCardService {

    /** Максимальный размер принимаемого фото из vCard (байты; base64 растёт на ~33%). */
    static final int MAX_OWN_PHOTO_BYTES = 700 * 1024;

    /**
     * CREATED comes only from create and NOT_FOUND only from delete. NOT_SUPPORTED means the uid
     * is not a UUID, the body is blank, or the id is taken. MALFORMED means the vCard has no
     * formatted name.
     */
    public enum WriteOutcome { OK, CREATED, NOT_FOUND, PRECONDITION_FAILED, NOT_SUPPORTED, MALFORMED }

    /**
     * etag is null for NOT_SUPPORTED, NOT_FOUND, a successful delete and a MALFORMED create. For
     * PRECONDITION_FAILED it carries the server's current ETag so the client can refetch.
     */
    public record WriteResult(WriteOutcome outcome, String etag) {}

    /**
     * syncToken is read after the card query, so it is at least the changeSeq of every card in
     * changed and removed.
     */
    public record SyncDelta(long syncToken, List<CardDavCard> changed, List<CardDavCard> removed) {}

    private final ContactRepository contactRepository;
    private final UserRepository userRepository;
    private final UserWorkspaceMembershipRepository membershipRepository;
    private final CardDavCardRepository cardRepository;
    /**
     * Holds the per-owner counter that nextSeq increments and currentSeq reads.
     */
    private final CardDavSyncStateRepository syncStateRepository;
    private final CardDavConflictRepository conflictRepository;
    private final CardDavPhotoResolver photoResolver;
    private final ContactPhotoRepository contactPhotoRepository;

    // --- чтение ---

    /** Активные карты владельца, материализованные под актуальные контакты. */
    @Transactional
    public List<CardDavCard> listCards(UUID ownerId) {
        // refresh runs inside the same transaction, so the list already includes cards it just
        // created and excludes cards it just tombstoned.
        refresh(ownerId);
        return cardRepository.findByOwnerIdAndDeletedFalseOrderByUidAsc(ownerId);
    }

    /** Активная карта по uid после материализации; незнакомый uid не создаётся. */
    @Transactional
    public Optional<CardDavCard> findCard(UUID ownerId, String uid) {
        refresh(ownerId);
        // The uid lookup also returns tombstones, so a deleted card reads as empty rather than as
        // a stale card.
        return cardRepository.findByOwnerIdAndUid(ownerId, uid)
                .filter(card -> !card.isDeleted());
    }

    /** Текущий sync-token: {@code changeSeq} состояния владельца. */
    @Transactional
    public long syncToken(UUID ownerId) {
        refresh(ownerId);
        // Read after refresh so the token already covers any sequence bumps that refresh made.
        return currentSeq(ownerId);
    }

    /** Дельта изменений с {@code sinceSeq}, в возрастающем порядке changeSeq. */
    @Transactional
    public SyncDelta delta(UUID ownerId, long sinceSeq) {
        refresh(ownerId);
        List<CardDavCard> changes =
                cardRepository.findByOwnerIdAndChangeSeqGreaterThanOrderByChangeSeqAsc(ownerId, sinceSeq);
        List<CardDavCard> changed = new ArrayList<>();
        List<CardDavCard> removed = new ArrayList<>();
        // Example: cards at seq 3, 5 and 7, where 7 is a tombstone, with sinceSeq 4, give changed
        // [5] and removed [7].
        for (CardDavCard card : changes) {
            if (card.isDeleted()) {
                removed.add(card);
            } else {
                changed.add(card);
            }
        }
        return new SyncDelta(currentSeq(ownerId), changed, removed);
    }

    // --- запись ---

    /**
     * PUT содержимого контакта. Существующий принятый контакт с живой картой
     * обновляется с проверкой {@code If-Match}; иначе выполняется создание
     * нового контакта по uid.
     */
    @Transactional
    public WriteResult put(UUID ownerId, String uid, String rawVCard, String ifMatch) {
        // null when the uid is not a UUID or no undeleted contact of this owner has that id.
        Contact contact = resolveContact(ownerId, uid);
        CardDavCard card = contact == null ? null
                : cardRepository.findByOwnerIdAndUid(ownerId, uid).orElse(null);
        // Without a live contact and a live card, the request becomes a create, and If-Match is
        // not checked on that path.
        if (contact == null || card == null || card.isDeleted()) {
            return create(ownerId, uid, rawVCard);
        }
        // The precondition is checked before the body's format, so a stale client gets a conflict
        // record and a 412-style result even for a malformed body.
        if (!preconditionMatches(card, ifMatch)) {
            recordConflict(ownerId, contact, card, rawVCard, ifMatch);
            return new WriteResult(WriteOutcome.PRECONDITION_FAILED, card.getEtag());
        }
        if (!ContactVCard.hasFormattedName(rawVCard)) {
            return new WriteResult(WriteOutcome.MALFORMED, card.getEtag());
        }

        // Reached only after If-Match passed, so the patch overwrites the contact's fields with
        // the device's values.
        ContactVCardPatch patch = ContactVCard.read(rawVCard);
        applyPatch(contact, patch);
        contact.setUpdatedAt(new Date());
        contact = contactRepository.save(contact);

        // The linked user is loaded to render the e-mail visibility and the fallback avatar.
        User linkedUser = contact.getLinkedUserId() == null ? null
                : userRepository.findById(contact.getLinkedUserId()).orElse(null);
        ContactDto dto = toDto(contact, linkedUser,
                contact.getLinkedUserId() == null ? Set.of()
                        : emailVisibleUserIds(ownerId, List.of(contact.getLinkedUserId())));
        // Runs before rendering: photoFor is given an empty map, so it falls back to the
        // repository lookup by contact id and can see the photo just saved.
        storeIncomingPhoto(ownerId, contact.getId(), rawVCard);
        // The client's raw text is passed as the base for rendering.
        String merged = ContactVCard.write(dto, rawVCard, photoFor(contact, linkedUser, Map.of()));
        String etag = CardDavETag.of(merged);
        // The change number moves only when the rendered text differs. A PUT that changes nothing
        // still answers OK with the unchanged ETag.
        if (!etag.equals(card.getEtag())) {
            card.setVcard(merged);
            card.setEtag(etag);
            card.setChangeSeq(nextSeq(ownerId));
            card.setUpdatedAt(new Date());
            cardRepository.save(card);
        }
        return new WriteResult(WriteOutcome.OK, etag);
    }

    /**
     * Создаёт carddav-only контакт по uid клиента. uid обязан быть UUID,
     * потому что он становится id контакта. Если такой id уже занят чужим
     * или живым собственным контактом, ответ — NOT_SUPPORTED.
     */
    private WriteResult create(UUID ownerId, String uid, String rawVCard) {
        UUID contactId;
        try {
            // The client's uid becomes the contact's primary key, which is why a non-UUID uid
            // cannot be created.
            contactId = UUID.fromString(uid);
        } catch (IllegalArgumentException ex) {
            return new WriteResult(WriteOutcome.NOT_SUPPORTED, null);
        }
        if (rawVCard == null || rawVCard.isBlank()) {
            return new WriteResult(WriteOutcome.NOT_SUPPORTED, null);
        }
        if (!ContactVCard.hasFormattedName(rawVCard)) {
            return new WriteResult(WriteOutcome.MALFORMED, null);
        }
        // An id that is free, or that belongs to a deleted contact of this same owner, is
        // accepted. In the second case the new contact is saved under the reused id.
        var occupied = contactRepository.findById(contactId).orElse(null);
        if (occupied != null && (!ownerId.equals(occupied.getOwnerId()) || !occupied.isDeleted())) {
            return new WriteResult(WriteOutcome.NOT_SUPPORTED, null);
        }

        ContactVCardPatch patch = ContactVCard.read(rawVCard);
        Date now = new Date();
        Contact contact = Contact.builder()
                .id(contactId)
                .ownerId(ownerId)
                .linkedUserId(null)
                .status(ContactStatus.ACCEPTED)
                .createdAt(now)
                .updatedAt(now)
                .build();
        applyPatch(contact, patch);
        contact.setEmail(patch.email());
        // If the save fails, nothing else below runs, so no card is created for a contact that was
        // not stored.
        try {
            contact = contactRepository.save(contact);
        } catch (RuntimeException ex) {
            // Сбой сохранения логируется и пробрасывается: транзакция уже помечена на откат.
            log.warn("CardDAV: не удалось создать контакт без учётной записи (владелец {}): {}",
                    ownerId, ex.getMessage());
            throw ex;
        }
        storeIncomingPhoto(ownerId, contact.getId(), rawVCard);
        String vcard = ContactVCard.write(toDto(contact, null, Set.of()), rawVCard,
                photoFor(contact, null, Map.of()));
        String etag = CardDavETag.of(vcard);
        // Looked up again because put only loads the card when a live contact exists. A leftover
        // row under this uid is reused so the (owner, uid) pair keeps a single card.
        CardDavCard existing = cardRepository.findByOwnerIdAndUid(ownerId, uid).orElse(null);
        if (existing == null) {
            cardRepository.save(newCard(ownerId, contact, uid, vcard, etag));
        } else {
            // A tombstoned card under the same uid is revived instead of adding a second row.
            existing.setDeleted(false);
            existing.setVcard(vcard);
            existing.setEtag(etag);
            existing.setChangeSeq(nextSeq(ownerId));
            existing.setUpdatedAt(new Date());
            cardRepository.save(existing);
        }
        return new WriteResult(WriteOutcome.CREATED, etag);
    }

    /**
     * DELETE карты. Принятый контакт переводится в локальное удаление с
     * tombstone'ом; подключённый пользователь (включая владельца) не удаляется
     * из Layers.
     */
    @Transactional
    public WriteResult delete(UUID ownerId, String uid, String ifMatch) {
        // A tombstoned card counts as not found, so a second DELETE of the same uid gets
        // NOT_FOUND.
        CardDavCard card = cardRepository.findByOwnerIdAndUid(ownerId, uid).orElse(null);
        if (card == null || card.isDeleted()) {
            return new WriteResult(WriteOutcome.NOT_FOUND, null);
        }
        // Unlike put, a failed precondition on delete records no conflict.
        if (!preconditionMatches(card, ifMatch)) {
            return new WriteResult(WriteOutcome.PRECONDITION_FAILED, card.getEtag());
        }
        // The contact may be null, for instance when the uid is not a UUID or the contact is
        // already deleted; the card is tombstoned either way.
        Contact contact = resolveContact(ownerId, uid);
        if (contact != null) {
            Date now = new Date();
            // A soft delete: refresh only selects contacts with deleted=false, so the card is not
            // rebuilt on the next read.
            contact.setDeleted(true);
            contact.setDeletedAt(now);
            contact.setUpdatedAt(now);
            contactRepository.save(contact);
            contactPhotoRepository.deleteByContactId(contact.getId());
        }
        // Keeps the row with a new change number so that delta reports the uid under removed.
        tombstone(ownerId, card);
        return new WriteResult(WriteOutcome.OK, null);
    }

    // --- проекция ---

    /** Приводит карты владельца в соответствие с принятыми контактами. */
    @Transactional
    public void refresh(UUID ownerId) {
        // Only accepted, undeleted contacts get cards. Any other status is treated as gone and its
        // live card is tombstoned below.
        List<Contact> contacts = contactRepository
                .findByOwnerIdAndStatusAndDeletedFalseOrderByCreatedAtDesc(ownerId, ContactStatus.ACCEPTED);

        // Distinct linked ids allow one batched user load and one visibility query for all
        // contacts.
        List<UUID> linkedUserIds = contacts.stream()
                .map(Contact::getLinkedUserId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        Map<UUID, User> userById = new HashMap<>();
        userRepository.findAllById(linkedUserIds).forEach(user -> userById.put(user.getId(), user));
        Set<UUID> emailVisible = emailVisibleUserIds(ownerId, linkedUserIds);
        // Все собственные фото владельца — одним запросом, чтобы проекция
        // не ходила к БД на каждый контакт.
        Map<UUID, byte[]> ownPhotos = new HashMap<>();
        contactPhotoRepository.findByOwnerId(ownerId)
                .forEach(photo -> ownPhotos.put(photo.getContactId(), photo.getBytes()));

        // Holds tombstones too, so a contact that comes back can revive its old row instead of
        // adding a new one.
        Map<String, CardDavCard> cardByUid = new HashMap<>();
        Map<UUID, String> uidByContactId = new HashMap<>();
        cardRepository.findByOwnerId(ownerId)
                .forEach(card -> {
                    cardByUid.put(card.getUid(), card);
                    // A contact may own several rows. A live row always wins over a tombstone, and
                    // among tombstones the first one seen stays. Example: a tombstone under uid A
                    // followed by a live card under uid B maps the contact to B.
                    if (!card.isDeleted() || !uidByContactId.containsKey(card.getContactId())) {
                        uidByContactId.put(card.getContactId(), card.getUid());
                    }
                });

        Set<String> present = new HashSet<>();
        for (Contact contact : contacts) {
            // A contact without any card gets its id as its uid, which matches create's rule that
            // uid equals contact id.
            String uid = uidByContactId.getOrDefault(contact.getId(), contact.getId().toString());
            present.add(uid);
            User linkedUser = contact.getLinkedUserId() == null ? null
                    : userById.get(contact.getLinkedUserId());
            ContactDto dto = toDto(contact, linkedUser, emailVisible);
            CardDavCard card = cardByUid.get(uid);
            // Only a live card's text is used as the rendering base; a tombstone's vCard was
            // cleared to null.
            String base = card == null || card.isDeleted() ? null : card.getVcard();
            String vcard = ContactVCard.write(dto, base, photoFor(contact, linkedUser, ownPhotos));
            String etag = CardDavETag.of(vcard);
            if (card == null) {
                cardRepository.save(newCard(ownerId, contact, uid, vcard, etag));
                continue;
            }
            // Unchanged ETag on a live card means no write and no new change number, so repeated
            // refreshes leave the sync token unchanged.
            if (!card.isDeleted() && etag.equals(card.getEtag())) {
                continue;
            }
            // Covers both updating a live card and reviving a tombstone under the same uid.
            card.setDeleted(false);
            card.setVcard(vcard);
            card.setEtag(etag);
            card.setChangeSeq(nextSeq(ownerId));
            card.setUpdatedAt(new Date());
            cardRepository.save(card);
        }
        // Живые карты без принятого контакта получают tombstone, чтобы клиент
        // убрал контакт из адресной книги.
        for (CardDavCard card : cardByUid.values()) {
            // Cards are keyed by uid, so only cards whose uid was matched to a contact count as
            // present. Every other live card gets a tombstone.
            if (!card.isDeleted() && !present.contains(card.getUid())) {
                // Each tombstone takes its own change number, so a client syncing from an older
                // token sees the uid in removed.
                tombstone(ownerId, card);
            }
        }
    }

    // --- вспомогательное ---

    private CardDavCard newCard(UUID ownerId, Contact contact, String uid, String vcard, String etag) {
        // Every new card consumes a change number, so a client sees it in its next delta.
        Date now = new Date();
        return CardDavCard.builder()
                .ownerId(ownerId)
                .contactId(contact.getId())
                .uid(uid)
                .vcard(vcard)
                .etag(etag)
                .changeSeq(nextSeq(ownerId))
                .deleted(false)
                .createdAt(now)
                .updatedAt(now)
                .build();
    }

    /**
     * Only reached when If-Match was present, not "*" and did not match, so clientEtag is never
     * blank. The client's raw body is kept unchanged for a later apply.
     */
    private void recordConflict(UUID ownerId, Contact contact, CardDavCard card,
                                String rawVCard, String ifMatch) {
        conflictRepository.save(CardDavConflict.builder()
                .ownerId(ownerId)
                .contactId(contact.getId())
                .uid(card.getUid())
                .vcard(rawVCard)
                .serverEtag(card.getEtag())
                .clientEtag(CardDavETag.unquoted(ifMatch))
                .createdAt(new Date())
                .build());
    }

    /** Последние неразрешённые конфликты владельца. */
    @Transactional(readOnly = true)
    public List<CardDavConflict> conflicts(UUID ownerId) {
        // Resolved conflicts are excluded; the newest one comes first.
        return conflictRepository.findByOwnerIdAndResolvedAtIsNullOrderByCreatedAtDesc(ownerId);
    }

    /** Снимает напоминание о конфликте, не меняя Layers-контакт. */
    @Transactional
    public boolean resolveConflict(UUID ownerId, UUID conflictId) {
        // Returns false for an unknown id, another owner's conflict or one already resolved, so a
        // repeated call returns false.
        return conflictRepository.findById(conflictId)
                .filter(conflict -> conflict.getOwnerId().equals(ownerId))
                .filter(conflict -> conflict.getResolvedAt() == null)
                .map(conflict -> {
                    conflict.setResolvedAt(new Date());
                    conflictRepository.save(conflict);
                    return true;
                })
                .orElse(false);
    }

    /**
     * Явно применяет сохранённый конфликтный vCard как локальное изменение
     * и при успехе помечает конфликт разрешённым.
     */
    @Transactional
    public boolean applyConflict(UUID ownerId, UUID conflictId) {
        CardDavConflict conflict = conflictRepository.findById(conflictId)
                .filter(item -> item.getOwnerId().equals(ownerId))
                .filter(item -> item.getResolvedAt() == null)
                .orElse(null);
        if (conflict == null) {
            return false;
        }
        // A null If-Match skips the precondition and overwrites the current contact. If the
        // contact is gone, put takes the create path and returns CREATED, which is not OK, so the
        // method returns false and the conflict stays open.
        WriteResult result = put(ownerId, conflict.getUid(), conflict.getVcard(), null);
        if (result.outcome() != WriteOutcome.OK) {
            return false;
        }
        conflict.setResolvedAt(new Date());
        conflictRepository.save(conflict);
        return true;
    }

    /**
     * The row is kept rather than removed so that delta can report the removal. The ETag is
     * recomputed for empty content.
     */
    private void tombstone(UUID ownerId, CardDavCard card) {
        card.setDeleted(true);
        card.setVcard(null);
        card.setEtag(CardDavETag.of(null));
        card.setChangeSeq(nextSeq(ownerId));
        card.setUpdatedAt(new Date());
        cardRepository.save(card);
    }

    /**
     * Does not check the contact's status, only the owner, the id and the deleted flag.
     */
    private Contact resolveContact(UUID ownerId, String uid) {
        UUID contactId;
        try {
            contactId = UUID.fromString(uid);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        return contactRepository.findByIdAndOwnerIdAndDeletedFalse(contactId, ownerId).orElse(null);
    }

    /**
     * Each field is replaced by the patch's value, so the device's version fully replaces these
     * fields.
     */
    private void applyPatch(Contact contact, ContactVCardPatch patch) {
        contact.setDisplayName(patch.displayName());
        // email подключённого (включая владельца-self) идентифицирует человека
        // и не редактируется с устройства; carddav-only контакт имеет свой email.
        if (contact.getLinkedUserId() == null) {
            contact.setEmail(patch.email());
        }
        contact.setPhone(patch.phone());
        contact.setOrganization(patch.organization());
        contact.setDepartment(patch.department());
        contact.setPosition(patch.position());
        contact.setComment(patch.comment());
    }

    /**
     * Absent, blank or "*" If-Match passes. Otherwise the value after CardDavETag.unquoted must
     * equal the stored ETag exactly.
     */
    private boolean preconditionMatches(CardDavCard card, String ifMatch) {
        String expected = CardDavETag.unquoted(ifMatch);
        if (expected == null || expected.isBlank() || "*".equals(expected)) {
            // Нет If-Match — create-or-update: перезапись допускается.
            return true;
        }
        return expected.equals(card.getEtag());
    }

    /**
     * Проекция контакта для vCard. Видимость e-mail'а подключённого
     * определяется набором {@code emailVisible}.
     */
    private ContactDto toDto(Contact contact, User user, Set<UUID> emailVisible) {
        // A contact without an account shows its own e-mail whenever it is non-blank. A linked
        // contact's e-mail depends on the emailVisible set.
        if (contact.getLinkedUserId() == null) {
            // Контакт без учётной записи: проекция собирается вручную.
            return ContactDto.builder()
                    .id(contact.getId())
                    .ownerId(contact.getOwnerId())
                    .name(contact.getDisplayName())
                    .displayName(contact.getDisplayName())
                    .email(contact.getEmail())
                    .emailVisible(contact.getEmail() != null && !contact.getEmail().isBlank())
                    .phone(contact.getPhone())
                    .organization(contact.getOrganization())
                    .department(contact.getDepartment())
                    .position(contact.getPosition())
                    .comment(contact.getComment())
                    .build();
        }
        return ContactDto.of(contact, user, false, emailVisible.contains(contact.getLinkedUserId()));
    }

    /**
     * Фото для vCard: собственное фото контакта, иначе — аватар
     * учётной записи (если она подключена), иначе {@code null}.
     */
    private byte[] photoFor(Contact contact, User linkedUser, Map<UUID, byte[]> ownPhotos) {
        // The preloaded map is tried first; on a miss, a per-contact repository lookup follows.
        byte[] own = ownPhotos.get(contact.getId());
        if (own == null) {
            own = contactPhotoRepository.findById(contact.getId())
                    .map(ContactPhoto::getBytes).orElse(null);
        }
        // An empty array counts as no photo. The linked account's avatar is then used, and the
        // resolver gets null for an unlinked contact.
        if (own != null && own.length > 0) {
            return own;
        }
        return photoResolver.photoOf(linkedUser).orElse(null);
    }

    /**
     * Сохраняет PHOTO из PUT'а как собственное фото контакта. PUT без
     * свойства PHOTO удаляет собственное фото; некорректный или слишком
     * большой PHOTO оставляет его без изменений.
     */
    private void storeIncomingPhoto(UUID ownerId, UUID contactId, String rawVCard) {
        // A photo over MAX_OWN_PHOTO_BYTES or one that cannot be read yields empty here, just like
        // a missing PHOTO property.
        Optional<ContactVCard.IncomingPhoto> incoming = ContactVCard.readPhoto(rawVCard, MAX_OWN_PHOTO_BYTES);
        if (incoming.isEmpty()) {
            // Фото удаляется только при полном отсутствии свойства PHOTO.
            if (!ContactVCard.hasPhotoProperty(rawVCard)) {
                contactPhotoRepository.deleteByContactId(contactId);
            }
            return;
        }
        ContactVCard.IncomingPhoto photo = incoming.get();
        // Keyed by contact id, the id photoFor looks it up by, so a new PHOTO replaces the
        // contact's earlier own photo.
        contactPhotoRepository.save(ContactPhoto.builder()
                .contactId(contactId)
                .ownerId(ownerId)
                .contentType(photo.contentType())
                .bytes(photo.bytes())
                .updatedAt(new Date())
                .build());
    }

    /** Кого из принятых контактов владелец вправе видеть по e-mail. */
    private Set<UUID> emailVisibleUserIds(UUID ownerId, Collection<UUID> linkedUserIds) {
        // With no linked users there is nothing to query, so no repository call is made.
        if (linkedUserIds == null || linkedUserIds.isEmpty()) {
            return Set.of();
        }
        Set<UUID> visible = new HashSet<>();
        // The owner's own e-mail is always visible, even when the owner belongs to no workspace.
        if (linkedUserIds.contains(ownerId)) {
            visible.add(ownerId);
        }
        // An owner with no live workspaces can see only their own e-mail.
        List<UUID> myWorkspaceIds = membershipRepository.findAliveWorkspaceIdsForUser(ownerId);
        if (myWorkspaceIds.isEmpty()) {
            return visible;
        }
        // row[0] is taken as the user id. Example: linked users U1 and U2, where only U2 is active
        // in one of the owner's workspaces, give {U2}.
        membershipRepository.findActiveUserWorkspacePairs(new ArrayList<>(linkedUserIds), myWorkspaceIds)
                .forEach(row -> visible.add((UUID) row[0]));
        return visible;
    }

    private long nextSeq(UUID ownerId) {
        // The locked row serializes concurrent writers for one owner. When no row exists, the
        // counter is seeded from the highest card changeSeq, so numbering continues above existing
        // cards: a maximum of 12 makes the next value 13.
        CardDavSyncState state = syncStateRepository.findByOwnerIdForUpdate(ownerId)
                .orElseGet(() -> CardDavSyncState.builder()
                        .ownerId(ownerId)
                        .changeSeq(cardRepository.findMaxChangeSeqByOwnerId(ownerId))
                        .build());
        state.setChangeSeq(state.getChangeSeq() + 1);
        // Saved at once, so the next call in the same transaction sees the new value.
        return syncStateRepository.save(state).getChangeSeq();
    }

    private long currentSeq(UUID ownerId) {
        // Reads without a lock and falls back to the highest card changeSeq when the owner has no
        // state row yet.
        return syncStateRepository.findById(ownerId)
                .map(CardDavSyncState::getChangeSeq)
                .orElseGet(() -> cardRepository.findMaxChangeSeqByOwnerId(ownerId));
    }
}
