/*
 * Exercises the operator's user directory under /data/auth/admin/api/users. One test finds a new
 * user by name, reads the details, and blocks, unblocks, confirms and renames them. It then reads
 * the related consents, support reports with their download bundle, and audit events. The other
 * tests check the refusals (no token, user token, uneditable field), a directory sync with nothing
 * connected, and a listing over 400 rows inserted through JDBC.
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class AdminUsersSupportJobTest extends AdminJobs {

    private static final String USERS = "/data/auth/admin/api/users";

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Searches by name and insists on exactly one hit, so callers must pass a name no other user
     * has.
     */
    private String findUser(String op, String name) throws Exception {
        JsonNode list = json(call("GET", USERS + "?query=" + URLEncoder.encode(name, StandardCharsets.UTF_8), op, null));
        assertEquals(1, list.path("users").size(), list.toString());
        return list.path("users").get(0).path("id").asText();
    }

    @Test
    void operatorLooksUpBlocksAndHelpsAPerson() throws Exception {
        // The nanoTime suffix keeps the name unique across tests and reruns on the same database.
        String name = "Dana" + System.nanoTime();
        String user = signUp(name);
        HttpResponse<String> filed = call("POST", "/v1/support/reports", user,
                Map.of("category", "bug", "severity", "high", "message", "Export stops at 99%"));
        assertEquals(201, filed.statusCode(), filed.body());
        String reportId = json(filed).path("id").asText();

        String op = operator();
        String id = findUser(op, name);
        HttpResponse<String> detail = call("GET", USERS + "/" + id, op, null);
        assertEquals(200, detail.statusCode(), detail.body());
        // A fresh sign-up has not confirmed its email.
        assertEquals("unconfirmed", json(detail).path("status").asText());
        // The sign-up above left at least one session.
        assertTrue(json(detail).path("sessions").size() >= 1, detail.body());

        assertEquals(200, call("POST", USERS + "/" + id + "/block", op, null).statusCode());
        // Blocking cuts off the user's existing token at once: their own report list answers 401.
        assertEquals(401, call("GET", "/v1/support/reports/mine", user, null).statusCode());
        assertEquals("blocked", json(call("GET", USERS + "/" + id, op, null)).path("status").asText());
        // Unblock, confirm-email and rename follow; the rename is proven by searching for the new
        // name.
        assertEquals(200, call("POST", USERS + "/" + id + "/unblock", op, null).statusCode());
        assertEquals(200, call("POST", USERS + "/" + id + "/confirm-email", op, null).statusCode());
        assertEquals(200, call("POST", USERS + "/" + id, op, Map.of("name", name + "x")).statusCode());
        // The query is left unencoded because the name holds only letters and digits.
        assertEquals(1, json(call("GET", USERS + "?query=" + name + "x", op, null)).path("users").size());

        HttpResponse<String> consents = call("GET", "/data/auth/admin/api/user-consents/" + id, op, null);
        assertEquals(200, consents.statusCode(), consents.body());
        // At least one consent record exists for the new user.
        assertTrue(json(consents).path("count").asInt() >= 1, consents.body());

        assertTrue(call("GET", "/data/auth/admin/api/support/reports", op, null).body().contains(reportId));
        HttpResponse<byte[]> bundle = download("/data/auth/admin/api/support/reports/" + reportId + "/bundle", op);
        assertEquals(200, bundle.statusCode());
        // A body starting with the bytes P and K carries the ZIP signature, so the bundle is a ZIP
        // archive.
        assertEquals('P', bundle.body()[0]);
        assertEquals('K', bundle.body()[1]);

        HttpResponse<String> events = call("GET", USERS + "/audit/events?userId=" + id, op, null);
        assertEquals(200, events.statusCode(), events.body());
        assertTrue(json(events).path("events").size() >= 1, events.body());
    }

    @Test
    void directoryRefusesStrangersUnknownPeopleAndLockedFields() throws Exception {
        String user = signUp("Nosy");
        // The summary route refuses an anonymous caller, and the list refuses an ordinary user's
        // token.
        HttpResponse<String> anonymous = call("GET", USERS + "/summary", null, null);
        assertEquals(401, anonymous.statusCode(), anonymous.body());
        assertEquals(401, call("GET", USERS, user, null).statusCode());

        String op = operator();
        assertEquals(404, call("GET", USERS + "/00000000-0000-0000-0000-000000000000", op, null).statusCode());
        // The id is read from the token's subject by AdminJobs.userId.
        String id = userId(user);
        // Email is not among the fields the operator may change, unlike name in the test above.
        HttpResponse<String> email = call("POST", USERS + "/" + id, op, Map.of("email", "other@example.com"));
        assertEquals(400, email.statusCode(), email.body());
        assertEquals("ERR_FIELD_NOT_EDITABLE", json(email).path("code").asText());

        // no directory is connected in the tests: a sync that sees no accounts closes none
        assertEquals(401, call("POST", "/api/admin/directory/sync", user, null).statusCode());
        JsonNode sync = json(call("POST", "/api/admin/directory/sync", op, null)).path("result");
        assertEquals(0, sync.path("seen").asInt(), sync.toString());
        assertEquals(0, sync.path("disabled").asInt(), sync.toString());
        assertEquals(1, sync.path("warnings").size(), sync.toString());
    }

    @Test
    void directoryListsALargerNode() throws Exception {
        // the list reads each user's groups one by one: 400 users are past the default query budget
        String tag = "bulk" + System.nanoTime();
        // Inserted straight with SQL, bypassing sign-up. PostgreSQL's generate_series makes 400
        // rows whose email is the tag followed by 1 to 400 at example.com and whose name is the
        // tag, so the search by tag matches exactly these rows.
        jdbc.update("insert into users (id, confirmed, darkmode, profileprivate, twofactorenabled, access_disabled_at, deleted_at,"
                + " email, name, createdat) select gen_random_uuid()::text, false, false, false, false, 'epoch', 'epoch',"
                + " ? || g || '@example.com', ?, now() from generate_series(1, 400) g", tag, tag);
        try {
            HttpResponse<String> list = call("GET", USERS + "?query=" + tag, operator(), null);
            assertEquals(200, list.statusCode(), list.body());
            // A 200 with total 400 means the listing completed for all of them.
            assertEquals(400, json(list).path("total").asInt(), list.body());
        } finally {
            // Deleted by the shared name even when the assertions fail, so later runs see none of
            // these rows.
            jdbc.update("delete from users where name = ?", tag);
        }
    }
}
