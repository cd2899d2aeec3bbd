/*
 * JPA entity for a link between two typed objects, from subject to object, of kind MEMBER_OF or
 * PART_OF, with an optional role title and key. The status together with the validFrom/validTo
 * window decides, through validAt, whether the link holds at a given moment. Retracted rows stay
 * stored but never count as valid.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(
        name = "meeting_object_relations",
        indexes = {
                @Index(name = "idx_meeting_relation_subject",
                        columnList = "subject_type,subject_id"),
                @Index(name = "idx_meeting_relation_object",
                        columnList = "object_type,object_id"),
                @Index(name = "idx_meeting_relation_role",
                        columnList = "workspace_id,role_key")
        }
)
public class MeetingObjectRelation {

    // Values for kind; the field default is MEMBER_OF.
    public static final String KIND_MEMBER_OF = "MEMBER_OF";
    public static final String KIND_PART_OF = "PART_OF";

    // RETRACTED makes validAt return false whatever the dates are.
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_RETRACTED = "RETRACTED";

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @Column(name = "subject_type", length = 32, nullable = false)
    private String subjectType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "subject_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID subjectId;

    @Column(name = "object_type", length = 32, nullable = false)
    private String objectType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "object_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID objectId;

    @Column(name = "kind", length = 32, nullable = false)
    private String kind = KIND_MEMBER_OF;

    @Column(name = "role_title", length = 255)
    private String roleTitle;

    // roleKey is indexed together with workspace_id, so rows can be found by role within a
    // workspace.
    @Column(name = "role_key", length = 255)
    private String roleKey;

    // validFrom is inclusive and validTo is exclusive; either one null leaves that side of the
    // window open.
    @Column(name = "valid_from")
    private Date validFrom;

    @Column(name = "valid_to")
    private Date validTo;

    @Column(name = "status", length = 32, nullable = false)
    private String status = STATUS_ACTIVE;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by_user_id", columnDefinition = "CHAR(36)")
    private UUID createdByUserId;

    @Column(name = "created_at", nullable = false)
    private Date createdAt = new Date();

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt = new Date();

    // With validFrom = T and validTo = T+10, the moment T is valid, T+9 is valid and T+10 is not;
    // both bounds null means the link is valid at any moment while it is ACTIVE.
    public boolean validAt(Date when) {
        if (!STATUS_ACTIVE.equals(status)) return false;
        // A null argument means the current time.
        Date moment = when != null ? when : new Date();
        if (validFrom != null && moment.before(validFrom)) return false;
        return validTo == null || moment.before(validTo);
    }
}
