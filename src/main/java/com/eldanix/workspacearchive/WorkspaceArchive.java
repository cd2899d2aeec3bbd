/*
 * Holds a workspace archive in memory as plain public fields that Jackson binds directly. Each
 * section is a list of nested static classes that ignore unknown JSON properties. Binary content
 * is never inline: a Blob descriptor holds a sha256 that keys the blobs map, and bytesOf turns a
 * descriptor into its bytes. Entries point at each other by string ids such as parentId, folderId,
 * projectId and milestoneId, not by object references. List fields start empty, so a section
 * missing from the JSON reads as an empty list rather than null.
 */
package com.eldanix.workspacearchive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contents of a workspace archive: the workspace metadata sections plus the raw
 * bytes of the blobs they reference.
 */
public final class WorkspaceArchive {

    /**
     * The format name and version number of this archive layout; Manifest carries fields with the
     * same names.
     */
    public static final String FORMAT = "layers-workspace-archive";
    public static final int VERSION = 1;

    /**
     * Has no initializer, so it stays null when the JSON has no manifest section.
     */
    public Manifest manifest;
    public Workspace workspace;
    public List<User> users = new ArrayList<>();
    public List<Page> pages = new ArrayList<>();
    public List<Folder> folders = new ArrayList<>();
    public List<File> files = new ArrayList<>();
    public List<InlineAttachment> inlineAttachments = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<Task> tasks = new ArrayList<>();
    public List<Comment> comments = new ArrayList<>();

    /** Raw blob bytes keyed by {@link Blob#sha256}. */
    public Map<String, byte[]> blobs = new LinkedHashMap<>();

    // ── manifest ────────────────────────────────────────────────────────

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Manifest {
        /**
         * source stays a raw JsonNode, keeping any structure the producer wrote. counts maps a
         * name to a Long and may be null.
         */
        public String format;
        public int version;
        public JsonNode source;
        public Map<String, Long> counts;
    }

    // ── shared blob descriptor ──────────────────────────────────────────

    /** Generic wrapper that points to an entry inside {@link #blobs}. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Blob {
        /**
         * sha256 is the only field bytesOf uses. size and contentType are not checked against the
         * stored bytes here.
         */
        public String sha256;
        public long size;
        public String contentType;
    }

    /**
     * Returns null for a null descriptor, a null hash, or a hash with no entry in blobs, so
     * callers must handle null.
     */
    public byte[] bytesOf(Blob blob) {
        if (blob == null || blob.sha256 == null) return null;
        return blobs.get(blob.sha256);
    }

    // ── workspace & people ──────────────────────────────────────────────

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Workspace {
        public String name;
        /**
         * alias is the workspace alias used in page paths. iconPublic is a plain flag next to the
         * icon blob.
         */
        public String alias;
        public Blob icon;
        public boolean iconPublic;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        public String key;
        public String name;
        public String role;
        public String title;
        public String timeZone;
        /**
         * avatar is a Blob descriptor resolved through bytesOf, like the workspace icon.
         */
        public Blob avatar;
    }

    // ── docs ────────────────────────────────────────────────────────────

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Page {
        public String id;
        public String parentId;
        /**
         * order is a String here, unlike the Integer order on folders, projects and milestones.
         */
        public String order;
        public String title;
        public String icon;
        public Cover cover;
        /**
         * The HTML body and its plain-text form are stored side by side, and neither is derived
         * from the other in this class.
         */
        public String contentHtml;
        public String plainText;
        public PageSettings settings;
        public String createdBy;
        public String updatedBy;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Cover {
        /**
         * The cover points at an attachment by string id instead of a Blob descriptor, so its
         * bytes come through that attachment's own content.
         */
        public String attachmentId;
        /**
         * A nullable Integer, so a missing position stays null rather than 0.
         */
        public Integer verticalPosition;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PageSettings {
        public String font;
        public boolean fullWidth;
        public boolean lock;
        public boolean smallText;
    }

    // ── cloud ───────────────────────────────────────────────────────────

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Folder {
        public String id;
        public String parentId;
        public String title;
        public String color;
        public String icon;
        public Integer order;
        public String workspaceAccess;
        public String createdBy;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class File {
        public String id;
        public String folderId;
        public String title;
        public String contentType;
        /**
         * content is the current bytes; versions holds earlier contents, each with its own Blob
         * and a long version number.
         */
        public Blob content;
        public List<Version> versions = new ArrayList<>();
        public String createdBy;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Version {
        public long number;
        public Blob content;
        public String createdBy;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InlineAttachment {
        public String id;
        public Blob content;
        /**
         * Maps the JSON key "public", which cannot be a Java field name because it is a keyword.
         */
        @JsonProperty("public")
        public boolean isPublic;
    }

    // ── tasks ───────────────────────────────────────────────────────────

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Project {
        public String id;
        public String key;
        public String name;
        public String icon;
        public String description;
        public Integer order;
        public String createdBy;

        /**
         * Statuses, task types, tags and priorities stay as raw JsonNode values, so their inner
         * shape is not fixed by this class.
         */
        public List<JsonNode> statuses = new ArrayList<>();
        public List<JsonNode> taskTypes = new ArrayList<>();
        public List<JsonNode> tags = new ArrayList<>();
        public List<JsonNode> priorities = new ArrayList<>();
        public List<Field> fields = new ArrayList<>();

        public List<Milestone> milestones = new ArrayList<>();
        public List<Sprint> sprints = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Field {
        /**
         * Pairs a raw field definition with its raw option list; options defaults to empty.
         */
        public JsonNode field;
        public List<JsonNode> options = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Milestone {
        public String id;
        public String name;
        public String description;
        public Integer order;
        /**
         * Plan and fact dates are kept as strings and are not parsed here.
         */
        public String startDatePlan;
        public String endDatePlan;
        public String endDateFact;
        public String responsible;
        public String createdBy;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Sprint {
        public String id;
        /**
         * A sprint can point at a parent by string id.
         */
        public String parentId;
        public String name;
        public String description;
        public Integer order;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Task {
        public String id;
        public String key;
        public String title;
        public String description;
        public String status;
        public String typeId;
        public String priority;
        /**
         * tags and performers are lists of strings, and attributes holds custom field values, all
         * starting empty.
         */
        public List<String> tags = new ArrayList<>();
        public String startDate;
        public String dueDate;
        public String endDate;
        /**
         * These times are nullable Longs, so a missing value stays null instead of becoming 0.
         */
        public Long estimated;
        public Long timeSpent;
        public Long timeLeft;
        public String milestoneId;
        public Long sortOrder;
        public String sprintId;
        public String projectId;
        public String parentTaskId;
        public List<Attribute> attributes = new ArrayList<>();
        public List<String> performers = new ArrayList<>();
        public String author;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attribute {
        public String customFieldId;
        /**
         * The attribute value is always a string, whatever the field type.
         */
        public String value;
    }

    // ── comments ────────────────────────────────────────────────────────

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Comment {
        public String id;
        /**
         * parentType together with parentId names the entry a comment belongs to, so one list
         * covers comments on different kinds of entries.
         */
        public String parentType;
        public String parentId;
        public String replyTo;
        public String author;
        public String html;
    }

}
