package com.eldanix.network.helper;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Rendezvous — a short-lived session record for a call, screen-share, live-collab or transfer
 * between two nodes.
 *
 * <p>It holds only which two nodes talk, why, a LiveKit room link, an optional helper host,
 * the session's lifecycle/expiry and a trace id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_rendezvous_session", indexes = {
        @Index(name = "idx_network_rdv_caller", columnList = "caller_node_id, status"),
        @Index(name = "idx_network_rdv_callee", columnList = "callee_node_id, status"),
        @Index(name = "idx_network_rdv_expiry", columnList = "status, expires_at")
})
public class RendezvousSession {

    // Matching ignores case and surrounding spaces. Null or unknown names return the fallback and
    // never throw.
    public enum Purpose { CALL, SCREEN_SHARE, LIVE_COLLAB, DIRECT_TRANSFER;
        public static Purpose parse(String s, Purpose fallback) {
            if (s == null) return fallback;
            try { return Purpose.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { return fallback; }
        }
    }

    public enum Status { NEW, WAITING, CONNECTED, FAILED, EXPIRED, CANCELLED;
        public static Status parse(String s, Status fallback) {
            if (s == null) return fallback;
            try { return Status.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException e) { return fallback; }
        }
    }

    // The UUID is stored as 36-character text, not as binary.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "session_id", columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID sessionId;

    @Column(name = "caller_node_id", length = 64)
    private String callerNodeId;

    @Column(name = "callee_node_id", length = 64)
    private String calleeNodeId;

    /** The helper host given for this session, if any. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "helper_host_id", columnDefinition = "CHAR(36)")
    private UUID helperHostId;

    // This holds a Purpose name, which create always normalises through Purpose.parse.
    @Column(name = "purpose", length = 32)
    private String purpose;

    // This holds a Status name. 16 characters fit the longest one, CANCELLED.
    @Column(name = "status", length = 16)
    private String status;

    /** LiveKit room link both sides open to reach each other. */
    @Column(name = "room_url", length = 512)
    private String roomUrl;

    // The 64-character limit matches the cut applied to trace ids in create.
    @Column(name = "trace_id", length = 64)
    private String traceId;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    // Together with status, this is indexed to serve the expiry sweep's lookup.
    @Column(name = "expires_at")
    private Date expiresAt;
}
