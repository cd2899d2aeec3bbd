package com.eldanix.mailbox.rules;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A <b>server-side mailbox rule</b> for a mailbox account: when a message matches the rule's
 * conditions, the actions are applied (move, label, flag, trash, forward, auto-reply). Rules run
 * in {@code position} order (lowest first); {@code stop_after} halts further rules for a matching
 * message.
 */
@Entity
@Table(name = "mail_rules")
@Getter
@Setter
public class MailRule {

    /**
     * The id is generated when the object is constructed, so a rule has its key before it is
     * persisted. It is stored as characters, not as a binary UUID.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, updatable = false)
    private UUID id = UUID.randomUUID();

    /**
     * Stored as text, the same as the id and accountId.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false)
    private UUID userId;

    /**
     * Rules are listed, ordered and run per account, and every repository query filters on this
     * column.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "account_id", nullable = false)
    private UUID accountId;

    /**
     * The column is required and holds at most 200 characters.
     */
    @Column(name = "name", nullable = false, length = 200)
    private String name;

    /** Run order within an account — lowest first. */
    @Column(name = "position", nullable = false)
    private int position = 0;

    /**
     * MailRuleEngine.matching skips disabled rules even when they are passed in, and the
     * enabled-only repository query leaves them out.
     */
    @Column(name = "enabled", nullable = false)
    private boolean enabled = true;

    // ── legacy conditions (non-blank = active) ──
    /** Match messages whose sender contains this. */
    @Column(name = "from_contains", length = 320)
    private String fromContains;

    /** Match messages whose recipients contain this. */
    @Column(name = "to_contains", length = 320)
    private String toContains;

    /** Match messages whose subject contains this. */
    @Column(name = "subject_contains", length = 500)
    private String subjectContains;

    /** When true, match only messages with attachments; when false, only without; null = don't care. */
    @Column(name = "has_attachments")
    private Boolean hasAttachments;

    /**
     * The condition set as a JSON array of {@code {field, operator, value}} rows
     * ({@see MailRuleCondition}). When present it OVERRIDES the legacy {@code *_contains} /
     * {@code has_attachments} columns above, which are used only when no structured conditions are
     * stored. Null for old rules.
     */
    @Column(name = "conditions_json", columnDefinition = "TEXT")
    private String conditionsJson;

    /** How the conditions combine: true = ALL (AND, the default), false = ANY (OR). */
    @Column(name = "match_all", nullable = false)
    private boolean matchAll = true;

    // ── action (each stage is skipped when its value is blank / off) ──
    /** Folder to move matching messages into, e.g. {@code "Invoices"}. Blank = no move. */
    @Column(name = "move_to_folder", length = 512)
    private String moveToFolder;

    /** Label/flag keyword to add to matching messages, e.g. {@code "\\Flagged"} or a custom tag. Blank = none. */
    @Column(name = "add_label", length = 128)
    private String addLabel;

    /** Add the {@code \Seen} flag to matching messages. */
    @Column(name = "mark_seen", nullable = false)
    private boolean markSeen = false;

    /** Move matching messages to the trash. */
    @Column(name = "to_trash", nullable = false)
    private boolean toTrash = false;

    /** Star/flag matching messages. */
    @Column(name = "mark_flagged", nullable = false)
    private boolean markFlagged = false;

    /** Forward matching messages to this address. Blank = don't forward. */
    @Column(name = "forward_to", length = 320)
    private String forwardTo;

    /** Subject of the automatic reply to senders of matching messages. */
    @Column(name = "reply_subject", length = 998)
    private String replySubject;

    /** Reply auto-body, plain text. Blank = don't auto-reply. */
    @Column(name = "reply_body_text", columnDefinition = "TEXT")
    private String replyBodyText;

    /** When true, a matching message stops evaluation of LATER rules for this account. */
    @Column(name = "stop_after", nullable = false)
    private boolean stopAfter = false;

    /** Diagnostics: how many times this rule has matched a message. */
    @Column(name = "matched_count", nullable = false)
    private int matchedCount = 0;

    /** Diagnostics: when this rule last fired (null = never). */
    @Column(name = "last_matched_at")
    private Date lastMatchedAt;

    /**
     * This is the second sort key: rules with equal position run in creation order, oldest first.
     */
    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    /**
     * Initialised at construction like createdAt; nothing in this class refreshes it when the rule
     * changes.
     */
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();
}
