/*
 * Stores one line of the network decision journal in network_decision_event. A line holds an
 * action name, the actor, the node id and name, optional request and grant ids, joined capability
 * names, a token fingerprint, a reason, details as JSON text and a creation time.
 * NetworkDecisionJournal fills rows through the Lombok builder, and @Data adds equals, hashCode
 * and toString over all fields. The two declared indexes cover reads by time and by node then
 * time.
 */
package com.eldanix.network;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One line of the network decision journal: who decided what about which node (compute access,
 * directory, moderation, presence, published shares). Written by {@link NetworkDecisionJournal}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_decision_event", indexes = {
        @Index(name = "idx_network_decision_created", columnList = "created_at"),
        @Index(name = "idx_network_decision_node", columnList = "node_id, created_at")
})
public class NetworkDecisionEvent {

    // No generator is declared; whoever builds the event assigns the id, and the column is also
    // declared unique.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** {@link Action} name. */
    @Column(name = "action", length = 40)
    private String action;

    @Column(name = "actor", length = 255)
    private String actor;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    @Column(name = "node_name", length = 255)
    private String nodeName;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "request_id", columnDefinition = "CHAR(36)")
    private UUID requestId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "grant_id", columnDefinition = "CHAR(36)")
    private UUID grantId;

    /** Comma-separated capability names. */
    @Column(name = "capabilities", length = 255)
    private String capabilities;

    // NetworkDecisionJournal trims nodeName, capabilities and reason to their column widths. It
    // passes actor, nodeId and this fingerprint as given, so those must fit in 255, 64 and 32
    // characters.
    @Column(name = "token_fingerprint", length = 32)
    private String tokenFingerprint;

    @Column(name = "reason", length = 1000)
    private String reason;

    // NetworkDecisionJournal leaves this null when there were no details or when serialization
    // failed.
    @Column(name = "details_json", columnDefinition = "TEXT")
    private String detailsJson;

    @Column(name = "created_at")
    private Date createdAt;

    /** What was decided. Stored by name. */
    public enum Action {
        /**
         * Actions are stored by name in a 40-character column. Renaming a constant strands
         * existing rows under the old name, and a new name must stay within 40 characters.
         */
        REQUEST_RECEIVED,
        REQUEST_REFUSED,
        APPROVED,
        DECLINED,
        REVOKED,
        EXPIRED,
        DIRECTORY_PEER_CHANGED,
        DIRECTORY_CARD_REJECTED,
        NODE_VERIFIED,
        NODE_MODERATED,
        VISIBILITY_CHANGED,
        PRIMARY_CONTACT_CHANGED,
        PRESENCE_CHANGED,
        SHARE_PUBLISHED,
        SHARE_REVOKED,
        SHARE_MIRRORED
    }
}
