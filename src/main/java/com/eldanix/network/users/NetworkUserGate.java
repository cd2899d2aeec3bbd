package com.eldanix.network.users;

import com.eldanix.network.contact.ContactRelationship;
import com.eldanix.network.contact.ContactRelationshipRepository;
import com.eldanix.network.contact.ContactStatus;
import com.eldanix.network.contact.NetworkContact;
import com.eldanix.network.contact.NetworkContactRepository;
import com.eldanix.network.contact.RelationshipResolver;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Tells whether a peer node is a mutually confirmed contact, and lists
 * the nodes that are.
 */
@Component
public class NetworkUserGate {

    private final NetworkContactRepository contacts;
    private final ContactRelationshipRepository relationships;

    public NetworkUserGate(NetworkContactRepository contacts,
                           ContactRelationshipRepository relationships) {
        this.contacts = contacts;
        this.relationships = relationships;
    }

    /**
     * {@code true} when the peer node holds a live contact row and a
     * relationship resolving to MUTUAL_CONFIRMED.
     */
    public boolean isMutualConfirmed(String remoteNodeId) {
        // A null or blank id is never confirmed, and no lookup is made.
        if (remoteNodeId == null || remoteNodeId.isBlank()) {
            return false;
        }
        // Soft-deleted contact rows (deletedAt set) count as no contact.
        var row = contacts.findByRemoteNodeId(remoteNodeId)
                .filter(c -> c.getDeletedAt() == null);
        if (row.isEmpty()) {
            return false;
        }
        // A live contact without a relationship row is not confirmed.
        ContactRelationship rel = relationships.findByRemoteNodeId(remoteNodeId).orElse(null);
        if (rel == null) {
            return false;
        }
        // Only MUTUAL_CONFIRMED passes. Any other resolved status is false.
        return RelationshipResolver.resolve(
                rel.local(), rel.remote(), false, false) == ContactStatus.MUTUAL_CONFIRMED;
    }

    /**
     * Node ids of live contacts that are mutually confirmed, most recently
     * updated first, without duplicates.
     */
    public List<String> confirmedNodeIds() {
        // distinct keeps the first occurrence, so the updatedAt-descending order survives. Each id
        // costs two repository lookups through isMutualConfirmed.
        return contacts.findAllByDeletedAtIsNullOrderByUpdatedAtDesc().stream()
                .map(NetworkContact::getRemoteNodeId)
                .filter(id -> id != null && !id.isBlank())
                .filter(this::isMutualConfirmed)
                .distinct()
                .toList();
    }
}
