package com.eldanix.network.presence;

import com.eldanix.network.NetworkDecisionEvent;
import com.eldanix.network.NetworkDecisionJournal;
import com.eldanix.network.NodeIdentityService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The node's own organization card and its primary contacts: what this node shows to the world,
 * whether it is publishable at all, and the signed form of the card.
 *
 * <p>Presentation data only. The card is signed as a whole, so every display-visible field must be
 * part of {@link #card()}: anything the signature does not cover can be altered without invalidating it.
 *
 * <p>The row is created from configuration on first access. Afterwards the display name follows the
 * configuration until an operator has edited the row through the API; any write through the API marks
 * the row, and from then on reconciliation leaves it alone. The primary contact is only a seed — the
 * contact list belongs to the store whether or not it came from configuration.
 */
@Service
public class NodePresenceService {

    private static final Logger log = LoggerFactory.getLogger(NodePresenceService.class);

    private final NodePresenceRepository repository;
    private final PrimaryContactRepository contacts;
    private final NodeIdentityService identity;
    private final PresenceCardSigner signer;
    /**
     * Empty when no journal bean exists; record() then does nothing, and changes are still saved
     * but leave no journal entry.
     */
    private final Optional<NetworkDecisionJournal> journal;

    @Value("${network.node.kind:ORG_SERVER}")
    private String configuredKind;
    @Value("${network.node.actorKind:ORG}")
    private String configuredActorKind;
    @Value("${network.node.handle:}")
    private String configuredHandle;
    @Value("${network.node.description:}")
    private String configuredDescription;
    @Value("${network.node.website:}")
    private String configuredWebsite;
    @Value("${network.node.region:}")
    private String configuredRegion;
    @Value("${network.node.language:ru}")
    private String configuredLanguage;

    // First primary contact, taken from configuration. Empty address = none configured.
    @Value("${network.node.contact.label:office}")
    private String contactLabel;
    @Value("${network.node.contact.name:}")
    private String contactName;
    @Value("${network.node.contact.kind:OFFICE}")
    private String contactKind;
    @Value("${network.node.contact.address:}")
    private String contactAddress;
    @Value("${network.node.contact.actions:MESSAGE}")
    private String contactActions;

    // Set once the configured contact seed and display name have been reconciled in this process.
    private volatile boolean contactSeedChecked;

    public NodePresenceService(NodePresenceRepository repository, PrimaryContactRepository contacts,
                               NodeIdentityService identity, PresenceCardSigner signer,
                               Optional<NetworkDecisionJournal> journal) {
        this.repository = repository;
        this.contacts = contacts;
        this.identity = identity;
        this.signer = signer;
        this.journal = journal;
    }

    // ===== The presence row =====

    /** Returns the presence row, creating it from configuration on first use. */
    @Transactional(propagation = Propagation.SUPPORTS)
    public synchronized NodePresence presence() {
        // The instance lock stops two first callers in this process from both finding no row and
        // creating two. Rows created by other processes can still coexist, and the oldest by
        // createdAt wins.
        List<NodePresence> existing = repository.findAllByOrderByCreatedAtAsc();
        if (!existing.isEmpty()) {
            if (existing.size() > 1) {
                log.warn("network: {} presence rows found, keeping the oldest", existing.size());
            }
            NodePresence presence = existing.get(0);
            // Reconciliation runs once per process, on the first call that finds a row. The flag
            // is set only after it completes, so an exception here makes the next call try again.
            if (!contactSeedChecked) {
                seedConfiguredContact(presence);
                String configuredName = identity.displayName();
                // A non-null updatedBy means update() has run, and from then on the configured
                // name never replaces the stored one. setVisibility does not set updatedBy, so a
                // visibility decision alone keeps the name following configuration. A null
                // configured name leaves the stored name as it is.
                if (presence.getUpdatedBy() == null && configuredName != null
                        && !configuredName.equals(presence.getDisplayName())) {
                    presence.setDisplayName(configuredName);
                    presence.setUpdatedAt(new java.util.Date());
                    presence = repository.save(presence);
                    log.info("network: presence display name follows configuration: {}", configuredName);
                }
                contactSeedChecked = true;
            }
            return presence;
        }
        // No row yet, so build one from configuration. Blank configured strings become null rather
        // than empty, and an unknown actorKind falls back to ORG.
        java.util.Date now = new java.util.Date();
        NodePresence presence = NodePresence.builder()
                .id(UUID.randomUUID())
                .nodeId(identity.nodeId())
                .displayName(identity.displayName())
                .handle(blankToNull(configuredHandle))
                .actorKind(ActorKind.parse(configuredActorKind, ActorKind.ORG).name())
                .description(blankToNull(configuredDescription))
                .website(blankToNull(configuredWebsite))
                .visibilityOverride(null) // kind is the default; configuration never decides this
                .lifecycleStatus(LifecycleStatus.ACTIVE.name())
                .region(blankToNull(configuredRegion))
                .language(blankToNull(configuredLanguage))
                .createdAt(now)
                .updatedAt(now)
                .build();
        presence = repository.save(presence);
        seedConfiguredContact(presence);
        // A fresh row has a null updatedBy and already carries the configured name, so there is
        // nothing left to reconcile in this process.
        contactSeedChecked = true;
        return presence;
    }

    /**
     * Seeds a primary contact from configuration, whenever an address is configured and the node has
     * never had a contact of its own. "Never had" is deliberately absolute: if a contact was retired
     * or repointed through the API, re-adding it here would resurrect a route an operator removed on
     * the next start. Checked once per process, on the first call that sees a node.
     */
    private void seedConfiguredContact(NodePresence presence) {
        // No configured address means nothing to seed. The emptiness check counts every stored
        // contact, retired ones included, so a single retirement through the API stops seeding for
        // good.
        if (contactAddress == null || contactAddress.isBlank()) return;
        if (!contacts.findAllByOrderByPositionAscCreatedAtAsc().isEmpty()) return;
        java.util.Date now = new java.util.Date();
        contacts.save(PrimaryContact.builder()
                .id(UUID.randomUUID())
                .ownerNodeId(presence.getNodeId())
                .label(blankToNull(contactLabel) == null ? "office" : contactLabel.trim())
                .displayName(blankToNull(contactName) == null ? "Приёмная" : contactName.trim())
                .contactKind(PrimaryContactKind.parse(contactKind, PrimaryContactKind.OFFICE).name())
                .address(contactAddress.trim())
                .actions(blankToNull(contactActions))
                .position(0)
                .createdAt(now)
                .updatedAt(now)
                .build());
        log.info("network: primary contact taken from configuration for node {}", presence.getNodeId());
    }

    public NodeKind kind() {
        // Read from configuration on every call and never stored in the row; an unknown value
        // falls back to ORG_SERVER.
        return NodeKind.parse(configuredKind, NodeKind.ORG_SERVER);
    }

    /** Visibility implied by kind alone, used before anyone has made a decision. */
    public NodeVisibility defaultVisibility() {
        return kind().defaultVisibility();
    }

    /** Effective visibility: the explicit override when a decision was made, otherwise the kind default. */
    public NodeVisibility effectiveVisibility() {
        // An override that no longer parses also yields the kind default, while
        // visibilityDecided() still reports it as decided.
        String override = presence().getVisibilityOverride();
        if (override == null || override.isBlank()) return defaultVisibility();
        return NodeVisibility.parse(override, defaultVisibility());
    }

    /** Whether visibility is an explicit operator choice rather than an inference. */
    public boolean visibilityDecided() {
        String override = presence().getVisibilityOverride();
        return override != null && !override.isBlank();
    }

    /** Sets visibility explicitly, or clears a prior decision with null. Journals the change. */
    @Transactional
    public NodePresence setVisibility(NodeVisibility visibility, String actor, String reason) {
        NodePresence presence = presence();
        // Read before the override changes, so the journal's "from" holds the old effective value.
        // A null argument clears the decision, and the kind default applies again.
        NodeVisibility before = effectiveVisibility();
        presence.setVisibilityOverride(visibility == null ? null : visibility.name());
        presence.setVisibilityChangedAt(new java.util.Date());
        presence.setVisibilityChangedBy(actor);
        // Only the stored reason is cut to 1000 characters; the journal receives it as passed.
        presence.setVisibilityReason(trim(reason, 1000));
        presence.setUpdatedAt(new java.util.Date());
        NodePresence saved = repository.save(presence);

        NodeVisibility after = visibility == null ? defaultVisibility() : visibility;
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("from", before.name());
        details.put("to", after.name());
        details.put("decided", visibility != null);
        record(NetworkDecisionEvent.Action.VISIBILITY_CHANGED, actor, reason, details);
        log.info("network: visibility {} -> {} by {}", before, after, actor);
        return saved;
    }

    // ===== The card =====

    /** Builds the current card from live state; derived, never stored. */
    public PresenceCard card() {
        NodePresence presence = presence();
        // Every call stamps updatedAt with the current instant, so two cards built from unchanged
        // state still differ, and so do their signatures. The display name falls back to the
        // identity's, and lifecycle status falls back to ACTIVE.
        return new PresenceCard(
                identity.nodeId(),
                presence.getDisplayName() == null ? identity.displayName() : presence.getDisplayName(),
                presence.getHandle(),
                presence.getActorKind(),
                presence.getDescription(),
                presence.getWebsite(),
                presence.getLogoRef(),
                effectiveVisibility().name(),
                presence.getLifecycleStatus() == null ? LifecycleStatus.ACTIVE.name() : presence.getLifecycleStatus(),
                presence.getCategory(),
                splitCsv(presence.getTags()),
                presence.getRegion(),
                presence.getLanguage(),
                contactCards(),
                identity.endpoints(),
                identity.identity().getKeyId(),
                identity.identity().getPublicKey(),
                identity.version(),
                Instant.now()
        );
    }

    /** The card together with a signature over {@link #card()}, by this node's key. */
    public SignedPresenceCard signedCard() {
        // The card is built once, and that same instance is both signed and returned. Building it
        // again would carry a new updatedAt that no longer matches the signature.
        PresenceCard card = card();
        return new SignedPresenceCard(card, identity.signCanonical(signer.canonicalBytes(card)));
    }

    /** Whether the node may be advertised; see {@link #readiness()}. */
    public boolean publishable() {
        return readiness().publishable();
    }

    /**
     * Why {@link #publishable()} returned what it did — the operator-facing answer to "is this node
     * live, and if not, what is missing".
     */
    public Readiness readiness() {
        List<String> missing = new ArrayList<>();
        List<String> advisory = new ArrayList<>();
        NodePresence presence = presence();
        // Only the display name and an active contact block publishing. Description and endpoints
        // are advice only and never change the result.
        if (presence.getDisplayName() == null || presence.getDisplayName().isBlank()) {
            missing.add("displayName");
        }
        if (activeContacts().isEmpty()) {
            missing.add("primaryContact");
        }
        if (presence.getDescription() == null || presence.getDescription().isBlank()) {
            advisory.add("description");
        }
        if (identity.endpoints().isEmpty()) {
            advisory.add("endpoint");
        }
        NodeVisibility visibility = effectiveVisibility();
        // Only a listed node is publishable, whatever else is filled in.
        boolean publishable = visibility.listed() && missing.isEmpty();
        return new Readiness(publishable, visibility, missing, advisory);
    }

    public record Readiness(boolean publishable, NodeVisibility visibility,
                            List<String> blocking, List<String> advisory) {
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("publishable", publishable);
            map.put("visibility", visibility.name());
            // The record's blocking list is published under the key "missing".
            map.put("missing", blocking);
            map.put("advisory", advisory);
            return map;
        }
    }

    // ===== Primary contacts =====

    public List<PrimaryContact> allContacts() {
        return contacts.findAllByOrderByPositionAscCreatedAtAsc();
    }

    public List<PrimaryContact> activeContacts() {
        // Retired contacts stay in the store and in allContacts(); only active ones reach the card
        // and the readiness check.
        return allContacts().stream().filter(PrimaryContact::isActive).toList();
    }

    private List<PrimaryContactCard> contactCards() {
        return activeContacts().stream()
                .map(c -> new PrimaryContactCard(c.getLabel(), c.getDisplayName(), c.getContactKind(),
                        c.getDescription(), c.getAddress(), splitCsv(c.getActions()), c.getWorkingHours()))
                .toList();
    }

    @Transactional
    public PrimaryContact saveContact(PrimaryContact contact, String actor) {
        java.util.Date now = new java.util.Date();
        // The owner is always this node, whatever the caller set. A caller-supplied id, createdAt
        // or position is kept, and absent ones are filled in, so a new contact lands after every
        // existing one.
        contact.setOwnerNodeId(identity.nodeId());
        if (contact.getId() == null) contact.setId(UUID.randomUUID());
        if (contact.getCreatedAt() == null) contact.setCreatedAt(now);
        if (contact.getPosition() == null) contact.setPosition(nextPosition());
        contact.setUpdatedAt(now);
        PrimaryContact saved = contacts.save(contact);

        Map<String, Object> details = new LinkedHashMap<>();
        details.put("contactId", saved.getId().toString());
        details.put("label", nz(saved.getLabel()));
        details.put("routingPolicy", saved.getRoutingPolicy() == null ? "default" : saved.getRoutingPolicy());
        // The label doubles as the journal reason.
        record(NetworkDecisionEvent.Action.PRIMARY_CONTACT_CHANGED, actor, saved.getLabel(), details);
        return saved;
    }

    /** Soft removal: the record stays for history, the contact leaves the published card. */
    @Transactional
    public Optional<PrimaryContact> retireContact(UUID contactId, String actor) {
        // An unknown id yields empty and writes no journal entry. Retiring an already retired
        // contact moves retiredAt to now.
        return contacts.findById(contactId).map(contact -> {
            contact.setRetiredAt(new java.util.Date());
            contact.setUpdatedAt(new java.util.Date());
            PrimaryContact saved = contacts.save(contact);
            record(NetworkDecisionEvent.Action.PRIMARY_CONTACT_CHANGED, actor,
                    "retired " + nz(saved.getLabel()),
                    Map.of("contactId", contactId.toString(), "retired", true));
            return saved;
        });
    }

    public Optional<PrimaryContact> contact(UUID contactId) {
        return contacts.findById(contactId);
    }

    private int nextPosition() {
        // One past the highest position, retired contacts included. With no positions the result
        // is -1 + 1 = 0; positions 0, 1 and 4 give 5.
        return allContacts().stream().map(PrimaryContact::getPosition)
                .filter(Objects::nonNull).max(Integer::compareTo).orElse(-1) + 1;
    }

    // ===== Presence editing =====

    @Transactional
    public NodePresence update(PresenceEdit edit, String actor) {
        // Null fields are left unchanged, and a blank string clears its field because trim and
        // blankToNull return null for it. Text is cut to the column limits, except description.
        NodePresence presence = presence();
        if (edit.displayName() != null) presence.setDisplayName(trim(edit.displayName(), 255));
        if (edit.handle() != null) presence.setHandle(trim(edit.handle(), 128));
        if (edit.actorKind() != null) presence.setActorKind(ActorKind.parse(edit.actorKind(), ActorKind.ORG).name());
        if (edit.description() != null) presence.setDescription(blankToNull(edit.description()));
        if (edit.website() != null) presence.setWebsite(trim(edit.website(), 512));
        if (edit.logoRef() != null) presence.setLogoRef(trim(edit.logoRef(), 512));
        if (edit.category() != null) presence.setCategory(trim(edit.category(), 128));
        // Tags are stored as one comma-joined string and read back by splitCsv. A tag containing a
        // comma comes back as several tags, and the 512 cut can shorten the last one. An empty
        // list clears the tags.
        if (edit.tags() != null) presence.setTags(trim(String.join(",", edit.tags()), 512));
        if (edit.region() != null) presence.setRegion(trim(edit.region(), 64));
        if (edit.language() != null) presence.setLanguage(trim(edit.language(), 32));
        presence.setUpdatedAt(new java.util.Date());
        // Set on every call, even when no field changed; this is what stops display-name
        // reconciliation in presence().
        presence.setUpdatedBy(actor);
        NodePresence saved = repository.save(presence);
        record(NetworkDecisionEvent.Action.PRESENCE_CHANGED, actor, null, Map.of());
        return saved;
    }

    private void record(NetworkDecisionEvent.Action action, String actor, String reason,
                        Map<String, Object> details) {
        journal.ifPresent(j -> j.record(NetworkDecisionJournal.Entry.of(action, actor)
                .node(identity.nodeId(), identity.displayName())
                .reason(reason)
                .details(details)
                .build()));
    }

    // ===== Values =====

    /** A card plus the signature over its canonical bytes. */
    public record SignedPresenceCard(PresenceCard card, String signature) {}

    /** Editable presence fields. Any null is left unchanged. */
    public record PresenceEdit(String displayName, String handle, String actorKind, String description,
                               String website, String logoRef, String category, List<String> tags,
                               String region, String language) {}

    // ===== Helpers =====

    static List<String> splitCsv(String value) {
        // " a, ,b " gives [a, b]; null or blank gives an empty, mutable list.
        List<String> out = new ArrayList<>();
        if (value == null || value.isBlank()) return out;
        for (String part : value.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) out.add(trimmed);
        }
        return out;
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Null for null or blank input; otherwise trimmed and cut to max chars. For example, "  abcdef
     * " with max 4 gives "abcd".
     */
    private static String trim(String value, int max) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }

    void configure(String kind, String actorKind, String handle, String description) {
        // Replaces the configured values in place: language resets to "ru" and the contact seed is
        // disabled. contactSeedChecked is not reset, so a process that has already reconciled does
        // not reconcile again.
        configuredKind = kind;
        configuredActorKind = actorKind;
        configuredHandle = handle;
        configuredDescription = description;
        configuredLanguage = "ru";
        contactAddress = null;
    }
}
