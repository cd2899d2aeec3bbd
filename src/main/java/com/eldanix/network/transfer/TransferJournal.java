package com.eldanix.network.transfer;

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
 * Append-only audit of transfer steps. Writes never throw to the caller, and reads are capped at
 * MAX_PAGE rows.
 */
@Service
public class TransferJournal {

    private static final Logger log = LoggerFactory.getLogger(TransferJournal.class);

    private static final int MAX_PAGE = 500;

    private final TransferEventRepository repository;
    private final ObjectMapper json;

    public TransferJournal(TransferEventRepository repository, ObjectMapper json) {
        this.repository = repository;
        this.json = json;
    }

    /**
     * Writes one event. A failed write is only logged, never thrown, so the
     * transfer step that triggered it goes on.
     */
    public void record(TransferEvent.Event event, String actor, UUID envelopeId, String contentType,
                       String remoteNodeId, String remoteNodeName, Map<String, Object> details) {
        // The id and timestamp are made here, so every call adds a new row, even for a repeated
        // event.
        TransferEvent row = TransferEvent.builder()
                .id(UUID.randomUUID())
                .event(event.name())
                .actor(actor)
                .envelopeId(envelopeId)
                .contentType(contentType)
                .remoteNodeId(remoteNodeId)
                .remoteNodeName(remoteNodeName)
                .details(toJson(details))
                .createdAt(new Date())
                .build();
        try {
            repository.save(row);
        } catch (RuntimeException e) {
            // The warning carries only the event name and the error, not the envelope or node.
            log.warn("network: could not write transfer journal entry {}: {}", event, e.toString());
        }
    }

    /**
     * Always a fresh transaction, so a row written here survives whatever
     * the caller's own transaction goes on to do.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordIndependently(TransferEvent.Event event, String actor, UUID envelopeId, String contentType,
                                    String remoteNodeId, String remoteNodeName, Map<String, Object> details) {
        // REQUIRES_NEW applies only when this method is called through the Spring proxy. A call to
        // it from inside this class runs in the caller's transaction.
        record(event, actor, envelopeId, contentType, remoteNodeId, remoteNodeName, details);
        // The insert is flushed here, so a write the database rejects fails now rather than at
        // commit. A rejected write leaves this transaction marked for rollback; marking it here as
        // well makes the commit roll back quietly instead of throwing to the caller.
        TransactionStatus status = TransactionAspectSupport.currentTransactionStatus();
        try {
            status.flush();
        } catch (RuntimeException e) {
            log.warn("network: could not write transfer journal entry {}: {}", event, e.toString());
            status.setRollbackOnly();
        }
        if (status.isRollbackOnly()) {
            status.setRollbackOnly();
        }
    }

    public List<TransferEvent> recent(int limit) {
        return repository.findByOrderByCreatedAtDesc(PageRequest.of(0, clamp(limit)));
    }

    /**
     * details is deliberately not part of the payload.
     */
    public Map<String, Object> toPayload(TransferEvent e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.getId() == null ? null : e.getId().toString());
        m.put("at", e.getCreatedAt() == null ? null : e.getCreatedAt().toInstant().toString());
        m.put("event", e.getEvent());
        m.put("actor", e.getActor());
        m.put("envelopeId", e.getEnvelopeId() == null ? null : e.getEnvelopeId().toString());
        m.put("contentType", e.getContentType());
        m.put("nodeId", e.getRemoteNodeId());
        m.put("nodeName", e.getRemoteNodeName());
        return m;
    }

    private int clamp(int limit) {
        // Zero or negative means the default: 0 gives 100, 50 stays 50, and 2000 becomes 500.
        if (limit <= 0) {
            return 100;
        }
        return Math.min(limit, MAX_PAGE);
    }

    private String toJson(Map<String, Object> details) {
        // Null and empty details both store a null column, so readers cannot tell them apart.
        if (details == null || details.isEmpty()) {
            return null;
        }
        try {
            return json.writeValueAsString(details);
        } catch (Exception e) {
            return null;
        }
    }
}
