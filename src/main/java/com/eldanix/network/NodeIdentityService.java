package com.eldanix.network;

import com.eldanix.network.transfer.TransferCrypto;

import java.security.KeyPair;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The node's persistent face on the p2p network — its {@link NodeIdentity} — and the {@link NodeCard} it
 * shows in introductions. {@link #identity()} is the single place that decides whether this installation
 * is already a node or must first mint its keypair.
 */
@Service
public class NodeIdentityService {

    /**
     * Every comment below is logged under a "network:" prefix, so node-identity events can be
     * filtered together.
     */
    private static final Logger log = LoggerFactory.getLogger(NodeIdentityService.class);

    private final NodeIdentityRepository repository;
    private final NodeCardSigner signer;
    private final TransferCrypto crypto;
    private final Optional<BuildProperties> buildProperties;

    @Value("${network.node.name:}")
    private String configuredName;

    @Value("${network.node.endpoint:}")
    private String configuredEndpoint;

    /** Explicit capability override — bypasses inference. */
    @Value("${network.node.capabilities:}")
    private String configuredCapabilities;

    /** Advertise the knowledge-sync capability on the card. */
    @Value("${network.gossip.knowledgeSync.advertise:false}")
    private boolean advertiseKnowledgeSync;

    /** Advertise the anti-entropy capability on the card. */
    @Value("${network.gossip.antiEntropyPeer.advertise:false}")
    private boolean advertiseAntiEntropyPeer;

    /** Advertise the MAILBOX_HOST role on the card. */
    @Value("${network.mailbox.enabled:true}")
    private boolean mailboxHost;

    /** Advertise the RENDEZVOUS_HOST role on the card. */
    @Value("${network.rendezvous.enabled:true}")
    private boolean rendezvousHost;

    /** Advertise the ROUTING_HELPER role on the card. */
    @Value("${network.helper.enabled:true}")
    private boolean routingHelper;

    // Inference inputs: the capabilities this node can actually deliver right now.
    @Value("${video.subtitles.transcription.url:}")
    private String transcriptionUrl;

    @Value("${video.subtitles.diarization.url:}")
    private String diarizationUrl;

    @Value("${openai.api-key:}")
    private String openAiKey;

    public NodeIdentityService(NodeIdentityRepository repository, NodeCardSigner signer, TransferCrypto crypto,
                               Optional<BuildProperties> buildProperties) {
        this.repository = repository;
        this.signer = signer;
        this.crypto = crypto;
        this.buildProperties = buildProperties;
    }

    /**
     * The installation's node identity, minted on first use and reused afterwards. If several identity
     * rows exist, the oldest one is kept.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public synchronized NodeIdentity identity() {
        // Rows come back oldest first, so index 0 is the row that survives when there are
        // duplicates. The extra rows are only logged here, never deleted.
        List<NodeIdentity> existing = repository.findAllByOrderByCreatedAtAsc();
        if (!existing.isEmpty()) {
            if (existing.size() > 1) {
                log.warn("network: {} identity rows found, keeping the oldest ({})", existing.size(),
                        existing.get(0).getNodeId());
            }
            NodeIdentity identity = existing.get(0);
            boolean dirty = false;
            // The configured name always wins over the stored one. displayName() never returns
            // null, so blanking the property resets a stored custom name to "Layers node".
            String wantedName = displayName();
            if (wantedName != null && !wantedName.equals(identity.getDisplayName())) {
                identity.setDisplayName(wantedName);
                dirty = true;
            }
            // An identity without an encryption key grows one in place, keeping its node id.
            if (identity.getEncryptionPublicKey() == null || identity.getEncryptionPublicKey().isBlank()) {
                // Only the encryption pair is regenerated. The signing key, nodeId and keyId stay
                // as they were, so references other nodes hold to this node remain valid.
                KeyPair enc = crypto.generateKeyPair();
                identity.setEncryptionPublicKey(crypto.encodePublic(enc.getPublic()));
                identity.setEncryptionPrivateKey(crypto.encodePrivate(enc.getPrivate()));
                dirty = true;
                log.info("network: node {} grew an encryption key for transfer", identity.getNodeId());
            }
            // The row is written only when the name or keys changed. Otherwise the call is a plain
            // read and updatedAt keeps marking real changes.
            if (dirty) {
                identity.setUpdatedAt(new Date());
                identity = repository.save(identity);
            }
            return identity;
        }

        // No row exists yet, so a new identity is minted and persisted. The synchronized method
        // keeps two concurrent first calls on this instance from minting two identities.
        return repository.save(born());
    }

    private NodeIdentity born() {
        // Two independent key pairs: the signing one (identity) and the encryption one.
        KeyPair pair = signer.generateKeyPair();
        String publicKey = signer.encodePublic(pair.getPublic());
        // nodeId and keyId are both derived from the encoded public signing key. That tie between
        // id and key is what verifyForeign checks on cards from other nodes.
        String nodeId = signer.deriveNodeId(publicKey);

        // This pair comes from the transfer crypto rather than the signer. It can therefore be
        // added later without changing the nodeId.
        KeyPair enc = crypto.generateKeyPair();

        Date now = new Date();

        log.info("network: this installation is now node {}", nodeId);

        return NodeIdentity.builder()
                .id(UUID.randomUUID())
                .nodeId(nodeId)
                .keyId(signer.deriveKeyId(publicKey))
                .publicKey(publicKey)
                .privateKey(signer.encodePrivate(pair.getPrivate()))
                .encryptionPublicKey(crypto.encodePublic(enc.getPublic()))
                .encryptionPrivateKey(crypto.encodePrivate(enc.getPrivate()))
                .displayName(displayName())
                .createdAt(now)
                .updatedAt(now)
                .build();
    }

    /**
     * The node's current announcement. Freshly built on every call — it carries a {@code generatedAt}
     * timestamp, not a stored copy — from the stable identity plus config that may have changed since
     * first boot (name, version, endpoints, capability overrides).
     */
    public NodeCard card() {
        // Going through identity() means a changed configured name is persisted before it appears
        // on the card.
        NodeIdentity identity = identity();
        return new NodeCard(
                identity.getNodeId(),
                identity.getDisplayName(),
                identity.getKeyId(),
                identity.getPublicKey(),
                cardCapabilities(),
                endpoints(),
                version(),
                Instant.now(),
                identity.getEncryptionPublicKey());
    }

    /** Detected capabilities plus the operator-declared bits. */
    private java.util.List<String> cardCapabilities() {
        // Inferred or configured capabilities come first, in the set's order, then the operator
        // flags in a fixed order. Mailbox, rendezvous and helper default to on; the two gossip
        // flags default to off.
        java.util.List<String> out = new java.util.ArrayList<>(
                capabilities().stream().map(Enum::name).toList());
        if (advertiseKnowledgeSync) out.add("NETWORK_KNOWLEDGE_SYNC");
        if (advertiseAntiEntropyPeer) out.add("ANTI_ENTROPY_PEER");
        if (mailboxHost) out.add("MAILBOX_HOST");
        if (rendezvousHost) out.add("RENDEZVOUS_HOST");
        if (routingHelper) out.add("ROUTING_HELPER");
        return out;
    }

    /** Signs {@code card} with this node's private key. */
    public String sign(NodeCard card) {
        // The stored private key is decoded again on every call; nothing decoded is kept on this
        // service.
        return signer.sign(card, signer.decodePrivate(identity().getPrivateKey()));
    }

    /** This node's encryption public key (base64). */
    public String encryptionPublicKey() {
        return identity().getEncryptionPublicKey();
    }

    /** Open a sealed envelope addressed to this node — the message bytes. */
    public byte[] openSealed(String sealedBase64) {
        NodeIdentity id = identity();
        // Opening needs both halves of the node's encryption pair.
        return crypto.open(id.getEncryptionPrivateKey(), id.getEncryptionPublicKey(), sealedBase64);
    }

    /**
     * Signs already-canonical bytes with this node's private key — the same key as
     * {@link #sign(NodeCard)}, but for content a card does not cover. Delegated through here so callers
     * never touch private-key bytes.
     */
    public String signCanonical(byte[] canonical) {
        return signer.signBytes(canonical, signer.decodePrivate(identity().getPrivateKey()));
    }

    /** A card together with the signature over it — the unit one node hands another. */
    public record SignedNodeCard(NodeCard card, String signature) {}

    /**
     * This node's current card, signed. Always built fresh — never a stored copy.
     */
    public SignedNodeCard signedCard() {
        // The signature is taken over this exact instance. A second card() call would carry a
        // different generatedAt, and the signature would no longer match it.
        NodeCard card = card();
        return new SignedNodeCard(card, sign(card));
    }

    /** The outcome of verifying a foreign card. {@code reason} explains a failure and is always null on success. */
    public record CardVerification(boolean valid, String reason, String nodeId) {}

    /**
     * Decides whether {@code card}, arriving with {@code signature} from another node, is authentic.
     *
     * <p><b>The claimed {@code nodeId} is deliberately not trusted.</b> Trusting the {@code card.nodeId()}
     * field would let a forger keep someone else's {@code nodeId} while substituting a key they control.
     * Instead a card whose stated id does not match the fingerprint of its own key is rejected.</p>
     *
     * <p>Every way a card can be bad comes back as an invalid verdict with a reason.</p>
     */
    public CardVerification verifyForeign(NodeCard card, String signature) {
        // Cheap shape checks come before any cryptography. Failed verdicts echo the card's nodeId,
        // which at that point is only a claim.
        if (card == null) return new CardVerification(false, "card missing", null);
        if (card.publicKey() == null || card.publicKey().isBlank()) {
            return new CardVerification(false, "card carries no public key", card.nodeId());
        }
        if (signature == null || signature.isBlank()) {
            return new CardVerification(false, "card is not signed", card.nodeId());
        }
        if (!signer.verify(card, signature)) {
            return new CardVerification(false, "signature does not match the card", card.nodeId());
        }
        // The signature proves the key signed this card; it does not prove the card describes that key's node.
        if (!signer.idMatchesKey(card)) {
            return new CardVerification(false,
                    "nodeId is not the fingerprint of the card's key", card.nodeId());
        }
        // This is the only branch where the returned nodeId has been tied to the signing key.
        return new CardVerification(true, null, card.nodeId());
    }

    public String nodeId() {
        return identity().getNodeId();
    }

    public String displayName() {
        // An unset or blank name falls back to "Layers node"; a set name is trimmed, e.g. "
        // edge-1 " becomes "edge-1".
        return (configuredName == null || configuredName.isBlank()) ? "Layers node" : configuredName.trim();
    }

    public String version() {
        // Without build info on the classpath, the card reports "unknown".
        return buildProperties.map(BuildProperties::getVersion).orElse("unknown");
    }

    /**
     * Where other nodes should reach this one. Configured, not discovered: a comma-separated list.
     */
    public List<String> endpoints() {
        List<String> out = new ArrayList<>();
        if (configuredEndpoint != null && !configuredEndpoint.isBlank()) {
            // For example " a:443, ,b:80" yields ["a:443", "b:80"]. Empty parts are dropped, and
            // an unset property gives an empty list, never null.
            for (String part : configuredEndpoint.split(",")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    out.add(trimmed);
                }
            }
        }
        return out;
    }

    /**
     * The capability set this node advertises. An explicit {@code network.node.capabilities} wins outright;
     * otherwise it is freshly <b>inferred</b> from the current configuration on every call.
     */
    public Set<ComputeCapability> capabilities() {
        if (configuredCapabilities != null && !configuredCapabilities.isBlank()) {
            // A non-blank explicit list replaces inference entirely: detected capabilities not
            // listed are not advertised.
            return ComputeCapability.parseAll(List.of(configuredCapabilities.split(",")));
        }

        // Insertion order, and so card order, is TRANSCRIPTION, DIARIZATION, MEETING_ANALYSIS.
        Set<ComputeCapability> caps = new LinkedHashSet<>();
        // The OpenAI key alone is enough to advertise transcription, even without a transcription
        // URL.
        boolean hasTranscription = notBlank(transcriptionUrl) || notBlank(openAiKey);
        if (hasTranscription) {
            caps.add(ComputeCapability.TRANSCRIPTION);
        }
        if (notBlank(diarizationUrl)) {
            caps.add(ComputeCapability.DIARIZATION);
        }
        // Meeting analysis is offered whenever the node holds the model credentials to run it.
        if (notBlank(openAiKey)) {
            caps.add(ComputeCapability.MEETING_ANALYSIS);
        }
        return caps;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    /** Rebinds the configured fields without a Spring context. */
    void configure(String name, String endpoint, String capabilities) {
        // Overwrites only these three @Value fields. The advertise flags and inference inputs keep
        // whatever value they already had.
        this.configuredName = name;
        this.configuredEndpoint = endpoint;
        this.configuredCapabilities = capabilities;
    }
}
