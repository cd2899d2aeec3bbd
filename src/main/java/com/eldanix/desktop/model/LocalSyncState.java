package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * At most one row per (user_id, server_url), enforced by the unique constraint.
 */
@Entity
@Table(
    name = "local_sync_state",
    uniqueConstraints = {
        @UniqueConstraint(
            name = "uk_local_sync_state_user_server",
            columnNames = {"user_id", "server_url"}
        )
    },
    indexes = {
        @Index(
            name = "idx_local_sync_state_user_server",
            columnList = "user_id,server_url"
        )
    }
)
@Setter @Getter
public class LocalSyncState {

	// Generated when first persisted, stored as CHAR(36) text and never updated afterwards.
	@Id
    @GeneratedValue
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(
        name = "id",
        columnDefinition = "CHAR(36)",
        nullable = false,
        updatable = false
    )
    private UUID id;
	
	/** Owner user. */
	@JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    /** Base URL do servidor sync (ex.: https://sync.example). */
    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

	/* Infos globais do sync */
	private String lastSyncPhase;
	// The repository uses this date to choose a row when several match; a null value ranks lowest.
	private Date lastUpdateDate;        // Date da última atualização
	private Long lastSyncTimestamp;

	/* Infos detalhadas */
	private Date lastAttemptAt;         // quando tentou sync
	private Date lastPullOkAt;          // último pull bem-sucedido
	private Date lastPushOkAt;          // último push bem-sucedido
	
	/* Mensagem de erro */
	private String lastErrorCode;
	
	// The column holds at most 512 characters.
	@Column(length = 512)
	private String lastErrorMessage;

	/* Controle de falhas / retry */
	private Integer consecutiveFailures; // contador de falhas
	private Date nextRetryAt;            // quando pode tentar de novo

	/** Último seq remoto. */
	private Long lastSeq;

	/** Seq de baseline do bootstrap. */
	private Long bootstrapBaselineSeq;

}
