/*
 * Strips personal data tied to deleted files: signatures and recipients of links on those files
 * are blanked, the links are revoked, and tenders on the files are deleted together with their
 * responses. The listener fires once the deletion has committed, or without a transaction if there
 * is none. It calls erase inside a new transaction when a transaction manager was supplied,
 * otherwise directly, and only logs a runtime failure. erase works through the ids in chunks and
 * issues four statements per chunk in a fixed order.
 */
package com.eldanix.sendlink;

import com.eldanix.service.AttachmentsDeletedEvent;

import java.sql.Timestamp;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Стирание следов ссылок, когда файл удалён.
 *
 * <p>Слушает {@link AttachmentsDeletedEvent} после коммита и работает в своей транзакции ({@code REQUIRES_NEW}):
 * обезличивает подписи и получателей ссылок, отзывает ссылки и удаляет тендеры с откликами по этим файлам.
 * Ошибка стирания только логируется.
 */
public class SendLinkErasure {

    private static final Logger log = LoggerFactory.getLogger(SendLinkErasure.class);

    /** Файлов за один проход. */
    private static final int CHUNK = 200;

    private final JdbcTemplate jdbc;
    /**
     * Null when no transaction manager is given; erase then runs without a wrapping transaction.
     */
    private final TransactionTemplate tx;
    private final Clock clock;

    public SendLinkErasure(JdbcTemplate jdbc, PlatformTransactionManager txManager, Clock clock) {
        this.jdbc = jdbc;
        this.clock = clock;
        if (txManager != null) {
            this.tx = new TransactionTemplate(txManager);
            // REQUIRES_NEW gives the listener its own transaction, because it runs after the
            // deleting transaction has already committed.
            this.tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        } else {
            this.tx = null;
        }
    }

    /** Срабатывает после коммита удаления (или без транзакции, если её нет). */
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onAttachmentsDeleted(AttachmentsDeletedEvent event) {
        // A null event or an empty id set does nothing.
        if (event == null || event.attachmentIds().isEmpty()) {
            return;
        }
        try {
            if (tx == null) {
                erase(event.attachmentIds());
            } else {
                // All chunks run in one transaction, so a failure in any chunk rolls back the
                // earlier ones too.
                tx.executeWithoutResult(s -> erase(event.attachmentIds()));
            }
        } catch (RuntimeException e) {
            // Only the message is logged; the failure does not reach the deleting code and is not
            // retried here.
            log.warn("[SendLink] стирание по удалению файла не прошло: {}", e.getMessage());
        }
    }

    /**
     * @return сколько ссылок затронуло стирание.
     */
    public int erase(Collection<UUID> attachmentIds) {
        // Null ids are skipped, and the remaining ids are bound as strings.
        List<String> ids = new ArrayList<>();
        for (UUID id : attachmentIds) {
            if (id != null) {
                ids.add(id.toString());
            }
        }

        int links = 0;
        // A single timestamp is taken for the whole call, so every chunk writes the same erased_at
        // and revoked_at.
        Timestamp now = Timestamp.from(clock.instant());
        // For example, 450 ids give chunks 0–199, 200–399 and 400–449, with 200, 200 and 50
        // placeholders.
        for (int from = 0; from < ids.size(); from += CHUNK) {
            List<String> chunk = ids.subList(from, Math.min(ids.size(), from + CHUNK));
            // One "?" per id: the ids are bound as parameters, and only the placeholders are
            // joined into the SQL.
            String in = String.join(",", Collections.nCopies(chunk.size(), "?"));
            Object[] args = chunk.toArray();

            // (1) подписи по ссылкам этих файлов обезличиваются.
            Object[] signArgs = new Object[chunk.size() + 1];
            // now goes first because the erased_at placeholder comes before the IN list in the
            // statement.
            signArgs[0] = now;
            System.arraycopy(args, 0, signArgs, 1, chunk.size());
            // erased_at IS NULL skips signatures that were already erased, which keeps their first
            // erasure time.
            jdbc.update("UPDATE send_link_signature SET signer_name = NULL, signer_email = NULL, ip = NULL, "
                            + "user_agent = NULL, document_name = NULL, pdf = NULL, erased_at = ? "
                            + "WHERE erased_at IS NULL AND link_id IN (SELECT id FROM send_link WHERE attachment_id IN ("
                            + in + "))", signArgs);

            // (2) получатель обнуляется, ссылка отзывается.
            Object[] linkArgs = new Object[chunk.size() + 1];
            linkArgs[0] = now;
            System.arraycopy(args, 0, linkArgs, 1, chunk.size());
            // COALESCE keeps an earlier revoke time. The count includes links that were already
            // revoked, because every link on the file matches.
            links += jdbc.update("UPDATE send_link SET recipient_email = NULL, recipient_name = NULL, "
                            + "recipient_organization = NULL, revoked_at = COALESCE(revoked_at, ?) "
                            + "WHERE attachment_id IN (" + in + ")", linkArgs);

            // (3) тендеры и отклики по этим файлам удаляются.
            jdbc.update("DELETE FROM tender_response WHERE tender_id IN "
                    + "(SELECT id FROM tender WHERE attachment_id IN (" + in + "))", args);
            jdbc.update("DELETE FROM tender WHERE attachment_id IN (" + in + ")", args);
        }
        // The total number of link rows matched, summed over all chunks.
        return links;
    }
}
