/*
 * Records a per-user, per-item view aggregate (first and last view time, item type, tenant, view
 * count), using one native upsert statement where the database supports it. On the first call it
 * reads the database product name from the JDBC connection metadata and caches it as a flavor.
 * PostgreSQL gets an ON CONFLICT statement with UUIDs bound as typed objects, and MySQL gets ON
 * DUPLICATE KEY with UUIDs bound as strings. Any other database goes through fallbackIncrement,
 * which tries a repository increment, inserts a new row when nothing was updated, and on a
 * unique-key collision increments once more.
 */
package com.eldanix.audit;

import com.eldanix.model.ParentType;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AuditAggregateUpsertDao {

    /**
     * On conflict the count goes up by one and lastviewed and itemtype take the incoming values.
     * firstviewed keeps its first-written value, and an existing tenantid is kept: the incoming
     * tenant fills it only when it is null.
     */
    private static final String UPSERT_PG =
            "INSERT INTO user_item_view (itemid, userid, firstviewed, itemtype, lastviewed, tenantid, viewcount)\n" +
                    "VALUES (CAST(? AS uuid), CAST(? AS uuid), ?, ?, ?, CAST(? AS uuid), 1)\n" +
                    "ON CONFLICT (itemid, userid) DO UPDATE\n" +
                    "   SET lastviewed = EXCLUDED.lastviewed,\n" +
                    "       viewcount = user_item_view.viewcount + 1,\n" +
                    "       itemtype = EXCLUDED.itemtype,\n" +
                    "       tenantid = COALESCE(user_item_view.tenantid, EXCLUDED.tenantid)\n";
    /**
     * Same column rules as the PostgreSQL statement. ON DUPLICATE KEY fires on a collision with
     * any primary or unique key of the table, and ids are bound here as plain parameters rather
     * than cast to uuid.
     */
    private static final String UPSERT_MYSQL =
            "INSERT INTO user_item_view (itemid, userid, firstviewed, itemtype, lastviewed, tenantid, viewcount)\n" +
                    "VALUES (?, ?, ?, ?, ?, ?, 1)\n" +
                    "ON DUPLICATE KEY UPDATE\n" +
                    "   lastviewed = VALUES(lastviewed),\n" +
                    "   viewcount = viewcount + 1,\n" +
                    "   itemtype = VALUES(itemtype),\n" +
                    "   tenantid = IFNULL(tenantid, VALUES(tenantid))\n";
    private final JdbcTemplate jdbcTemplate;
    private final UserItemViewRepo userItemViewRepo;
    private final AuditAggregateInsertTxService aggregateInsertTxService;

    /**
     * Written once, under the lock in resolveDbFlavor. It is volatile so that later readers on
     * other threads see it without taking the lock.
     */
    private volatile DbFlavor dbFlavor;

    public AuditAggregateUpsertDao(JdbcTemplate jdbcTemplate,
                                   UserItemViewRepo userItemViewRepo,
                                   AuditAggregateInsertTxService aggregateInsertTxService) {
        this.jdbcTemplate = jdbcTemplate;
        this.userItemViewRepo = userItemViewRepo;
        this.aggregateInsertTxService = aggregateInsertTxService;
    }

    /**
     * Both statements take their parameters in the same order: item, user, first-viewed time, type
     * code, last-viewed time, tenant. Both timestamps come from the same now, so a newly inserted
     * row starts with first equal to last.
     */
    public void upsertAggregate(UUID itemId, UUID userId, ParentType itemType, UUID tenantId, Instant now) {
        DbFlavor flavor = resolveDbFlavor();
        String sql = upsertSql(flavor);

        if (sql == null) {
            fallbackIncrement(itemId, userId, itemType, tenantId, now);
            return;
        }

        Timestamp ts = Timestamp.from(now);
        short itemTypeCode = toItemTypeCode(itemType);

        // A statement creator is used here so that each UUID can be bound with Types.OTHER,
        // including typed nulls for an absent user or tenant.
        if (flavor == DbFlavor.POSTGRES) {
            jdbcTemplate.update(con -> {
                PreparedStatement ps = con.prepareStatement(sql);
                setPgUuid(ps, 1, itemId);
                setPgUuid(ps, 2, userId);
                ps.setTimestamp(3, ts);
                ps.setShort(4, itemTypeCode);
                ps.setTimestamp(5, ts);
                setPgUuid(ps, 6, tenantId);
                return ps;
            });
            return;
        }

        Object itemIdParam = toIdParam(itemId, flavor);
        Object userIdParam = toIdParam(userId, flavor);
        Object tenantIdParam = toIdParam(tenantId, flavor);

        jdbcTemplate.update(sql, itemIdParam, userIdParam, ts, itemTypeCode, ts, tenantIdParam);
    }

    /**
     * A null type is stored as NONE's code. The value must fit the SMALLINT column: a value of
     * 40000, for example, throws IllegalArgumentException before any SQL is sent.
     */
    private short toItemTypeCode(ParentType itemType) {
        ParentType safe = itemType == null ? ParentType.NONE : itemType;
        int value = safe.getValue();
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new IllegalArgumentException("ParentType value out of SMALLINT range: " + value);
        }
        return (short) value;
    }

    /**
     * A null is bound as a NULL of Types.OTHER rather than left untyped, so it matches the
     * uuid-typed placeholder.
     */
    private void setPgUuid(PreparedStatement ps, int index, UUID value) throws SQLException {
        if (value == null) {
            ps.setNull(index, Types.OTHER);
            return;
        }
        ps.setObject(index, value, Types.OTHER);
    }

    /**
     * Public because AuditAsyncWriter also calls it after a failed upsert. It returns as soon as
     * the increment reports at least one updated row; otherwise it builds a fresh row with count 1
     * and first and last set to now.
     */
    public void fallbackIncrement(UUID itemId, UUID userId, ParentType itemType, UUID tenantId, Instant now) {
        int updated = userItemViewRepo.increment(itemId, userId, now);
        if (updated > 0) return;

        try {
            UserItemView.PK pk = new UserItemView.PK(itemId, userId);
            UserItemView row = UserItemView.builder()
                    .id(pk)
                    .itemType(itemType)
                    .tenantId(tenantId)
                    .firstViewed(now)
                    .lastViewed(now)
                    .viewCount(1)
                    .build();

            // The insert is delegated to the injected insert service, not made through the view
            // repository.
            aggregateInsertTxService.insertNew(row);

        } catch (DataIntegrityViolationException ignoredRace) {
            // Another writer inserted concurrently; increment should now succeed.
            userItemViewRepo.increment(itemId, userId, now);
        }
    }

    private String upsertSql(DbFlavor flavor) {
        if (flavor == DbFlavor.POSTGRES) return UPSERT_PG;
        if (flavor == DbFlavor.MYSQL) return UPSERT_MYSQL;
        return null;
    }

    /**
     * A null stays null. PostgreSQL keeps the UUID object; every other flavor gets the canonical
     * 36-character string form.
     */
    private Object toIdParam(UUID value, DbFlavor flavor) {
        if (value == null) return null;
        if (flavor == DbFlavor.POSTGRES) return value;
        return value.toString();
    }

    /**
     * Double-checked locking: the fast path reads the volatile field once, and the re-check inside
     * the lock stops a second metadata query. If the metadata call throws, the field stays null
     * and the next call tries again.
     */
    private DbFlavor resolveDbFlavor() {
        DbFlavor cached = dbFlavor;
        if (cached != null) return cached;

        synchronized (this) {
            if (dbFlavor != null) return dbFlavor;
            String productName = jdbcTemplate.execute((org.springframework.jdbc.core.ConnectionCallback<String>)
                    conn -> conn.getMetaData().getDatabaseProductName());

            // The match ignores case, so "PostgreSQL" becomes "postgresql" and contains
            // "postgres". A null product name becomes empty, matches neither name and yields
            // OTHER.
            String normalized = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
            if (normalized.contains("postgres")) {
                dbFlavor = DbFlavor.POSTGRES;
            } else if (normalized.contains("mysql")) {
                dbFlavor = DbFlavor.MYSQL;
            } else {
                dbFlavor = DbFlavor.OTHER;
            }
            return dbFlavor;
        }
    }

    /**
     * OTHER makes upsertSql return null, which sends every call to fallbackIncrement.
     */
    private enum DbFlavor {
        POSTGRES,
        MYSQL,
        OTHER
    }
}
