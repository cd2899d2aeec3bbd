package com.eldanix.service;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class TreeWriteLock {

    private static final Logger log = LoggerFactory.getLogger(TreeWriteLock.class);

    private final JdbcTemplate jdbcTemplate;

    /**
     * Имя СУБД в нижнем регистре, определённое при создании; пустая строка, если определить
     * не удалось.
     */
    private final String dbProduct;

    /**
     * The product is looked up once. The connection is only borrowed for the metadata and closed
     * at once.
     */
    public TreeWriteLock(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
        this.dbProduct = resolveDbProduct(jdbcTemplate);
    }

    private static String resolveDbProduct(final JdbcTemplate jdbcTemplate) {
        try (Connection connection = jdbcTemplate.getDataSource().getConnection()) {
            var name = connection.getMetaData().getDatabaseProductName();
            return name == null ? "" : name.toLowerCase(Locale.ROOT);
        } catch (Exception failed) {
            log.warn("Не удалось определить СУБД: перестройки дерева пойдут без блокировки. На "
                    + "PostgreSQL это значит, что встречные переносы снова смогут замкнуть "
                    + "дерево — проверьте подключение к базе.", failed);
            return "";
        }
    }

    /**
     * Есть ли у СУБД рекомендательные блокировки ({@code pg_advisory_xact_lock}); они есть только
     * у PostgreSQL.
     */
    private boolean supportsAdvisoryLocks() {
        // Matches a substring of the lower-cased product name, e.g. "postgresql".
        if (dbProduct.contains("postgres")) {
            return true;
        }
        // SQLite пропускаем молча, о прочих СУБД предупреждаем один раз.
        if (!dbProduct.contains("sqlite") && !warnedAboutUnknownDb) {
            warnedAboutUnknownDb = true;
            log.warn("СУБД «{}» не поддерживает рекомендательные блокировки: перестройки"
                            + " дерева идут без очереди. Одновременные переносы на такой базе"
                            + " не защищены от замыкания дерева.",
                    dbProduct.isBlank() ? "неизвестна" : dbProduct);
        }
        return false;
    }

    /**
     * volatile so a warning flagged by one thread is seen by the others.
     */
    private volatile boolean warnedAboutUnknownDb;

    /**
     * Блокирует деревья указанных корней до конца текущей транзакции. Ключи сортируются перед
     * захватом, поэтому одновременные переносы A->B и B->A не образуют циклического ожидания.
     */
    public void lockTrees(final UUID... scopeIds) {
        // Without advisory lock support, or with no ids, nothing is locked.
        if (!supportsAdvisoryLocks() || scopeIds == null) {
            return;
        }
        List<Long> keys = new ArrayList<>(scopeIds.length);
        for (final var scopeId : scopeIds) {
            // Null ids are skipped. Different roots that fold to one key are locked only once.
            if (scopeId == null) {
                continue;
            }
            long key = lockKey(scopeId);
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        // Ascending order means every transaction takes shared keys in the same order.
        keys.sort(Long::compareTo);
        for (final var key : keys) {
            // The lock is transaction-scoped: it is held until the surrounding transaction commits
            // or rolls back.
            jdbcTemplate.queryForObject("select pg_advisory_xact_lock(?)", Object.class, key);
        }
    }

    /**
     * Сворачивает 128-битный идентификатор корня в один 64-битный ключ блокировки; совпадения
     * ключей у разных корней возможны.
     */
    private static long lockKey(final UUID scopeId) {
        // Roots whose high and low halves XOR to the same value share a lock and queue behind each
        // other.
        return scopeId.getMostSignificantBits() ^ scopeId.getLeastSignificantBits();
    }
}
