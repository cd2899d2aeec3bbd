/*
 * Keeps the local address book of remote nodes. Each NetworkContact is keyed by remote node id,
 * and one ContactRelationship row per remote node holds the local and remote trust decisions.
 * ContactProvenance rows record how the node was found, ContactBlock rows record blocks, and
 * AddressBookJournal records events. Adding verifies a signed presence card, fetched from an exact
 * address or read from the directory, before anything is saved; inbound requests create or restore
 * records without a card check. Status is never stored: statusOf recomputes it from the
 * relationship row and open requests, and payload, block, unblock, delete and requireAllowed all
 * depend on it. Deletion is soft, through deletedAt, and live keeps deleted records away from
 * reads and updates.
 */
package com.eldanix.network.contact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.NodeCard;
import com.eldanix.network.NodeCardSigner;
import com.eldanix.network.NodeIdentityService;
import com.eldanix.network.confirmation.ContactRequest;
import com.eldanix.network.confirmation.ContactRequestRepository;
import com.eldanix.network.directory.DirectoryEntry;
import com.eldanix.network.directory.NeighbourDirectoryClient;
import com.eldanix.network.directory.NetworkDirectoryService;
import com.eldanix.network.presence.PresenceCard;
import com.eldanix.network.presence.PresenceCardSigner;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The address book: adding, reading, annotating, refreshing, blocking and deleting local
 * records about remote nodes.
 *
 * <p>A {@link NetworkContact} is a local record. It remembers that this node knows another
 * and usually keeps a copy of its signed presence card.
 *
 * <p>Which actions are offered is decided by {@link RelationshipResolver} and
 * {@link ContactCapabilities}. {@link #get} returns a {@code status} plus an {@code actions}
 * list; {@link #refreshCard} and {@link #delete} still check the capability themselves.
 */
@Service
public class NetworkContactService {

    /**
     * Used only by readJson, to warn about stored card JSON that cannot be parsed.
     */
    private static final Logger log = LoggerFactory.getLogger(NetworkContactService.class);

    /** Request statuses that count as open. */
    private static final List<String> OPEN_STATUSES = List.of("NEW", "DELIVERED");

    /**
     * Lookups by id or remote node id also return soft-deleted records, so every caller here
     * checks deletedAt itself.
     */
    private final NetworkContactRepository contacts;
    private final ContactProvenanceRepository provenances;
    /**
     * Relationship rows are found by remote node id rather than contact id, so one row per remote
     * node outlives soft deletion and restoration of the contact.
     */
    private final ContactRelationshipRepository relationships;
    private final ContactBlockRepository blocks;
    /**
     * Direction is stored as the string OUTBOUND or INBOUND. The remote node is the recipient of
     * outbound rows and the sender of inbound ones, which is how hasOpen queries them.
     */
    private final ContactRequestRepository requests;
    private final NetworkDirectoryService directory;
    private final NeighbourDirectoryClient client;
    /**
     * Checks a presence card against its detached signature; addContact and refreshCard store
     * nothing when this fails.
     */
    private final PresenceCardSigner presenceSigner;
    /**
     * Used here only to turn a base64 public key into a hex fingerprint.
     */
    private final NodeCardSigner keys;
    /**
     * Supplies this node's own id so that addContact can refuse to add it.
     */
    private final NodeIdentityService identity;
    private final AddressBookJournal journal;
    private final ObjectMapper json;

    public NetworkContactService(NetworkContactRepository contacts,
                                 ContactProvenanceRepository provenances,
                                 ContactRelationshipRepository relationships,
                                 ContactBlockRepository blocks,
                                 ContactRequestRepository requests,
                                 NetworkDirectoryService directory,
                                 NeighbourDirectoryClient client,
                                 PresenceCardSigner presenceSigner,
                                 NodeCardSigner keys,
                                 NodeIdentityService identity,
                                 AddressBookJournal journal,
                                 ObjectMapper json) {
        this.contacts = contacts;
        this.provenances = provenances;
        this.relationships = relationships;
        this.blocks = blocks;
        this.requests = requests;
        this.directory = directory;
        this.client = client;
        this.presenceSigner = presenceSigner;
        this.keys = keys;
        this.identity = identity;
        this.journal = journal;
        this.json = json;
    }

    // ---------------------------------------------------------------- add

    /**
     * Add a contact from a directory entry (node id or handle) or an exact address. No
     * contact request is sent — the book records a verified presence card.
     *
     * <p>Missing, unreachable and wrongly signed cards are reported as distinct errors.
     */
    @Transactional
    public NetworkContact addContact(String nodeIdOrHandle, String sourceRaw, String actor) {
        if (nodeIdOrHandle == null || nodeIdOrHandle.isBlank()) {
            throw ContactException.invalid("нужно указать nodeId, handle или адрес узла");
        }
        String needle = nodeIdOrHandle.trim();

        PresenceCard card;
        String signature;
        ContactProvenance.Source fallbackSource;
        String endpoint;
        // Only the directory path knows which node listed the entry. The address path leaves both
        // values null, and upsertProvenance treats a null source node as its own key.
        String sourceNodeId = null;
        String sourceLabel = null;

        // Only an http or https prefix selects the address path. Any other text, even a host name
        // without a scheme, is looked up in the directory as a node id or handle.
        if (needle.startsWith("http://") || needle.startsWith("https://")) {
            // An exact neighbour address: fetch its presence card.
            NeighbourDirectoryClient.Answer<NeighbourDirectoryClient.SignedCard> answer =
                    client.presenceCard(stripSlash(needle));
            // A failed fetch reports the client's error text, and no record is created.
            if (!answer.succeeded()) {
                throw ContactException.invalid("не удалось получить карточку по адресу "
                        + needle + ": " + answer.error());
            }
            card = answer.value().card();
            signature = answer.value().signature();
            fallbackSource = ContactProvenance.Source.EXACT_ADDRESS;
            // Trailing slashes are removed, so an address typed with or without a final slash is
            // stored the same way.
            endpoint = stripSlash(needle);
        } else {
            // Look the node up in the directory.
            DirectoryEntry entry = directory.find(needle)
                    .orElseThrow(() -> ContactException.notFound("узел «" + needle
                            + "» не найден в каталоге — добавьте его по адресу"));
            // The directory keeps the card as a map, and a null result from fromMap means the
            // entry has no card. The signature is read from the entry before that check.
            card = PresenceCard.fromMap(directory.readCard(entry));
            signature = entry.getSignature();
            if (card == null) {
                throw ContactException.invalid(
                        "у этого узла в каталоге нет карточки — добавить его можно только по адресу");
            }
            fallbackSource = ContactProvenance.Source.NETWORK_LISTING;
            sourceNodeId = entry.getSourceNodeId();
            sourceLabel = entry.getSourceLabel();
            // The entry's own endpoint wins when it is not blank. Otherwise the card's first
            // advertised endpoint is used, which is null when the card lists none.
            endpoint = entry.getEndpoint() != null && !entry.getEndpoint().isBlank()
                    ? entry.getEndpoint() : first(card.endpoints());
        }

        // Both paths meet here. The card's nodeId becomes the contact's key, so a card without one
        // cannot be stored.
        if (card.nodeId() == null || card.nodeId().isBlank()) {
            throw ContactException.invalid("в карточке нет nodeId — такой контакт добавить нельзя");
        }
        if (card.nodeId().equals(identity.nodeId())) {
            throw ContactException.invalid("нельзя добавить в книгу собственный узел");
        }

        // The card's signature must verify before anything is stored.
        if (!presenceSigner.verify(card, signature)) {
            throw ContactException.invalid(
                    "подпись карточки узла не подтвердилась — контакт не добавлен");
        }

        // The caller's raw text and the path-specific fallback, EXACT_ADDRESS or NETWORK_LISTING,
        // both go to parse, which decides between them.
        ContactProvenance.Source source = ContactProvenance.Source.parse(sourceRaw, fallbackSource);
        // One timestamp is shared by every row written in this call, so the contact, relationship
        // and provenance times match.
        Date now = new Date();

        // A live record only gains provenance; a soft-deleted one is restored.
        Optional<NetworkContact> existing = contacts.findByRemoteNodeId(card.nodeId());
        // findByRemoteNodeId also returns soft-deleted rows, so deletedAt, not the presence of a
        // row, chooses between merging and restoring.
        if (existing.isPresent() && existing.get().getDeletedAt() == null) {
            NetworkContact contact = existing.get();
            // A BLOCKED status is refused. For any other status the stored snapshots and card are
            // kept as they are; the newly verified card is not written over them.
            if (statusOf(contact) == ContactStatus.BLOCKED) {
                throw ContactException.conflict(
                        "контакт заблокирован — сначала снимите блокировку");
            }
            upsertProvenance(contact, source, sourceNodeId, sourceLabel, now);
            journal.record(AddressBookEvent.Event.PROVENANCE_MERGED, actor, contact, null,
                    details("source", source.name()));
            return contact;
        }

        NetworkContact contact;
        // A restored record keeps its id, so its journal history, provenance rows and relationship
        // row stay attached, while the fresh card overwrites its snapshots.
        if (existing.isPresent()) {
            contact = existing.get();
            applySnapshots(contact, card, signature, endpoint);
            contact.setDeletedAt(null);
            contact.setUpdatedAt(now);
            // Saved before ensureRelationship and upsertProvenance, because both read the
            // contact's id.
            contact = contacts.save(contact);
            // The relationship row may have survived deletion with its decisions intact;
            // ensureRelationship only relinks its contact id and does not reset them.
            ensureRelationship(contact, now);
            upsertProvenance(contact, source, sourceNodeId, sourceLabel, now);
            journal.record(AddressBookEvent.Event.CONTACT_RESTORED, actor, contact, null,
                    details("source", source.name()));
            return contact;
        }

        // A new record gets a random id; its name, handle, key and endpoint fields are filled by
        // applySnapshots just below.
        contact = NetworkContact.builder()
                .id(UUID.randomUUID())
                .remoteNodeId(card.nodeId())
                .createdBy(actor)
                .createdAt(now)
                .updatedAt(now)
                .build();
        applySnapshots(contact, card, signature, endpoint);
        // Saving first gives the relationship and provenance rows a persisted contact to point at.
        contact = contacts.save(contact);

        // The starting point of the relationship lifecycle: nothing asked, nothing decided.
        ensureRelationship(contact, now);
        upsertProvenance(contact, source, sourceNodeId, sourceLabel, now);
        // keyFingerprint is left out of the details when the card's key is missing or malformed,
        // because details drops null values.
        journal.record(AddressBookEvent.Event.CONTACT_ADDED, actor, contact, null,
                details("source", source.name(), "keyFingerprint", contact.getKeyFingerprint()));
        return contact;
    }

    // ------------------------------------------------- inbound request hook

    /**
     * Create (or restore) the local record for the sender of a received contact request.
     * Provenance is a set, so a node that was first added from a listing and later asks for
     * contact gains a second provenance row.
     */
    @Transactional
    public NetworkContact ensureFromInboundRequest(NodeCard senderCard, String presenceJson,
                                                   UUID requestId, String actor) {
        // Only the sender's node id is required. A missing name, key or endpoint list just leaves
        // the matching snapshot null.
        if (senderCard == null || senderCard.nodeId() == null) {
            throw ContactException.invalid("в запросе нет карточки отправителя");
        }
        Date now = new Date();
        Optional<NetworkContact> existing = contacts.findByRemoteNodeId(senderCard.nodeId());
        NetworkContact contact;
        if (existing.isPresent()) {
            contact = existing.get();
            // A live record is left untouched. A deleted one is restored, but its snapshots are
            // not refreshed from the sender card.
            if (contact.getDeletedAt() != null) {
                // The sender asked for contact again — restore the deleted record.
                contact.setDeletedAt(null);
                contact.setUpdatedAt(now);
                contact = contacts.save(contact);
                journal.record(AddressBookEvent.Event.CONTACT_RESTORED, actor, contact, requestId,
                        details("via", "inbound_request"));
            }
            // Runs for live and restored records alike, so the relationship row exists and points
            // at this contact id.
            ensureRelationship(contact, now);
            // The sender's own node id is the provenance source node, so repeated requests from
            // one node re-stamp a single INBOUND_REQUEST row.
            upsertProvenance(contact, ContactProvenance.Source.INBOUND_REQUEST,
                    senderCard.nodeId(), null, now);
            return contact;
        }

        // Name, fingerprint and first endpoint come from the node card. No presence card or
        // signature is stored on this path, so payload's presenceCard stays null until a
        // successful refresh.
        contact = NetworkContact.builder()
                .id(UUID.randomUUID())
                .remoteNodeId(senderCard.nodeId())
                .displayNameSnapshot(senderCard.name())
                .keyFingerprint(fingerprintOrNull(senderCard.publicKey()))
                .endpointSnapshot(first(senderCard.endpoints()))
                .createdBy(actor)
                .createdAt(now)
                .updatedAt(now)
                .build();
        contact = contacts.save(contact);
        ensureRelationship(contact, now);
        upsertProvenance(contact, ContactProvenance.Source.INBOUND_REQUEST, senderCard.nodeId(),
                null, now);
        // The requestId links the journal event to the request that caused it; user-driven actions
        // pass null.
        journal.record(AddressBookEvent.Event.CONTACT_ADDED, actor, contact, requestId,
                details("via", "inbound_request"));
        return contact;
    }

    // ---------------------------------------------------------------- read

    public List<Map<String, Object>> list(String statusFilter) {
        // Status is resolved per contact, so the filter can only run after payload is built, and
        // each contact costs relationship, request and provenance queries. Matching ignores case
        // and surrounding spaces. A null or blank filter keeps every live contact, most recently
        // updated first.
        return contacts.findAllByDeletedAtIsNullOrderByUpdatedAtDesc().stream()
                .map(this::payload)
                .filter(p -> statusFilter == null || statusFilter.isBlank()
                        || statusFilter.trim().equalsIgnoreCase(String.valueOf(p.get("status"))))
                .toList();
    }

    /**
     * A deleted record raises not-found through live instead of producing a payload.
     */
    public Map<String, Object> get(UUID id) {
        return payload(live(id));
    }

    /**
     * Separate messages tell an unknown id from a soft-deleted one. get, updateNote, refreshCard,
     * block and unblock all enter through here, so none of them touches a deleted record.
     */
    public NetworkContact live(UUID id) {
        NetworkContact contact = contacts.findById(id)
                .orElseThrow(() -> ContactException.notFound("контакт не найден"));
        if (contact.getDeletedAt() != null) {
            throw ContactException.notFound("контакт был удалён из книги");
        }
        return contact;
    }

    /**
     * The relationship status derived from the local and remote trust decisions and the open
     * requests in each direction.
     */
    public ContactStatus statusOf(NetworkContact contact) {
        // Resolution is keyed by remote node id, so a restored contact inherits the decisions and
        // open requests recorded before it was deleted.
        String remote = contact.getRemoteNodeId();
        ContactRelationship rel = relationships.findByRemoteNodeId(remote).orElse(null);
        // With no relationship row, both decisions reach the resolver as null. OUTBOUND means this
        // node asked the remote one, and INBOUND means the reverse.
        return RelationshipResolver.resolve(
                rel == null ? null : rel.local(),
                rel == null ? null : rel.remote(),
                hasOpen(remote, "OUTBOUND"),
                hasOpen(remote, "INBOUND"));
    }

    /** The read model of a contact. */
    public Map<String, Object> payload(NetworkContact c) {
        // Status is computed once and drives both the status name and the actions list, so the two
        // always agree within one payload.
        ContactStatus status = statusOf(c);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("contactId", c.getId() == null ? null : c.getId().toString());
        m.put("nodeId", c.getRemoteNodeId());
        m.put("displayName", c.getDisplayNameSnapshot());
        m.put("handle", c.getHandleSnapshot());
        m.put("actorKind", c.getActorKind());
        m.put("status", status.name());
        m.put("actions", ContactCapabilities.names(status));
        m.put("keyFingerprint", c.getKeyFingerprint());
        m.put("endpoint", c.getEndpointSnapshot());
        m.put("note", c.getNote());
        // The stored card JSON is parsed back into a map; unreadable JSON gives null and a logged
        // warning rather than failing the read.
        m.put("presenceCard", readJson(c.getPresenceCardJson()));
        m.put("lastCardRefreshAt", iso(c.getLastCardRefreshAt()));
        m.put("lastRefreshError", c.getLastRefreshError());
        // Rows are ordered by firstSeenAt, oldest first, so the first entry shows how the node was
        // originally found.
        m.put("provenance", provenances.findByContactIdOrderByFirstSeenAtAsc(c.getId()).stream()
                .map(NetworkContactService::provenancePayload)
                .toList());
        m.put("createdAt", iso(c.getCreatedAt()));
        m.put("updatedAt", iso(c.getUpdatedAt()));
        return m;
    }

    // -------------------------------------------------------------- update

    @Transactional
    public NetworkContact updateNote(UUID id, String note, String actor) {
        NetworkContact contact = live(id);
        // Trimmed and capped at 1000 characters, and blank input clears the note. For example, a
        // note of only spaces becomes null, and a 1200-character note keeps its first 1000.
        contact.setNote(trim(note, 1000));
        contact.setUpdatedAt(new Date());
        contact = contacts.save(contact);
        journal.record(AddressBookEvent.Event.CONTACT_UPDATED, actor, contact, null,
                details("field", "note"));
        return contact;
    }

    /**
     * Re-fetch and verify the remote presence card from the remembered endpoint. Failures are
     * stored on the contact rather than thrown.
     */
    @Transactional
    public NetworkContact refreshCard(UUID id, String actor) {
        NetworkContact contact = live(id);
        // The capability check runs before any network call. A blocked contact gets the unblock
        // message instead of this refusal text.
        requireAllowed(contact, ContactCapabilities.Action.REFRESH_CARD,
                "обновление карточки сейчас недоступно");

        Date now = new Date();
        String endpoint = contact.getEndpointSnapshot();
        // Each failure below goes through refreshFailed and returns normally, so the transaction
        // commits the error text and journal event instead of rolling back.
        if (endpoint == null || endpoint.isBlank()) {
            return refreshFailed(contact, "у контакта не сохранён адрес узла", actor, now);
        }

        NeighbourDirectoryClient.Answer<NeighbourDirectoryClient.SignedCard> answer =
                client.presenceCard(stripSlash(endpoint));
        if (!answer.succeeded()) {
            return refreshFailed(contact, "узел не ответил: " + answer.error(), actor, now);
        }
        PresenceCard card = answer.value().card();
        String signature = answer.value().signature();
        // The card must name the contact's own node. If a different node answers at the remembered
        // endpoint, that counts as a failure and nothing from it is stored.
        if (card == null || card.nodeId() == null || !card.nodeId().equals(contact.getRemoteNodeId())) {
            return refreshFailed(contact,
                    "по адресу отвечает другой узел — карточка не обновлена", actor, now);
        }
        if (!presenceSigner.verify(card, signature)) {
            return refreshFailed(contact,
                    "подпись новой карточки не подтвердилась — карточка не обновлена", actor, now);
        }

        // With a null endpoint, applySnapshots fills one only when none is remembered; the next
        // step then replaces it with the card's first advertised endpoint, if there is one.
        applySnapshots(contact, card, signature, null);
        // An endpoint the remote node now advertises replaces the remembered one.
        if (!card.endpoints().isEmpty()) {
            contact.setEndpointSnapshot(card.endpoints().get(0));
        }
        // A successful refresh clears any earlier error text along with stamping the refresh time.
        contact.setLastCardRefreshAt(now);
        contact.setLastRefreshError(null);
        contact.setUpdatedAt(now);
        contact = contacts.save(contact);
        journal.record(AddressBookEvent.Event.CARD_REFRESHED, actor, contact, null, null);
        return contact;
    }

    // --------------------------------------------------------------- block

    @Transactional
    public NetworkContact block(UUID id, String reason, String actor) {
        NetworkContact contact = live(id);
        ContactStatus status = statusOf(contact);
        // An already blocked contact returns unchanged, with no new block row, relationship change
        // or journal event.
        if (status == ContactStatus.BLOCKED) {
            return contact; // idempotent
        }
        Date now = new Date();

        // An open block is a row with releasedAt null. A new row is written only when none is
        // open, so this method never adds a second open block for the same remote node.
        if (blocks.findFirstByRemoteNodeIdAndReleasedAtIsNull(contact.getRemoteNodeId()).isEmpty()) {
            blocks.save(ContactBlock.builder()
                    .id(UUID.randomUUID())
                    .remoteNodeId(contact.getRemoteNodeId())
                    .contactId(contact.getId())
                    .reason(trim(reason, 1000))
                    .blockedBy(actor)
                    .createdAt(now)
                    .build());
        }
        // ensureRelationship guarantees a row to hold the decision, even if none existed yet.
        ContactRelationship rel = ensureRelationship(contact, now);
        rel.setLocalTrustDecision(ContactRelationship.LocalTrust.BLOCKED.name());
        rel.setLocalDecidedAt(now);
        rel.setLocalDecidedBy(actor);
        rel.setLastTransitionAt(now);
        rel.setUpdatedAt(now);
        relationships.save(rel);

        // Open requests in both directions, NEW or DELIVERED, get status BLOCKED and lose their
        // next delivery time.
        closeOpenRequests(contact.getRemoteNodeId(), "BLOCKED", now);
        // A null reason is dropped from the details. The journal gets the reason untrimmed, while
        // the block row stores it trimmed to 1000 characters.
        journal.record(AddressBookEvent.Event.CONTACT_BLOCKED, actor, contact, null,
                details("reason", reason));
        return contact;
    }

    @Transactional
    public NetworkContact unblock(UUID id, String actor) {
        NetworkContact contact = live(id);
        // A contact that is not blocked returns unchanged, so a repeated unblock does nothing.
        if (statusOf(contact) != ContactStatus.BLOCKED) {
            return contact;
        }
        Date now = new Date();

        // The open block row is released by stamping releasedAt and releasedBy rather than being
        // deleted, so the block history remains.
        blocks.findFirstByRemoteNodeIdAndReleasedAtIsNull(contact.getRemoteNodeId()).ifPresent(b -> {
            b.setReleasedAt(now);
            b.setReleasedBy(actor);
            blocks.save(b);
        });
        ContactRelationship rel = ensureRelationship(contact, now);
        // Unblocking does not re-trust anybody: the decision returns to UNDECIDED.
        rel.setLocalTrustDecision(ContactRelationship.LocalTrust.UNDECIDED.name());
        rel.setLocalDecidedAt(now);
        rel.setLocalDecidedBy(actor);
        rel.setLastTransitionAt(now);
        rel.setUpdatedAt(now);
        relationships.save(rel);

        // Requests that block closed as BLOCKED stay closed; unblocking does not reopen them.
        journal.record(AddressBookEvent.Event.CONTACT_UNBLOCKED, actor, contact, null, null);
        return contact;
    }

    // -------------------------------------------------------------- delete

    /**
     * Soft-delete a contact. Refused when the resolved status does not allow deletion.
     */
    @Transactional
    public void delete(UUID id, String actor) {
        // Uses findById instead of live so that deleting an already deleted contact returns
        // quietly rather than raising not-found.
        NetworkContact contact = contacts.findById(id)
                .orElseThrow(() -> ContactException.notFound("контакт не найден"));
        if (contact.getDeletedAt() != null) {
            return; // idempotent
        }
        // Any status for which ContactCapabilities disallows DELETE is refused. BLOCKED gets its
        // own message, and every other refusal is worded as an unanswered inbound request.
        ContactStatus status = statusOf(contact);
        if (!ContactCapabilities.allows(status, ContactCapabilities.Action.DELETE)) {
            throw ContactException.conflict(status == ContactStatus.BLOCKED
                    ? "контакт заблокирован — сначала снимите блокировку"
                    : "сначала ответьте на входящий запрос подтверждения");
        }
        Date now = new Date();
        // Only deletedAt changes. The row and its provenance, block and relationship rows stay,
        // which lets addContact and ensureFromInboundRequest restore it later.
        contact.setDeletedAt(now);
        contact.setUpdatedAt(now);
        contacts.save(contact);

        // A local TRUSTED decision does not outlive the contact; it returns to UNDECIDED.
        // Other local decisions and the remote decision are left as they are.
        relationships.findByRemoteNodeId(contact.getRemoteNodeId()).ifPresent(rel -> {
            // rel.local() parses the stored string. A BLOCKED decision, for example, is kept and
            // shows through statusOf again if the contact is restored.
            if (rel.local() == ContactRelationship.LocalTrust.TRUSTED) {
                rel.setLocalTrustDecision(ContactRelationship.LocalTrust.UNDECIDED.name());
                rel.setLocalDecidedAt(now);
                rel.setLocalDecidedBy(actor);
                rel.setLastTransitionAt(now);
                rel.setUpdatedAt(now);
                relationships.save(rel);
            }
        });
        // Expire this node's own open outbound requests to the remote node; requests
        // from the remote node are not touched.
        for (ContactRequest r : requests.findByRecipientNodeIdAndStatusIn(
                contact.getRemoteNodeId(), OPEN_STATUSES)) {
            // The recipient query does not fix the direction by itself, hence this filter. Expired
            // rows also lose their next delivery time.
            if (!"OUTBOUND".equals(r.getDirection())) {
                continue;
            }
            r.setStatus("EXPIRED");
            r.setNextDeliveryAt(null);
            r.setUpdatedAt(now);
            requests.save(r);
        }
        journal.record(AddressBookEvent.Event.CONTACT_DELETED, actor, contact, null, null);
    }

    // ------------------------------------------------------------ helpers

    /** Refuse an action the resolved status does not offer — with a reason fit to show. */
    public void requireAllowed(NetworkContact contact, ContactCapabilities.Action action, String refusal) {
        // The BLOCKED message overrides the caller's refusal text, so every refusal caused by a
        // block reads the same.
        ContactStatus status = statusOf(contact);
        if (!ContactCapabilities.allows(status, action)) {
            throw ContactException.conflict(status == ContactStatus.BLOCKED
                    ? "контакт заблокирован — сначала снимите блокировку"
                    : refusal);
        }
    }

    /** Create the relationship row if absent. The row is keyed by the remote node. */
    @Transactional
    public ContactRelationship ensureRelationship(NetworkContact contact, Date now) {
        // There is one row per remote node. When it points at a different contact id, it is
        // repointed at this contact and saved; trust decisions are never changed here.
        Optional<ContactRelationship> existing = relationships.findByRemoteNodeId(contact.getRemoteNodeId());
        if (existing.isPresent()) {
            ContactRelationship rel = existing.get();
            if (!Objects.equals(rel.getContactId(), contact.getId())) {
                rel.setContactId(contact.getId());
                rel.setUpdatedAt(now);
                rel = relationships.save(rel);
            }
            return rel;
        }
        // A new row starts at local UNDECIDED and remote UNKNOWN, which is what
        // RelationshipResolver sees for a freshly added node.
        return relationships.save(ContactRelationship.builder()
                .id(UUID.randomUUID())
                .contactId(contact.getId())
                .remoteNodeId(contact.getRemoteNodeId())
                .localTrustDecision(ContactRelationship.LocalTrust.UNDECIDED.name())
                .remoteTrustDecision(ContactRelationship.RemoteTrust.UNKNOWN.name())
                .createdAt(now)
                .updatedAt(now)
                .build());
    }

    /**
     * Record (or re-stamp) one discovery event. A merge refreshes {@code lastSeenAt} and the
     * label and never adds a second row for the same source and source node.
     */
    @Transactional
    public void upsertProvenance(NetworkContact contact, ContactProvenance.Source source,
                                 String sourceNodeId, String sourceLabel, Date now) {
        // Matches source name and source node id together, using Objects.equals so that two null
        // source node ids count as equal. An exact-address add and a listing add from some node
        // therefore stay separate rows.
        ContactProvenance row = provenances.findByContactIdOrderByFirstSeenAtAsc(contact.getId()).stream()
                .filter(p -> source.name().equals(p.getSource()))
                .filter(p -> Objects.equals(p.getSourceNodeId(), sourceNodeId))
                .findFirst().orElse(null);
        if (row != null) {
            row.setLastSeenAt(now);
            // A null label keeps the old one, so a merge without a label does not erase what an
            // earlier listing supplied.
            if (sourceLabel != null) {
                row.setSourceLabel(sourceLabel);
            }
            provenances.save(row);
            return;
        }
        // firstSeenAt is set only on creation, while merges touch lastSeenAt alone, which keeps
        // payload's oldest-first ordering stable.
        provenances.save(ContactProvenance.builder()
                .id(UUID.randomUUID())
                .contactId(contact.getId())
                .remoteNodeId(contact.getRemoteNodeId())
                .source(source.name())
                .sourceNodeId(sourceNodeId)
                .sourceLabel(sourceLabel)
                .firstSeenAt(now)
                .lastSeenAt(now)
                .createdAt(now)
                .build());
    }

    /** Close open requests in either direction with the given verdict. */
    private void closeOpenRequests(String remoteNodeId, String verdict, Date now) {
        // Rows where the remote node is recipient and rows where it is sender are both closed,
        // whatever their direction field holds.
        for (ContactRequest r : requests.findByRecipientNodeIdAndStatusIn(remoteNodeId, OPEN_STATUSES)) {
            closeRequest(r, verdict, now);
        }
        for (ContactRequest r : requests.findBySenderNodeIdAndStatusIn(remoteNodeId, OPEN_STATUSES)) {
            closeRequest(r, verdict, now);
        }
    }

    private void closeRequest(ContactRequest r, String verdict, Date now) {
        // The verdict string becomes the request status as given; block passes BLOCKED.
        r.setStatus(verdict);
        r.setNextDeliveryAt(null);
        r.setUpdatedAt(now);
        requests.save(r);
    }

    private NetworkContact refreshFailed(NetworkContact contact, String reason, String actor, Date now) {
        // Storage keeps at most 500 characters of the error, while the journal details get the
        // full reason.
        contact.setLastRefreshError(trim(reason, 500));
        contact.setUpdatedAt(now);
        contact = contacts.save(contact);
        journal.record(AddressBookEvent.Event.CARD_REFRESH_FAILED, actor, contact, null,
                details("reason", reason));
        return contact;
    }

    /**
     * Name, handle, actor kind, card JSON, signature and fingerprint are overwritten from the card
     * every time, even with nulls. The endpoint is replaced only by a non-blank given value, and
     * otherwise filled from the card only when none is stored.
     */
    private void applySnapshots(NetworkContact contact, PresenceCard card, String signature, String endpoint) {
        contact.setDisplayNameSnapshot(card.displayName());
        contact.setHandleSnapshot(card.handle());
        contact.setActorKind(card.actorKind());
        contact.setPresenceCardJson(writeCard(card));
        contact.setPresenceCardSignature(signature);
        contact.setKeyFingerprint(fingerprintOrNull(card.publicKey()));
        if (endpoint != null && !endpoint.isBlank()) {
            contact.setEndpointSnapshot(stripSlash(endpoint));
        } else if (contact.getEndpointSnapshot() == null && !card.endpoints().isEmpty()) {
            contact.setEndpointSnapshot(card.endpoints().get(0));
        }
    }

    /**
     * Returns null for a missing, blank or unparseable key, so a bad key never stops a contact
     * from being added or refreshed; the fingerprint just stays empty.
     */
    private String fingerprintOrNull(String publicKeyBase64) {
        if (publicKeyBase64 == null || publicKeyBase64.isBlank()) {
            return null;
        }
        try {
            return keys.fingerprintHex(publicKeyBase64);
        } catch (RuntimeException e) {
            return null; // malformed key
        }
    }

    /**
     * OUTBOUND queries rows where the remote node is recipient, and any other direction queries
     * rows where it is sender. Only rows whose stored direction equals the one asked for then
     * count.
     */
    private boolean hasOpen(String remoteNodeId, String direction) {
        List<ContactRequest> rows = "OUTBOUND".equals(direction)
                ? requests.findByRecipientNodeIdAndStatusIn(remoteNodeId, OPEN_STATUSES)
                : requests.findBySenderNodeIdAndStatusIn(remoteNodeId, OPEN_STATUSES);
        return rows.stream().anyMatch(r -> direction.equals(r.getDirection()));
    }

    /**
     * Timestamps use the same ISO-8601 instant form as the contact's own fields.
     */
    private static Map<String, Object> provenancePayload(ContactProvenance p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("source", p.getSource());
        m.put("sourceNodeId", p.getSourceNodeId());
        m.put("sourceLabel", p.getSourceLabel());
        m.put("firstSeenAt", iso(p.getFirstSeenAt()));
        m.put("lastSeenAt", iso(p.getLastSeenAt()));
        return m;
    }

    /**
     * Serialises the card's map form. A failure becomes an IllegalStateException, a
     * RuntimeException, which makes Spring roll back the surrounding transaction.
     */
    private String writeCard(PresenceCard card) {
        try {
            return json.writeValueAsString(card.toMap());
        } catch (Exception e) {
            throw new IllegalStateException("could not serialise a presence card", e);
        }
    }

    /**
     * Parsed into a raw Map, so nested values come back as Jackson's default maps, lists and
     * scalars.
     */
    private Map<String, Object> readJson(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            log.warn("network: unreadable stored card json: {}", e.toString());
            return null;
        }
    }

    /**
     * Reads alternating keys and values and keeps their order. A pair with a null value is
     * skipped, and an unpaired final key is ignored: details("a", 1, "b", null, "c") gives {a=1}.
     */
    private static Map<String, Object> details(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                m.put(String.valueOf(kv[i]), kv[i + 1]);
            }
        }
        return m;
    }

    /**
     * A null or empty list gives null instead of throwing.
     */
    private static String first(List<String> values) {
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Trims, then removes every trailing slash, so "x//" becomes "x". A null input becomes an
     * empty string, not null.
     */
    private static String stripSlash(String url) {
        String trimmed = url == null ? "" : url.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Trims, turns an empty result into null, then cuts to max characters; with max 500, a
     * 600-character reason keeps its first 500.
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

    /**
     * Instant.toString renders the date in UTC ISO-8601 form ending in Z, and a null date stays
     * null.
     */
    static String iso(Date date) {
        return date == null ? null : date.toInstant().toString();
    }
}
