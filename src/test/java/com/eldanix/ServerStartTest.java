/*
 * Relies on ServerJobTest to start the server and supply call(), and on the autowired JdbcTemplate
 * to look into the database the server built.
 */
package com.eldanix;

import static org.assertj.core.api.Assertions.assertThat;

import com.eldanix.support.ServerJobTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/** The server program starts on an empty PostgreSQL database, builds its schema and answers over HTTP. */
class ServerStartTest extends ServerJobTest {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void answersOverHttpWithSchemaBuilt() throws Exception {
        var health = call("GET", "/health", null, null);
        assertThat(health.statusCode()).isEqualTo(200);
        // The mode comes back as a JSON string, so the body includes the quotes.
        assertThat(call("GET", "/v1/mode", null, null).body()).isEqualTo("\"SERVER\"");
        // Counts only tables in the connection's current schema named users or magic_link; 2 means
        // both exist.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema()"
                + " AND table_name IN ('users', 'magic_link')",
                Integer.class)).isEqualTo(2);
    }
}
