package com.eldanix.queue;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Одна запись общей очереди отложенных задач.
 *
 * <p>{@code kind} - вид работы (о нем заранее договорились владелец очереди и
 * тот, кто ее выполняет), {@code payloadJson} - данные для работы, по которым
 * она найдет свои данные сама, без общей таблицы. Поля с {@code claim*}
 * нужны, чтобы две копии программы не взяли одну задачу дважды, а зависшую
 * задачу можно было вернуть в работу.
 *
 * <p>The table is the shape; data and rules are the consumer's code, so adding
 * a new kind of work doesn't require editing the framework.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "queued_task")
public class QueuedTask {
    /**
     * The UUID is stored in its 36-character text form, hyphens included, so the column is text
     * rather than binary.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    @Column(name = "kind", nullable = false, length = 64)
    private String kind;

    @Column(name = "payload_json", columnDefinition = "TEXT")
    private String payloadJson;

    /**
     * The key is scoped by kind: the lookup pairs it with kind, so one key under two kinds names
     * two tasks.
     */
    @Column(name = "idempotency_key", length = 190)
    private String idempotencyKey;

    /**
     * Stored as the enum name. The repository queries compare against the literals 'PENDING' and
     * 'RUNNING', so renaming a constant breaks them.
     */
    @Builder.Default
    @Column(name = "status", nullable = false, length = 16)
    private String status = QueuedTaskStatus.PENDING.name();

    @Builder.Default
    @Column(name = "attempts", nullable = false)
    private int attempts = 0;

    @Builder.Default
    @Column(name = "max_attempts", nullable = false)
    private int maxAttempts = 5;

    /**
     * Every due task must pass this time check, including RUNNING tasks whose claim has expired.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "next_attempt_at", nullable = false)
    private Date nextAttemptAt;

    @Column(name = "claim_token", length = 64)
    private String claimToken;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "claimed_at")
    private Date claimedAt;

    /**
     * A RUNNING row with a null expiry never matches the reclaim condition, so no runner takes it
     * again.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "claim_expires_at")
    private Date claimExpiresAt;

    @Column(name = "last_error", columnDefinition = "TEXT")
    private String lastError;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;

    /**
     * The admin dead list reports this value as failedAt.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "finished_at")
    private Date finishedAt;
}
