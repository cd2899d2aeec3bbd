package com.eldanix.network.contact;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.network.directory.DirectoryEntryRepository;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resolves a peer's current endpoint for outbound delivery from its node id.
 *
 * <p>The address book comes first: a contact's endpoint snapshot is a
 * deliberate local decision and wins over the directory. The directory comes
 * second. Last come the endpoints listed in a stored card, the contact's
 * presence card first and the directory entry's card after it.
 */
@Component
public class NodeEndpointResolver {

    private static final Logger log = LoggerFactory.getLogger(NodeEndpointResolver.class);

    private final NetworkContactRepository contacts;
    private final DirectoryEntryRepository directory;
    private final ObjectMapper json;

    public NodeEndpointResolver(NetworkContactRepository contacts,
                                DirectoryEntryRepository directory,
                                ObjectMapper json) {
        this.contacts = contacts;
        this.directory = directory;
        this.json = json;
    }

    /**
     * The peer's current base URL without trailing slashes, or null when no
     * endpoint is known. Deleted contacts are ignored.
     */
    public String resolve(String remoteNodeId) {
        // A soft-deleted contact counts as absent for every step below, including its presence
        // card.
        Optional<NetworkContact> contact = contacts.findByRemoteNodeId(remoteNodeId)
                .filter(c -> c.getDeletedAt() == null);
        // A null or blank snapshot falls through to the directory rather than ending resolution.
        String fromContact = contact.map(NetworkContact::getEndpointSnapshot)
                .filter(endpoint -> !endpoint.isBlank())
                .orElse(null);
        if (fromContact != null) return stripSlash(fromContact);

        // An endpoint is returned as soon as one is found, so a directory endpoint outranks any
        // endpoint listed in a card.
        String fromDirectory = directory.findByNodeId(remoteNodeId)
                .map(entry -> entry.getEndpoint())
                .filter(endpoint -> endpoint != null && !endpoint.isBlank())
                .orElse(null);
        if (fromDirectory != null) return stripSlash(fromDirectory);

        // The contact's card is used only if it exists and parses. Otherwise the directory entry
        // is fetched again for its card.
        Map<String, Object> card = contact
                .map(c -> readJson(c.getPresenceCardJson()))
                .orElse(null);
        if (card == null) {
            card = directory.findByNodeId(remoteNodeId)
                    .map(entry -> readJson(entry.getCardJson()))
                    .orElse(null);
        }
        // A non-list "endpoints" value is ignored. Only the first non-blank element is used,
        // converted with String.valueOf.
        if (card != null && card.get("endpoints") instanceof Iterable<?> it) {
            for (Object e : it) {
                if (e != null && !String.valueOf(e).isBlank()) return stripSlash(String.valueOf(e));
            }
        }
        return null;
    }

    private Map<String, Object> readJson(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // The result is an untyped Map, so a card's values are checked by type where they are
            // read.
            return json.readValue(raw, Map.class);
        } catch (Exception e) {
            // An unreadable card is skipped; resolution goes on to the next source.
            log.warn("network: unreadable stored card json while resolving endpoint: {}", e.toString());
            return null;
        }
    }

    private static String stripSlash(String url) {
        // A null url becomes "", and " base// " becomes "base" after the trim and the loop.
        String trimmed = url == null ? "" : url.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        return trimmed;
    }
}
