/*
 * Persists outbound emails as PENDING delivery tasks and reads their stored payload and
 * attachments back. enqueue normalizes the client id and recipient, returns any task already
 * stored under that id, and otherwise validates attachments and serializes payload and attachments
 * to JSON before saving. The injected mapper writes both columns and reads payloads, while a
 * private copy with a raised string-length limit reads attachments, whose base64 bodies are single
 * long strings.
 */
package com.eldanix.service;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.model.EmailDeliveryStatus;
import com.eldanix.model.EmailDeliveryTask;
import com.eldanix.model.EmailDeliveryTaskHeader;
import com.eldanix.model.EmailType;
import com.eldanix.repository.EmailDeliveryTaskRepository;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
public class EmailDeliveryQueueService {
    private static final int MAX_ATTACHMENTS = 10;
    /**
     * Maximum string length accepted when reading attachments JSON; it applies only to
     * attachmentsMapper.
     */
    private static final int MAX_ATTACHMENT_JSON_STRING = 139811156;

    private final EmailDeliveryTaskRepository tasks;
    private final ObjectMapper mapper;
    private final ObjectMapper attachmentsMapper;
    private final MailAttachmentLimits limits;
    private final Clock clock;

    @Autowired
    public EmailDeliveryQueueService(EmailDeliveryTaskRepository tasks, ObjectMapper mapper, MailAttachmentLimits limits) { this(tasks, mapper, limits, Clock.systemUTC()); }
    public EmailDeliveryQueueService(EmailDeliveryTaskRepository tasks, ObjectMapper mapper) { this(tasks, mapper, MailAttachmentLimits.defaults(), Clock.systemUTC()); }
    EmailDeliveryQueueService(EmailDeliveryTaskRepository tasks, ObjectMapper mapper, Clock clock) { this(tasks, mapper, MailAttachmentLimits.defaults(), clock); }

    EmailDeliveryQueueService(EmailDeliveryTaskRepository tasks, ObjectMapper mapper, MailAttachmentLimits limits, Clock clock) {
        this.tasks = tasks; this.mapper = mapper;
        // Setting the limit on a copy leaves the injected mapper's own read constraints unchanged.
        this.attachmentsMapper = mapper.copy();
        this.attachmentsMapper.getFactory().setStreamReadConstraints(
                StreamReadConstraints.builder()
                        .maxStringLength(MAX_ATTACHMENT_JSON_STRING)
                        .build());
        this.limits = limits; this.clock = clock;
    }

    /**
     * Shorter overloads pass null for mailboxAccountId and notBefore, so the first attempt is due
     * immediately.
     */
    public EmailDeliveryTask enqueue(EmailType type, UUID recipientId, String recipientEmail, Map<String, String> payload, String clientId, List<Attachment> attachments) { return enqueue(type, recipientId, recipientEmail, payload, clientId, attachments, null); }
    public EmailDeliveryTask enqueue(EmailType type, UUID recipientId, String recipientEmail, Map<String, String> payload, String clientId, List<Attachment> attachments, UUID mailboxAccountId) {
        return enqueue(type, recipientId, recipientEmail, payload, clientId, attachments, mailboxAccountId, null);
    }

    public EmailDeliveryTask enqueue(EmailType type, UUID recipientId, String recipientEmail, Map<String, String> payload, String clientId, List<Attachment> attachments, UUID mailboxAccountId, Date notBefore) {
        // A null or blank client id becomes a random UUID, so such calls are never deduplicated; a
        // trimmed id over 190 characters is rejected.
        String key = normalizeClientId(clientId);
        // A repeat call with the same client id returns the stored task and ignores every other
        // argument.
        Optional<EmailDeliveryTask> existing = tasks.findByClientId(key); if (existing.isPresent()) return existing.get();
        // now is read once so createdAt, updatedAt and nextAttemptAt agree; a notBefore one hour
        // ahead is kept, while one an hour ago, or equal to now, yields now.
        Date now = Date.from(clock.instant());
        // A null type fails before anything is saved; a null payload is stored as an empty JSON
        // object.
        EmailDeliveryTask task = EmailDeliveryTask.builder().emailType(Objects.requireNonNull(type, "emailType")).recipientId(recipientId)
                .recipientEmail(normalizeEmail(recipientEmail)).payloadJson(write(payload == null ? Map.of() : payload)).attachmentsJson(writeAttachments(attachments)).mailboxAccountId(mailboxAccountId).clientId(key)
                .status(EmailDeliveryStatus.PENDING).attempts(0).maxAttempts(5)
                .nextAttemptAt(notBefore != null && notBefore.after(now) ? notBefore : now).createdAt(now).updatedAt(now).build();
        // If the save fails an integrity check, the task is looked up by client id again so a
        // concurrent insert under the same key still yields one task; if none exists the original
        // exception propagates.
        try { return tasks.saveAndFlush(task); }
        catch (DataIntegrityViolationException duplicate) { return tasks.findByClientId(key).orElseThrow(() -> duplicate); }
    }

    public Map<String, String> payload(EmailDeliveryTask task) { return payload(task.getPayloadJson()); }

    public Map<String, String> payload(EmailDeliveryTaskHeader task) { return payload(task.payloadJson()); }

    /**
     * Malformed payload JSON surfaces as IllegalStateException EMAIL_PAYLOAD_INVALID for both
     * public overloads.
     */
    private Map<String, String> payload(String json) {
        try { return mapper.readValue(json, new TypeReference<>() {}); }
        catch (JsonProcessingException invalid) { throw new IllegalStateException("EMAIL_PAYLOAD_INVALID", invalid); }
    }

    public List<Attachment> attachments(EmailDeliveryTask task) {
        // Tasks saved without attachments hold null here, which reads back as an empty immutable
        // list.
        if (task.getAttachmentsJson() == null || task.getAttachmentsJson().isBlank()) return List.of();
        try { return attachmentsMapper.readValue(task.getAttachmentsJson(), new TypeReference<>() {}); }
        catch (JsonProcessingException invalid) { throw new IllegalStateException("EMAIL_ATTACHMENTS_INVALID", invalid); }
    }

    private String writeAttachments(List<Attachment> attachments) {
        if (attachments == null || attachments.isEmpty()) return null;
        // Up to 10 attachments are allowed; an eleventh fails before any content is decoded.
        if (attachments.size() > MAX_ATTACHMENTS) throw new IllegalArgumentException("EMAIL_ATTACHMENTS_LIMIT_EXCEEDED");
        long total = 0;
        for (Attachment attachment : attachments) {
            validateHeaderValue(attachment.name(), 180);
            validateHeaderValue(attachment.contentType(), 180);
            if (attachment.contentId() != null) validateHeaderValue(attachment.contentId(), 180);
            // Size is the decoded byte count, not the base64 length.
            long size = attachment.content().length;
            if (size > limits.maxFileBytes()) throw new IllegalArgumentException("EMAIL_ATTACHMENT_TOO_LARGE");
            // addExact throws on overflow instead of wrapping; with maxTotalBytes 8, bodies of 5
            // and 4 bytes give total 9, so the second is rejected even if each fits maxFileBytes.
            total = Math.addExact(total, size);
            if (total > limits.maxTotalBytes()) throw new IllegalArgumentException("EMAIL_ATTACHMENTS_TOO_LARGE");
        }
        // The records are written as given, so the JSON holds the base64 text rather than decoded
        // bytes.
        return write(attachments);
    }

    /**
     * Null, blank, over maxLength, or containing CR or LF all fail with the same error code.
     */
    private static void validateHeaderValue(String value, int maxLength) { if (value == null || value.isBlank() || value.length() > maxLength || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) throw new IllegalArgumentException("EMAIL_ATTACHMENT_METADATA_INVALID"); }

    /**
     * Serialization failures for payloads and attachments alike are reported as
     * EMAIL_PAYLOAD_INVALID.
     */
    private String write(Object value) { try { return mapper.writeValueAsString(value); } catch (JsonProcessingException invalid) { throw new IllegalArgumentException("EMAIL_PAYLOAD_INVALID", invalid); } }
    private static String normalizeClientId(String value) { if (value == null || value.isBlank()) return UUID.randomUUID().toString(); String normalized = value.trim(); if (normalized.length() > 190) throw new IllegalArgumentException("EMAIL_CLIENT_ID_INVALID"); return normalized; }
    /**
     * Lowercasing with Locale.ROOT keeps the result independent of the JVM locale; blank becomes
     * null.
     */
    private static String normalizeEmail(String value) { return value == null || value.isBlank() ? null : value.trim().toLowerCase(Locale.ROOT); }

    public record Attachment(String name, String contentType, String contentBase64, String contentId) {
        public Attachment(String name, String contentType, String contentBase64) { this(name, contentType, contentBase64, null); }
        /**
         * inline(...) sets no contentId, so isInline() returns false for it; null content becomes
         * an empty base64 string.
         */
        public static Attachment inline(String name, String contentType, byte[] content) { return new Attachment(name, contentType, Base64.getEncoder().encodeToString(content == null ? new byte[0] : content)); }
        /**
         * A blank contentId passes requireNonNull here, but isInline() then reports false.
         */
        public static Attachment embedded(String name, String contentType, byte[] content, String contentId) { return new Attachment(name, contentType, Base64.getEncoder().encodeToString(content == null ? new byte[0] : content), Objects.requireNonNull(contentId, "contentId")); }
        @JsonIgnore public boolean isInline() { return contentId != null && !contentId.isBlank(); }
        /**
         * Decodes on every call; malformed base64 throws IllegalArgumentException.
         */
        public byte[] content() { return Base64.getDecoder().decode(contentBase64.getBytes(StandardCharsets.US_ASCII)); }
    }
}
