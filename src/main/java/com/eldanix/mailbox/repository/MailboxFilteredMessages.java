package com.eldanix.mailbox.repository;

import com.eldanix.mailbox.MailboxMessageFilter;
import com.eldanix.mailbox.model.MailboxFolderRole;
import com.eldanix.mailbox.model.MailboxMessage;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Pagination et comptage des listes de messages filtrées. Les critères du filtre sont évalués
 * en base ; seul le critère sur l'expéditeur ({@link MailboxMessageFilter#from()}) est vérifié
 * en Java sur {@code senderJson}, avant de charger les messages de la page.
 */
@Component
@Profile("server")
public class MailboxFilteredMessages {

    private final EntityManager em;

    public MailboxFilteredMessages(EntityManager em) {
        this.em = em;
    }

    /**
     * Fenêtre SQL immuable : un morceau de condition {@code WHERE} d'un dossier ou d'un état,
     * avec ses paramètres.
     */
    public static final class Where {
        /**
         * The fragment is appended straight after the user and account condition, so it must be
         * empty or start with " and ".
         */
        private final String jpql;
        /**
         * Names are merged into the same map as userId, accountId, fromPattern, since and until. A
         * reused name overwrites the earlier value.
         */
        private final Map<String, Object> params;

        private Where(String jpql, Map<String, Object> params) {
            this.jpql = jpql;
            this.params = params;
        }

        /** INBOX implicite (folderRole null ou INBOX) et hors snooze. */
        public static Where inbox() {
            // A null folderRole counts as inbox. A snoozed message reappears once snoozedUntil is
            // no later than the database clock.
            return new Where(
                    " and (message.folderRole is null"
                            + " or message.folderRole = com.eldanix.mailbox.model.MailboxFolderRole.INBOX)"
                            + " and (message.snoozedUntil is null or message.snoozedUntil <= current_timestamp)",
                    Map.of());
        }

        /** Dossier système donné par son rôle exact, hors snooze. */
        public static Where role(MailboxFolderRole role) {
            return new Where(
                    " and message.folderRole = :folderRole"
                            + " and (message.snoozedUntil is null or message.snoozedUntil <= current_timestamp)",
                    Map.of("folderRole", role));
        }

        /** Dossier personnalisé par son nom exact, hors snooze. */
        public static Where folder(String folderName) {
            return new Where(
                    " and message.folderName = :folderName"
                            + " and (message.snoozedUntil is null or message.snoozedUntil <= current_timestamp)",
                    Map.of("folderName", folderName));
        }

        /** Reports pointant dans le futur, quel que soit le dossier portant leur flag. */
        public static Where snoozed() {
            // This is the exact complement of the snooze test in the folder windows. A message
            // whose snoozedUntil equals the current time shows in its folder, not here.
            return new Where(" and message.snoozedUntil > current_timestamp", Map.of());
        }

        /** Mails marqués à faire, toutes boîtes confondues. */
        public static Where flagged() {
            // Neither the folder nor the snooze state is checked.
            return new Where(" and message.flagged = true", Map.of());
        }

        /**
         * Un ensemble explicite de mails, quel que soit le dossier où ils sont rangés et sans
         * regarder leur report.
         */
        public static Where ids(Collection<UUID> ids) {
            // The snooze state is not checked here.
            return new Where(" and message.id in :ids", Map.of("ids", ids));
        }

        /**
         * Recherche plein texte côté base dans le sujet, l'expéditeur, les destinataires et le
         * corps texte. Sans mots, aucune restriction.
         */
        public static Where search(String words) {
            // Null or blank input adds no condition and no parameter.
            if (words == null || words.isBlank()) return new Where("", Map.of());
            // The columns are lowercased and matched with backslash as the escape character, so
            // the pattern must be lowercase and use backslash escapes to match anything.
            String needle = MailboxMessageFilter.likeContains(words.trim());
            return new Where(
                    " and (lower(coalesce(message.subject, '')) like :needle escape '\\'"
                            + " or lower(coalesce(message.senderJson, '')) like :needle escape '\\'"
                            + " or lower(coalesce(message.recipientsJson, '')) like :needle escape '\\'"
                            + " or lower(coalesce(message.textBody, '')) like :needle escape '\\')",
                    Map.of("needle", needle));
        }
    }

    /**
     * Page de {@link MailboxMessage} pour {@code accountId} dans la {@link Where} donnée, filtrée
     * par {@code filter}, avec offset/limit.
     */
    public List<MailboxMessage> page(UUID userId, UUID accountId, Where w,
                                     MailboxMessageFilter filter, long skip, int max) {
        // The sender filter is applied in Java, so this path reads id and senderJson for every row
        // matching the rest of the filter, not just one page.
        if (filter.from() != null) {
            return pageBySender(userId, accountId, w, filter, skip, max);
        }
        Map<String, Object> p = new LinkedHashMap<>();
        String where = condition(userId, accountId, w, filter, p);
        // Resurfaced snoozed messages sort by the time they came back. Ties fall to id desc, so
        // page boundaries stay stable. senderMatches uses the same order, and the two must stay
        // identical.
        TypedQuery<MailboxMessage> query = em.createQuery(
                "select message from MailboxMessage message"
                        + " where " + where
                        + " order by coalesce(message.snoozeResurfacedAt, message.receivedAt) desc nulls last, message.id desc",
                MailboxMessage.class);
        p.forEach(query::setParameter);
        // setFirstResult takes an int, so larger offsets are clamped to Integer.MAX_VALUE, which
        // yields an empty page.
        query.setFirstResult((int) Math.min(skip, Integer.MAX_VALUE));
        query.setMaxResults(max);
        return query.getResultList();
    }

    /**
     * Nombre total de messages correspondant au filtre dans la Where donnée.
     */
    public long count(UUID userId, UUID accountId, Where w, MailboxMessageFilter filter) {
        // The count comes from the same list pageBySender slices, so the total and the pages
        // agree.
        if (filter.from() != null) {
            return senderMatches(userId, accountId, w, filter).size();
        }
        Map<String, Object> p = new LinkedHashMap<>();
        String where = condition(userId, accountId, w, filter, p);
        TypedQuery<Long> query = em.createQuery(
                "select count(message) from MailboxMessage message where " + where,
                Long.class);
        p.forEach(query::setParameter);
        return query.getSingleResult();
    }

    /**
     * Identifiants, dans l'ordre de la liste, des messages dont l'expéditeur correspond au filtre.
     * Seuls id et senderJson sont lus en base.
     */
    private List<UUID> senderMatches(UUID userId, UUID accountId, Where w, MailboxMessageFilter filter) {
        Map<String, Object> p = new LinkedHashMap<>();
        String where = condition(userId, accountId, w, filter, p);
        TypedQuery<Object[]> query = em.createQuery(
                "select message.id, message.senderJson from MailboxMessage message"
                        + " where " + where
                        + " order by coalesce(message.snoozeResurfacedAt, message.receivedAt) desc nulls last, message.id desc",
                Object[].class);
        p.forEach(query::setParameter);
        List<UUID> ids = new ArrayList<>();
        for (Object[] row : query.getResultList()) {
            // Only rows the Java sender check accepts are kept, in query order.
            if (filter.senderMatches((String) row[1])) {
                ids.add((UUID) row[0]);
            }
        }
        return ids;
    }

    /**
     * Page filtrée par expéditeur : découpe la liste des identifiants retenus, puis charge les
     * entités de la page en conservant cet ordre.
     */
    private List<MailboxMessage> pageBySender(UUID userId, UUID accountId, Where w,
                                              MailboxMessageFilter filter, long skip, int max) {
        List<UUID> ids = senderMatches(userId, accountId, w, filter);
        // An offset past the end gives an empty page instead of a subList error.
        if (skip >= ids.size()) return List.of();
        // The casts are safe because skip is below ids.size(). For example, 25 ids with skip 20
        // and max 10 gives subList(20, 25), a page of 5.
        List<UUID> pageIds = ids.subList((int) skip, (int) Math.min(ids.size(), skip + max));

        // La requête IN() ne préserve pas l'ordre : on retrie selon pageIds.
        Map<UUID, MailboxMessage> byId = new HashMap<>();
        for (MailboxMessage m : em.createQuery(
                        "select message from MailboxMessage message where message.id in :ids",
                        MailboxMessage.class)
                .setParameter("ids", pageIds)
                .getResultList()) {
            byId.put(m.getId(), m);
        }
        // A message deleted between the two queries has no entity and is dropped, so the page can
        // hold fewer than max items.
        return pageIds.stream().map(byId::get).filter(Objects::nonNull).toList();
    }

    /**
     * Construit la condition {@code WHERE} : utilisateur et compte, fenêtre {@link Where}, puis
     * les critères du filtre exprimables en JPQL (non lus, pièces jointes, préfiltre
     * d'expéditeur, bornes de date).
     */
    static String condition(UUID userId, UUID accountId, Where w,
                          MailboxMessageFilter filter, Map<String, Object> p) {
        // Every query is restricted to the user and account first. The filter parts are added
        // after the window.
        StringBuilder where = new StringBuilder(
                "message.userId = :userId and message.accountId = :accountId");
        p.put("userId", userId);
        p.put("accountId", accountId);
        where.append(w.jpql);
        p.putAll(w.params);

        // seen null compte comme non lu.
        if (filter.unread()) where.append(" and (message.seen is null or message.seen = false)");
        // Only the flag stored on the message is checked.
        if (filter.attachments()) where.append(" and message.hasAttachments = true");

        // Préfiltre en base sur senderJson ; quand from() est posé, senderMatches affine en Java.
        if (filter.fromPrefilter() != null) {
            where.append(" and lower(coalesce(message.senderJson, '')) like :fromPattern escape '\\'");
            // fromPrefilter is used as a LIKE pattern against lowercased senderJson, with a
            // backslash escape. It narrows the rows read before the exact Java check.
            p.put("fromPattern", filter.fromPrefilter());
        }
        // since is inclusive and until is exclusive. Ranges from midnight to the next midnight
        // therefore cover one day each, without overlap or double counting.
        if (filter.since() != null) {
            where.append(" and message.receivedAt >= :since");
            p.put("since", Date.from(filter.since()));
        }
        if (filter.until() != null) {
            // Borne supérieure exclusive.
            where.append(" and message.receivedAt < :until");
            p.put("until", Date.from(filter.until()));
        }
        return where.toString();
    }
}
