package com.eldanix.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * The keyset page of a folder's interleaved contents — folders and attachments merged with {@code UNION ALL} and
 * ordered by kind, the chosen sort column and the lowercased id.
 *
 * <p>It selects only the kind and id of each merged row, so the caller can re-fetch those rows as entities.
 */
@Component
public class FolderContentsKeyset {

  /** User-facing orderings; each maps to a fixed sort column, so no client input reaches the sort SQL. */
  public enum SortKey { TITLE, CREATED_AT, UPDATED_AT }

  private final JdbcTemplate jdbc;

  /**
   * One merged item — the kind ({@code true} = folder) paired with its id, so the caller re-fetches each row as the
   * right entity (a folder id and an attachment id can be equal, so the id alone doesn't discriminate).
   */
  public record Row(boolean folder, UUID id) {}

  /**
   * Where a merged row falls in the current order — the source of the next {@link #page}'s keyset {@code after}.
   *
   * @param kind the row's [0=folder, 1=file] grouping class
   * @param textKey the lowercased sort text for the TITLE key, else {@code null}
   * @param dateKey the sort timestamp for the CREATED_AT / UPDATED_AT key, else {@code null}
   * @param id the row id (the tiebreak)
   */
  public record Anchor(int kind, String textKey, Date dateKey, String id) {}

  public FolderContentsKeyset(final JdbcTemplate jdbcTemplate) {
    this.jdbc = jdbcTemplate;
  }

  /**
   * The page of merged contents strictly after {@code after} (or the first page when {@code null}).
   *
   * @param after the last row of the prior page (keyset), or {@code null} for the first page
   * @return at most {@code limit} rows, in order
   */
  public List<Row> page(final UUID parentId, final SortKey key, final boolean ascending, final boolean activeOnly,
                        final String nameQuery, final boolean includeFolders, final boolean includeFiles,
                        final Anchor after, final int limit) {
    // A null owner means no owner filter on either branch.
    return page(parentId, key, ascending, activeOnly, nameQuery, includeFolders, includeFiles, after, limit, null);
  }

  /**
   * As {@link #page(UUID, SortKey, boolean, boolean, String, boolean, boolean, Anchor, int)}; when {@code ownerId}
   * is non-null, each branch is filtered to that owner.
   */
  public List<Row> page(final UUID parentId, final SortKey key, final boolean ascending, final boolean activeOnly,
                        final String nameQuery, final boolean includeFolders, final boolean includeFiles,
                        final Anchor after, final int limit, final UUID ownerId) {
    // Returns an empty page without querying when there is no parent, no kind is requested, or
    // limit is zero or negative.
    if (parentId == null || (!includeFolders && !includeFiles) || limit <= 0) {
      return List.of();
    }
    // Every ? appended below gets its value added here in the same order. SQL text and args must
    // stay in step.
    List<Object> args = new ArrayList<>();
    // Both branches sit inside derived table t, so the keyset WHERE and ORDER BY apply to the
    // merged rows.
    StringBuilder sql = new StringBuilder("SELECT kind, id FROM (");
    boolean unioned = false;
    if (includeFolders) {
      // Ids are cast to text so both branches share one column type for the LOWER(id) tiebreak.
      // Kind 0 marks folders.
      sql.append("SELECT 0 AS kind, CAST(f.id AS text) AS id,"
          + " LOWER(f.name) AS sort_text, f.createdat AS created_at, f.updatedat AS updated_at"
          + " FROM folders f WHERE f.parentid = ?");
      args.add(parentId.toString());
      if (activeOnly) {
        sql.append(" AND f.is_deleted = false");
      }
      if (ownerId != null) {
        sql.append(" AND f.created_by = ?");
        args.add(ownerId.toString());
      }
      appendSearch(sql, args, "f.name", nameQuery);
      unioned = true;
    }
    if (includeFiles) {
      // UNION ALL is only needed when both kinds are present. Rows never merge across kinds, since
      // kind differs.
      if (unioned) {
        sql.append(" UNION ALL ");
      }
      sql.append("SELECT 1 AS kind, CAST(a.id AS text) AS id,"
          + " LOWER(a.originalfilename) AS sort_text, a.createdat AS created_at, a.updatedat AS updated_at"
          + " FROM attachments a WHERE a.parentid = ? AND a.parenttype = 'FOLDER'");
      args.add(parentId.toString());
      if (activeOnly) {
        sql.append(" AND a.is_deleted = false");
      }
      if (ownerId != null) {
        sql.append(" AND a.ownerid = ?");
        args.add(ownerId.toString());
      }
      appendSearch(sql, args, "a.originalfilename", nameQuery);
    }
    sql.append(") t");

    // The column name is spliced into the SQL, so it must come only from the fixed switch in
    // sortColumn.
    String sort = sortColumn(key);
    // The keyset WHERE goes before ORDER BY and LIMIT, and its predicate mirrors the ordering
    // below.
    appendKeyset(sql, args, sort, ascending, after);
    // Kind and id are always ascending, whatever the direction. PostgreSQL's defaults (ASC NULLS
    // LAST, DESC NULLS FIRST) are what appendKeyset assumes.
    sql.append(" ORDER BY kind ASC, ").append(sort).append(ascending ? " ASC" : " DESC").append(", LOWER(id) ASC")
        .append(" LIMIT ?");
    // LIMIT's value is bound last, matching its position at the end of the SQL.
    args.add(limit);

    return jdbc.query(sql.toString(),
        (RowMapper<Row>) (rs, i) -> new Row(rs.getInt("kind") == 0, UUID.fromString(rs.getString("id"))), args.toArray());
  }

  /** The sort column, derived from the bounded {@link SortKey} — never from user input. */
  private static String sortColumn(final SortKey key) {
    // An exhaustive switch: adding a SortKey without a case fails to compile. A null key throws
    // NullPointerException.
    return switch (key) {
      case TITLE -> "sort_text";
      case CREATED_AT -> "created_at";
      case UPDATED_AT -> "updated_at";
    };
  }

  /** {@code AND LOWER(column) LIKE ?} when {@code query} is non-blank; no-op otherwise. */
  private static void appendSearch(final StringBuilder sql, final List<Object> args, final String column,
                                   final String query) {
    // A null or blank query adds no filter.
    if (query == null || query.isBlank()) {
      return;
    }
    // The Java literal '\\' yields a single backslash escape character in SQL, the same one
    // escapeLike inserts.
    sql.append(" AND LOWER(").append(column).append(") LIKE ? ESCAPE '\\'");
    // Trimmed and lowercased with the root locale to match LOWER(column). For example, "50%_off"
    // binds as "%50\%\_off%".
    args.add("%" + escapeLike(query.trim().toLowerCase(Locale.ROOT)) + "%");
  }

  /** Escapes {@code %}, {@code _}, and the escape char ({@code \}) so user text is matched literally. */
  private static String escapeLike(final String value) {
    StringBuilder sb = new StringBuilder(value.length() + 4);
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      // The backslash is escaped as well, so a literal backslash in user text isn't read as an
      // escape.
      if (ch == '%' || ch == '_' || ch == '\\') {
        sb.append('\\');
      }
      sb.append(ch);
    }
    return sb.toString();
  }

  /** Appends the strictly-after-{@code after} predicate for the requested sort order (no-op when null). */
  private static void appendKeyset(final StringBuilder sql, final List<Object> args,
      final String sort, final boolean ascending, final Anchor after) {
    // No anchor means the first page, with no WHERE clause.
    if (after == null) {
      return;
    }
    // TITLE anchors carry textKey and date sorts carry dateKey. Both null means the anchor row's
    // sort value was NULL.
    Object keyValue = after.textKey() != null ? after.textKey() : after.dateKey();
    // A later kind group always follows, because kind sorts ascending. Within the same kind, the
    // sort key and id decide.
    sql.append(" WHERE (kind > ? OR (kind = ? AND (");
    args.add(after.kind());
    // kind is bound twice, once for each placeholder above.
    args.add(after.kind());

    if (keyValue == null) {
      // Cursor row has a NULL primary key. NULLs are the LAST block in ascending order (after every non-NULL value)
      // and the FIRST block in descending order, with lowercased-id breaking ties within each block.
      if (ascending) {
        // Nothing non-NULL follows the NULL block when ascending, so only larger ids inside that
        // block qualify.
        sql.append(sort).append(" IS NULL AND LOWER(id) > LOWER(?)");
        args.add(after.id());
      } else {
        // Descending: every non-NULL row follows the NULL block, plus the rest of that block by
        // id.
        sql.append(sort).append(" IS NOT NULL OR (").append(sort)
            .append(" IS NULL AND LOWER(id) > LOWER(?))");
        args.add(after.id());
      }
    } else {
      if (ascending) {
        // After a non-NULL key: the larger non-NULL keys, the NULL block (after all non-NULL), then the id tiebreak.
        sql.append(sort).append(" > ? OR ").append(sort)
            .append(" IS NULL OR (").append(sort).append(" = ? AND LOWER(id) > LOWER(?))");
      } else {
        // After a non-NULL key: the smaller non-NULL keys, or an equal key with a larger id (the NULL block never
        // qualifies — it sorts before every non-NULL key under DESC NULLS FIRST).
        sql.append(sort).append(" < ? OR (").append(sort).append(" = ? AND LOWER(id) > LOWER(?))");
      }
      // Three values for the three ? in either branch: the key for the comparison, the key for the
      // equality, then the id.
      args.add(keyValue);
      args.add(keyValue);
      args.add(after.id());
    }
    // Closes the inner group, the kind-equality group and the outer WHERE parenthesis.
    sql.append(")))");
  }
}
