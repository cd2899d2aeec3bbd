/*
 * Exercises support reports with an attached desktop log archive, per-item audit trails and their
 * workspace verification, anonymous abuse reports, a rate-limited audit bundle download and the
 * asynchronous workspace archive audit with CSV and XLSX output. Background work is awaited by
 * polling with short sleeps and a bounded number of tries, and the assertion after each loop
 * prints the last response if the state never arrives. Access checks use a second signed-up user,
 * and ZIP bodies are inspected only by their entry names.
 */
package com.eldanix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

/**
 * Each test creates its own users, so the tests do not depend on one another's order.
 */
class SupportAuditJobTest extends AdminJobs {

    /**
     * Creates a page directly under the workspace, with the workspace id as parentId and
     * parentType 1, requires 201 and returns the new page id.
     */
    private String page(String token, String ws) throws Exception {
        HttpResponse<String> r = call("POST", "/v1/pages/ui", token, Map.of("title", "Minutes", "content", "agreed",
                "plainText", "agreed", "workspaceId", ws, "parentId", ws, "parentType", 1));
        assertEquals(201, r.statusCode(), r.body());
        return json(r).path("id").asText();
    }

    /**
     * Reads the in-memory ZIP in entry order and returns only the names; the XLSX report is
     * checked with it too, since that format is itself a ZIP.
     */
    private static List<String> entries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // The assignment inside the condition advances the stream, and the loop ends when
            // getNextEntry returns null.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    void userReportsAProblemAndAuditsTheirWorkspace() throws Exception {
        String owner = signUp("Auditor");
        HttpResponse<String> filed = call("POST", "/v1/support/reports", owner,
                Map.of("category", "bug", "message", "Sync never finishes", "appVersion", "2.1"));
        assertEquals(201, filed.statusCode(), filed.body());
        String report = json(filed).path("id").asText();
        assertTrue(call("GET", "/v1/support/reports/mine", owner, null).body().contains(report));
        ByteArrayOutputStream desktop = new ByteArrayOutputStream();
        // Closing the ZipOutputStream in try-with-resources writes the archive's central
        // directory; reading desktop.toByteArray() before that would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(desktop)) {
            zip.putNextEntry(new ZipEntry("app.log"));
            zip.write("sync stalled".getBytes(StandardCharsets.UTF_8));
        }
        HttpResponse<String> attached = multipart("/v1/support/reports/" + report + "/bundle", owner, "logs.zip",
                desktop.toByteArray(), Map.of());
        assertEquals(200, attached.statusCode(), attached.body());
        assertTrue(json(attached).path("desktopBundleAttached").asBoolean());
        // The downloaded bundle merges both sides: the uploaded log reappears under desktop/ next
        // to the server's own report/support_bundle.json.
        List<String> merged = entries(download("/v1/support/reports/" + report + "/bundle", owner).body());
        assertTrue(merged.contains("desktop/app.log") && merged.contains("report/support_bundle.json"), merged.toString());

        String ws = workspace(owner, "Audited");
        String page = page(owner, ws);
        assertEquals(200, call("GET", "/v1/pages/" + page, owner, null).statusCode());
        String actions = "";
        // Audit entries appear asynchronously, so this polls up to 50 times at 100 ms, about five
        // seconds, until both the CREATE from page() and the VIEW from the GET above are listed.
        for (int i = 0; i < 50 && !(actions.contains("CREATE") && actions.contains("VIEW")); i++) {
            Thread.sleep(100);
            actions = call("GET", "/v1/audit/items/page/" + page, owner, null).body();
        }
        assertTrue(actions.contains("CREATE") && actions.contains("VIEW"), actions);
        // The single GET above must count as exactly one view.
        assertEquals(1, json(call("GET", "/v1/audit/items/page/" + page + "/views", owner, null)).path("totalViews").asInt());

        JsonNode chain = json(call("GET", "/v1/audit/workspaces/" + ws + "/verify", owner, null));
        assertTrue(chain.path("ok").asBoolean(), chain.toString());
        // At least the create and view entries must be covered by the check, hence the lower bound
        // of two.
        assertTrue(chain.path("checked").asLong() >= 2, chain.toString());

        // Abuse reports need no account, so no token is sent; this description passes where the
        // one-word description in the refusal test does not.
        HttpResponse<String> abuse = call("POST", "/v1/reports", null, Map.of("targetType", "page", "targetId", page,
                "reason", "OTHER", "reporterEmail", "visitor@example.com", "description", "This page is spam"));
        assertEquals(201, abuse.statusCode(), abuse.body());
        assertEquals("RECEIVED", json(abuse).path("status").asText());
    }

    @Test
    void anAuditBundleOverTheRateLimitIsStillAnArchive() throws Exception {
        String owner = signUp("Exporter");
        HttpResponse<byte[]> r = null;
        // Each call asks for a fresh random item id, so only the request count can trip the limit;
        // the response to the eleventh call must be 429.
        for (int i = 0; i < 11; i++) r = download("/v1/support/bundle/audit/items/page/" + UUID.randomUUID(), owner);
        assertEquals(429, r.statusCode());
        // Even the refusal is a ZIP, holding exactly meta.json then error.json in that order; its
        // bytes are shown as text if the list differs.
        assertEquals(List.of("meta.json", "error.json"), entries(r.body()), new String(r.body(), StandardCharsets.UTF_8));
    }

    @Test
    void archiveAuditListsEveryFileOfTheWorkspace() throws Exception {
        String owner = signUp("Archivist");
        String ws = workspace(owner, "Archive");
        String folder = json(call("POST", "/v1/folders/ui", owner, Map.of("name", "Contracts", "parentId", ws,
                "parentType", 1))).path("folderId").asText();
        for (String name : List.of("notes.txt", "table.csv")) {
            // The same small CSV bytes are uploaded under two names into the folder, each needing
            // 200.
            HttpResponse<String> up = multipart("/v1/attachments", owner, name, "a,b\n1,2\n".getBytes(StandardCharsets.UTF_8),
                    Map.of("parentId", folder, "parentType", "FOLDER"));
            assertEquals(200, up.statusCode(), up.body());
        }
        String job = json(call("POST", "/v1/workspaces/" + ws + "/audit", owner, Map.of())).path("id").asText();
        JsonNode report = null;
        // The audit job runs in the background; this polls up to 100 times at 100 ms and stops as
        // soon as the status reads COMPLETED.
        for (int i = 0; i < 100; i++) {
            report = json(call("GET", "/v1/workspaces/" + ws + "/audit/" + job, owner, null));
            if ("COMPLETED".equals(report.path("status").asText())) break;
            Thread.sleep(100);
        }
        assertEquals("COMPLETED", report.path("status").asText(), report.toString());
        // Only the two uploads are in the workspace, so totalFiles must be exactly 2.
        assertEquals(2, report.path("totalFiles").asInt(), report.toString());
        String csv = call("GET", "/v1/workspaces/" + ws + "/audit/" + job + "/report.csv", owner, null).body();
        assertTrue(csv.contains("notes.txt") && csv.contains("table.csv"), csv);
        // xl/workbook.xml among the entries shows the download is a real XLSX workbook.
        assertTrue(entries(download("/v1/workspaces/" + ws + "/audit/" + job + "/report.xlsx", owner).body())
                .contains("xl/workbook.xml"));

        assertEquals(403, call("POST", "/v1/workspaces/" + ws + "/audit", signUp("Outsider"), Map.of()).statusCode());
    }

    @Test
    void supportAndAuditRefuseBadInputAndStrangers() throws Exception {
        String owner = signUp("Owner");
        String stranger = signUp("Stranger");
        // A report with a category but no message is refused, while the next one with only a
        // message is accepted.
        assertEquals(400, call("POST", "/v1/support/reports", owner, Map.of("category", "bug")).statusCode());
        String report = json(call("POST", "/v1/support/reports", owner, Map.of("message", "Mine only"))).path("id").asText();
        // A stranger asking for another user's report gets 404 rather than 403.
        assertEquals(404, call("GET", "/v1/support/reports/" + report, stranger, null).statusCode());

        String ws = workspace(owner, "Private");
        String page = page(owner, ws);
        assertEquals(403, call("GET", "/v1/audit/items/page/" + page, stranger, null).statusCode());
        assertEquals(403, call("GET", "/v1/audit/workspaces/" + ws + "/verify", stranger, null).statusCode());
        // An item type the audit does not know is refused with 400 even for the owner.
        assertEquals(400, call("GET", "/v1/audit/items/gadget/" + page, owner, null).statusCode());
        // A range whose fromSeq exceeds toSeq is rejected with INVALID_RANGE in the error field.
        JsonNode range = json(call("GET", "/v1/audit/workspaces/" + ws + "/verify?fromSeq=5&toSeq=2", owner, null));
        assertEquals("INVALID_RANGE", range.path("error").asText(), range.toString());

        HttpResponse<String> vague = call("POST", "/v1/reports", null, Map.of("targetType", "page", "targetId", page,
                "reason", "OTHER", "reporterEmail", "visitor@example.com", "description", "bad"));
        assertEquals(400, vague.statusCode(), vague.body());
        assertEquals(404, call("POST", "/v1/reports", null, Map.of("targetType", "folder",
                "targetId", "00000000-0000-0000-0000-000000000000", "reason", "OTHER")).statusCode());
    }
}
