package com.eldanix.network.knowledge;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class KnowledgeJournal {

    private static final Logger log = LoggerFactory.getLogger(KnowledgeJournal.class);

    private final KnowledgeEventRepository repository;
    private final ObjectMapper json;

    public KnowledgeJournal(KnowledgeEventRepository repository, ObjectMapper json) {
        this.repository = repository;
        this.json = json;
    }

    /** Записать событие в запущенную транзакцию вызывающего. Best-effort: ошибка журнала не валит основной поток. */
    public void record(KnowledgeEvent.Event event, String actor, String snapshotId,
                       String publisherNodeId, String reason, Map<String, Object> details) {
        // createdAt is this server's clock at recording time, not the time of the event itself.
        KnowledgeEvent row = KnowledgeEvent.builder()
                .id(UUID.randomUUID())
                .event(event.name())
                .actor(actor)
                .snapshotId(snapshotId)
                .publisherNodeId(publisherNodeId)
                .reason(trim(reason))
                .details(toJson(details))
                .createdAt(new Date())
                .build();
        // Only a RuntimeException from save is caught. Inside the caller's transaction the insert
        // may be flushed later, at commit, outside this try.
        try {
            repository.save(row);
        } catch (RuntimeException e) {
            log.warn("network: could not write knowledge journal entry {}: {}", event, e.toString());
        }
    }

    /**
     * Записать событие в собственной транзакции ({@code REQUIRES_NEW}), чтобы
     * запись в журнале пережила откат транзакции вызывающего. Best-effort —
     * исключения сохранения глотает метод {@code record}.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordIndependently(KnowledgeEvent.Event event, String actor, String snapshotId,
                                    String publisherNodeId, String reason, Map<String, Object> details) {
        // REQUIRES_NEW applies only through the Spring proxy. A call to this method from inside
        // this class runs in the caller's transaction.
        record(event, actor, snapshotId, publisherNodeId, reason, details);
        // Flush here so that an insert failure is caught now rather than thrown at commit.
        TransactionStatus status;
        try {
            status = TransactionAspectSupport.currentTransactionStatus();
        } catch (NoTransactionException e) {
            return;
        }
        try {
            status.flush();
        } catch (RuntimeException e) {
            log.warn("network: could not write knowledge journal entry {}: {}", event, e.toString());
            status.setRollbackOnly();
        }
        // A save rejected inside record leaves this transaction marked for rollback; marking it
        // here as well makes the commit roll back quietly instead of throwing to the caller.
        if (status.isRollbackOnly()) {
            status.setRollbackOnly();
        }
    }

    /**
     * Trims whitespace, then keeps the first 500 characters to fit the reason column. A
     * 600-character reason keeps 500, and a whitespace-only reason becomes "".
     */
    private static String trim(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.length() <= 500 ? t : t.substring(0, 500);
    }

    /**
     * Null, empty and unserialisable maps all store null. A null details column does not mean none
     * were passed.
     */
    private String toJson(Map<String, Object> details) {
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
