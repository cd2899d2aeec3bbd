package com.eldanix.metrics.db;

import java.util.Locale;

/**
 * Kind of SQL statement, from its first keyword; used as a metric tag.
 */
public enum DbSqlKind {
    SELECT, INSERT, UPDATE, DELETE, OTHER;

    public String label() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isWrite() {
        return this == INSERT || this == UPDATE || this == DELETE;
    }

    /** A leading WITH (common table expression) counts as a select. */
    public static DbSqlKind fromSql(String sql) {
        if (sql == null) return OTHER;
        String s = sql.stripLeading().toLowerCase(Locale.ROOT);
        while (s.startsWith("/*")) {
            int end = s.indexOf("*/");
            if (end < 0) return OTHER;
            s = s.substring(end + 2).stripLeading();
        }
        if (s.startsWith("select") || s.startsWith("with")) return SELECT;
        if (s.startsWith("insert")) return INSERT;
        if (s.startsWith("update")) return UPDATE;
        if (s.startsWith("delete")) return DELETE;
        return OTHER;
    }
}
