/*
 * JPA entity for one row of network_transfer_item, where outbound and inbound transfer items share
 * one table. Lombok generates the accessors, builder and constructors. Direction, content type,
 * classification, status and delivery status are stored as plain strings, so the nested enums and
 * their parse helpers turn those strings back into typed values. The table indexes support lookup
 * by envelope_id, which is unique, and listing by direction with status and created_at. They also
 * support listing by direction with delivery_status and next_delivery_at, and listing by sender
 * node with created_at.
 */
package com.eldanix.network.transfer;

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
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * 단위 시스템 간 전송 항목 (송신·수신 공용).
 *
 * <p>idempotency 는 envelope_id 의 UNIQUE 인덱스가 담당.
 *
 * <p>FILE 은 본문 대신 blob_id 로 파일 blob 을 가리킨다.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_transfer_item",
       indexes = {
           @Index(name = "idx_network_transfer_wire", columnList = "envelope_id", unique = true),
           @Index(name = "idx_network_transfer_inbox", columnList = "direction, status, created_at"),
           @Index(name = "idx_network_transfer_redelivery", columnList = "direction, delivery_status, next_delivery_at"),
           @Index(name = "idx_network_transfer_sender", columnList = "sender_node_id, created_at")
       })
@Data
public class TransferItem {

    /** 방향 */
    public enum Direction { OUTBOUND, INBOUND }

    /** 컨텐츠 종류 */
    public enum ContentType {
        /**
         * The longest name, CHANNEL_CONTROL, has 15 characters, so every constant fits the
         * 16-character content_type column.
         */
        MESSAGE, LINK, TASK, PAGE_SNAPSHOT, FILE, CHANNEL_POST,
        CHANNEL_CONTROL;

        /** wire 문자열을 타입으로 변환. 미상이면 {@code null}. */
        public static ContentType parse(String raw) {
            // Null, empty or whitespace-only input returns null before valueOf runs, so callers
            // only ever get a constant or null and never an exception.
            if (raw == null || raw.isBlank()) return null;
            try {
                // Input is trimmed and upper-cased with Locale.ROOT so the result does not depend
                // on the default locale; for example, " file " becomes FILE.
                return ContentType.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // An unknown name such as "video" makes valueOf throw, and that exception is
                // turned into null here.
                return null;
            }
        }
    }

    /**
     * ContentType.MESSAGE payload 의 op 종류 (반응/전달/편집/삭제).
     */
    public enum MessageOp { REACTION, FORWARD, EDIT, DELETE }

    /** 보안 분류 */
    public enum Classification {
        PUBLIC, INTERNAL, RESTRICTED, CONFIDENTIAL;

        /** 대소문자·공백 무시 파싱. 실패 시 기본값 반환. */
        public static Classification parse(String raw, Classification fallback) {
            // Unlike ContentType.parse, a missing value yields the caller's fallback instead of
            // null, and the fallback itself may be null.
            if (raw == null || raw.isBlank()) return fallback;
            try {
                return Classification.valueOf(raw.trim().toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    /** 전체 상태 */
    public enum Status {
        /**
         * One enum holds both review outcomes and send results; it is stored by name in the
         * 16-character status column, where the longest name, UNDER_REVIEW, has 12 characters.
         */
        NEW, UNDER_REVIEW, ACCEPTED, REJECTED, EXPIRED, BLOCKED, LANDED,
        SENT, DELIVERED, RECEIVED, FAILED, DEFERRED, CANCELLED
    }

    /** 전송 계층 상태 */
    public enum DeliveryStatus { NEW, DELIVERED, FAILED }

    // The primary key is mapped as CHAR(36), the hyphenated text form of a UUID, rather than a
    // binary type.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** 원본 envelope 식별자 (UUID). wire 멱등성 키. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "envelope_id", columnDefinition = "CHAR(36)")
    private UUID envelopeId;

    // Eight characters exactly fit OUTBOUND, the longer Direction name.
    @Column(name = "direction", length = 8)
    private String direction;

    // The value is expected to be a ContentType name; ContentType.parse returns null for anything
    // else.
    @Column(name = "content_type", length = 16)
    private String contentType;

    // The value is expected to be a Classification name, read back through Classification.parse
    // with a fallback.
    @Column(name = "classification", length = 16)
    private String classification;

    // ── 발신자·수신자 ──
    @Column(name = "sender_node_id", length = 64)
    private String senderNodeId;

    @Column(name = "recipient_node_id", length = 64)
    private String recipientNodeId;

    @Column(name = "sender_principal", length = 255)
    private String senderPrincipal;

    @Column(name = "recipient_principal", length = 255)
    private String recipientPrincipal;

    /** 송신 측 사용자 정보 JSON */
    @Column(name = "sender_user_json", columnDefinition = "TEXT")
    private String senderUserJson;

    // ── 본문 ──
    @Column(name = "sealed_payload", columnDefinition = "TEXT")
    private String sealedPayload;
    @Column(name = "payload_hash", length = 64)
    private String payloadHash;
    /** FILE 전송 시 해당 파일 blob. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "blob_id", columnDefinition = "CHAR(36)")
    private UUID blobId;
    @Column(name = "title", length = 512)
    private String title;

    // ── sender_card ──
    @Column(name = "sender_card_json", columnDefinition = "TEXT")
    private String senderCardJson;
    @Column(name = "sender_card_signature", length = 1024)
    private String senderCardSignature;

    // ── envelope sig ──
    @Column(name = "envelope_signature", length = 1024)
    private String envelopeSignature;

    // ── 수신코드 ──
    @Column(name = "receive_code_hash", length = 128)
    private String receiveCodeHash;

    // ── 상태 ──
    @Column(name = "status", length = 16)
    private String status;

    /** 전송 계층 상태 (실제 송신 여부) */
    @Column(name = "delivery_status", length = 16)
    private String deliveryStatus;
    // This is a boxed Integer, so it is null until set; code that counts attempts must treat null
    // as zero itself.
    @Column(name = "delivery_attempts")
    private Integer deliveryAttempts;
    @Column(name = "last_delivery_at")
    private Date lastDeliveryAt;
    @Column(name = "last_delivery_error", length = 500)
    private String lastDeliveryError;

    /** 다음 재전송 예정 시각 */
    @Column(name = "next_delivery_at")
    private Date nextDeliveryAt;
    // Together with decidedBy, this records when and by whom a decision was made on the item.
    @Column(name = "decided_at")
    private Date decidedAt;
    @Column(name = "decided_by", length = 255)
    private String decidedBy;
    @Column(name = "receipt_delivered_at")
    private Date receiptDeliveredAt;

    // ── 시점 ──
    @Column(name = "issued_at")
    private Date issuedAt;
    @Column(name = "expires_at")
    private Date expiresAt;
    // created_at is the last column of both the inbox index and the sender index, so it sets the
    // order of those listings.
    @Column(name = "created_at")
    private Date createdAt;
    @Column(name = "updated_at")
    private Date updatedAt;
}
