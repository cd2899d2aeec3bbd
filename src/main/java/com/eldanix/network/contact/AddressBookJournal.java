package com.eldanix.network.contact;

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
 * Writes the address book's logbook.
 *
 * <p>The record is best-effort: if the journal cannot be written, the failure is logged
 * and the caller goes on.</p>
 */
@Service
public class AddressBookJournal {

    private static final Logger log = LoggerFactory.getLogger(AddressBookJournal.class);

    /** Bound on a single "what happened recently" read. */
    private static final int MAX_PAGE = 500;

    private final AddressBookEventRepository repository;
    private final ObjectMapper json;

    public AddressBookJournal(AddressBookEventRepository repository, ObjectMapper json) {
        this.repository = repository;
        this.json = json;
    }

    /**
     * Record an event about a contact. The entry takes the contact's id, node id and
     * display name as they are now.
     */
    public void record(AddressBookEvent.Event event, String actor, NetworkContact contact, UUID requestId,
                       Map<String, Object> details) {
        // A null contact records an entry with no contact id, node id or name.
        record(event, actor,
                contact == null ? null : contact.getId(),
                contact == null ? null : contact.getRemoteNodeId(),
                contact == null ? null : contact.getDisplayNameSnapshot(),
                requestId, details);
    }

    /**
     * Record an event by the identifiers of who it was about, without needing the contact
     * entity.
     */
    public void record(AddressBookEvent.Event event, String actor, UUID contactId, String remoteNodeId,
                       String remoteNodeName, UUID requestId, Map<String, Object> details) {
        AddressBookEvent row = AddressBookEvent.builder()
                .id(UUID.randomUUID())
                .event(event.name())
                .actor(actor)
                .contactId(contactId)
                .remoteNodeId(remoteNodeId)
                .remoteNodeName(remoteNodeName)
                .requestId(requestId)
                .details(toJson(details))
                .createdAt(new Date())
                .build();
        // The event must not be null, because event.name() above runs outside this guard. Only the
        // save itself is protected.
        try {
            repository.save(row);
        } catch (RuntimeException e) {
            // A failed journal write must not fail the operation it describes.
            log.warn("network: could not write address book journal entry {}: {}", event, e.toString());
        }
    }

    /**
     * Record in an independent transaction so the entry survives even if the caller's
     * transaction rolls back.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordIndependently(AddressBookEvent.Event event, String actor, UUID contactId, String remoteNodeId,
                                    String remoteNodeName, UUID requestId, Map<String, Object> details) {
        // REQUIRES_NEW applies only when this is called through the Spring proxy from another
        // bean. A call from inside this class runs in the caller's transaction.
        record(event, actor, contactId, remoteNodeId, remoteNodeName, requestId, details);
        // The insert is flushed here, so a write the database rejects fails now rather than at
        // commit. A rejected write leaves this transaction marked for rollback; marking it here as
        // well makes the commit roll back quietly instead of throwing to the caller.
        TransactionStatus status = TransactionAspectSupport.currentTransactionStatus();
        try {
            status.flush();
        } catch (RuntimeException e) {
            log.warn("network: could not write address book journal entry {}: {}", event, e.toString());
            status.setRollbackOnly();
        }
        if (status.isRollbackOnly()) {
            status.setRollbackOnly();
        }
    }

    /** The newest events first, capped. */
    public List<AddressBookEvent> recent(int limit) {
        return repository.findByOrderByCreatedAtDesc(PageRequest.of(0, clamp(limit)));
    }

    /** The map form of one entry. */
    public Map<String, Object> toPayload(AddressBookEvent e) {
        // The details column is left out of the payload. Null fields stay as keys with null
        // values, in a fixed order.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", e.getId() == null ? null : e.getId().toString());
        m.put("at", e.getCreatedAt() == null ? null : e.getCreatedAt().toInstant().toString());
        m.put("event", e.getEvent());
        m.put("actor", e.getActor());
        m.put("contactId", e.getContactId() == null ? null : e.getContactId().toString());
        m.put("nodeId", e.getRemoteNodeId());
        m.put("nodeName", e.getRemoteNodeName());
        m.put("requestId", e.getRequestId() == null ? null : e.getRequestId().toString());
        return m;
    }

    private int clamp(int limit) {
        // Zero or a negative limit gives the default of 100. Anything above 500 is cut to 500, so
        // 1000 becomes 500.
        if (limit <= 0) return 100;
        return Math.min(limit, MAX_PAGE);
    }

    private String toJson(Map<String, Object> details) {
        // Null or empty details store null. A map that fails to serialize is dropped without
        // logging.
        if (details == null || details.isEmpty()) return null;
        try {
            return json.writeValueAsString(details);
        } catch (Exception e) {
            return null;
        }
    }
}
