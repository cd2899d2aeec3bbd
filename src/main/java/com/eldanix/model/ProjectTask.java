/*
 * Maps a task row of the tasks table on top of WorkspaceItem, with performer ids and tag ids in
 * the side tables task_performers and task_tags. Both collections load eagerly by subselect, and a
 * query that uses the graph ProjectTask.withPayload also asks for the description and
 * performerIds. Builders give a random id, order 0, the four has flags false and empty lists, and
 * leave every other field null or 0.
 */
package com.eldanix.model;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.Table;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The payload graph joins only performerIds: Hibernate cannot join two bags in one query, and
 * tags are loaded by their own subselect.
 */
@NamedEntityGraph(name = "ProjectTask.withPayload", attributeNodes = {
        @NamedAttributeNode("description"), @NamedAttributeNode("performerIds")})
@Entity
@Table(name = "tasks")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class ProjectTask extends WorkspaceItem implements Rankable {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID typeId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "author_id", columnDefinition = "CHAR(36)")
    private UUID authorId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID performerId;

    // A List without an order column is a bag to Hibernate: it may hold the same id twice, and on
    // any change Hibernate deletes the task's rows in task_performers and inserts the whole list
    // again.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @CollectionTable(name = "task_performers", joinColumns = @JoinColumn(name = "task_id"))
    @Column(name = "performer_id")
    @Builder.Default
    private List<String> performerIds = new ArrayList<>();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID performerRoleId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID priority;

    /**
     * The column is item_order because ORDER is a reserved SQL word.
     */
    @Column(name = "item_order", nullable = false)
    @Builder.Default
    private int order = 0;

    // Primitive, so an unset value reads as 0 and a NULL in the column cannot be loaded into it.
    private long sortOrder;

    /**
     * Id of the project status the task is in.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "pr_status", columnDefinition = "CHAR(36)")
    private UUID status;

    private String key;

    // Titles longer than 1000 characters fail at the database, since nothing here trims them.
    @Column(length = 1000)
    private String title;

    // TEXT, and one of the two attributes the withPayload graph names.
    @Column(columnDefinition = "TEXT")
    private String description;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "sprint_id", columnDefinition = "CHAR(36)")
    private UUID sprintId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID milestoneId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    private Date timestamp;

    private Date startDate;

    private Date endDate;

    private Date dueDate;

    // Boxed, so these three flags can be null, unlike the primitive has flags below that start
    // false.
    private Boolean startDateHasTime;

    private Boolean endDateHasTime;

    private Boolean dueDateHasTime;

    private Long estimated;

    private Long timeLeft;

    private Long timeSpent;

    private Long actualResourceHours;

    // These flags are plain columns the code here never derives from links, attributes,
    // attachments or children; whoever changes those must set the matching flag.
    @Builder.Default
    private boolean hasLinks = false;

    @Builder.Default
    private boolean hasAttributes = false;

    @Builder.Default
    private boolean hasAttachments = false;

    @Builder.Default
    private boolean hasChildren = false;

    // BigInteger, so values are not bounded by the range of a long.
    private BigInteger sequence;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID topParentId;

    // Tag ids as strings, a second bag loaded by its own subselect; keeping it out of the named
    // graph avoids fetching two bags in one join.
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @CollectionTable(name = "task_tags", joinColumns = @JoinColumn(name = "task_id"))
    @Column(name = "tag_id")
    @Builder.Default
    private List<String> tags = new ArrayList<>();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "meeting_candidate_id", columnDefinition = "CHAR(36)")
    private UUID meetingCandidateId;

    @Column(columnDefinition = "TEXT")
    private String meetingEvidenceQuote;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID meetingRecordingId;
}
