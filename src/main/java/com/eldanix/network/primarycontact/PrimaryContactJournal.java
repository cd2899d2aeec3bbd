package com.eldanix.network.primarycontact;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Append-only trail of reception events.
 *
 * <p><b>Best-effort, independently transactional.</b> A failure to write a record is logged and swallowed
 * rather than failing the request — and {@link #recordIndependently} owns its own transaction so a failure
 * further down the caller's transaction cannot roll the record back with it.
 */
@Service
public class PrimaryContactJournal {

    private static final Logger log = LoggerFactory.getLogger(PrimaryContactJournal.class);
    /**
     * Upper bound for recent(). Larger requests are cut down to this.
     */
    private static final int MAX_PAGE = 500;

    private final PrimaryContactEventRepository repository;
    private final ObjectMapper json;

    public PrimaryContactJournal(PrimaryContactEventRepository repository, ObjectMapper json) {
        this.repository = repository;
        this.json = json;
    }

    /** Writes the entry in the caller's transaction. Swallows failure: the record is not worth the request. */
    public void record(PrimaryContactEvent.Event event,
                       String actor,
                       UUID messageId,
                       String contactLabel,
                       String remoteNodeId,
                       String remoteNodeName,
                       Map<String, Object> details) {
        final PrimaryContactEvent row = PrimaryContactEvent.builder()
                .id(UUID.randomUUID())
                .event(event.name())
                .actor(actor)
                .messageId(messageId)
                .contactLabel(contactLabel)
                .remoteNodeId(remoteNodeId)
                .remoteNodeName(remoteNodeName)
                .details(toJson(details))
                .createdAt(new Date())
                .build();
        // Failures are logged at warn and swallowed, so a broken journal never changes the
        // caller's outcome.
        try {
            repository.save(row);
        } catch (RuntimeException e) {
            log.warn("network: could not write reception journal entry {}: {}", event, e.toString());
        }
    }

    /** Writes the entry in its own transaction, so a failure of the outer one cannot swallow the trace. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordIndependently(PrimaryContactEvent.Event event,
                                    String actor,
                                    UUID messageId,
                                    String contactLabel,
                                    String remoteNodeId,
                                    String remoteNodeName,
                                    Map<String, Object> details) {
        // REQUIRES_NEW only takes effect when this method is reached through the Spring proxy. A
        // call from inside this class would run in the caller's transaction instead.
        record(event, actor, messageId, contactLabel, remoteNodeId, remoteNodeName, details);
        // The insert is flushed here, so a write the database rejects fails now rather than at
        // commit. A rejected write leaves this transaction marked for rollback; marking it here as
        // well makes the commit roll back quietly instead of throwing to the caller.
        TransactionStatus status = TransactionAspectSupport.currentTransactionStatus();
        try {
            status.flush();
        } catch (RuntimeException e) {
            log.warn("network: could not write reception journal entry {}: {}", event, e.toString());
            status.setRollbackOnly();
        }
        if (status.isRollbackOnly()) {
            status.setRollbackOnly();
        }
    }

    public List<PrimaryContactEvent> recent(int limit) {
        return repository.findByOrderByCreatedAtDesc(PageRequest.of(0, clamp(limit)));
    }

    /**
     * Details are stored but left out of the payload. Null id, time or messageId become JSON nulls
     * rather than errors.
     */
    public Map<String, Object> toPayload(PrimaryContactEvent e) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.getId() == null ? null : e.getId().toString());
        m.put("at", e.getCreatedAt() == null ? null : e.getCreatedAt().toInstant().toString());
        m.put("event", e.getEvent());
        m.put("actor", e.getActor());
        m.put("messageId", e.getMessageId() == null ? null : e.getMessageId().toString());
        m.put("label", e.getContactLabel());
        m.put("nodeId", e.getRemoteNodeId());
        m.put("nodeName", e.getRemoteNodeName());
        return m;
    }

    private int clamp(int limit) {
        // Zero or negative means "default": 0 gives 100, 42 gives 42, 1000 gives 500.
        if (limit <= 0) return 100;
        return Math.min(limit, MAX_PAGE);
    }

    private String toJson(Map<String, Object> details) {
        // Empty details are stored as null, not "{}". A serialization failure also yields null, so
        // the entry is kept without its details.
        if (details == null || details.isEmpty()) return null;
        try {
            return json.writeValueAsString(details);
        } catch (Exception e) {
            return null;
        }
    }
}
